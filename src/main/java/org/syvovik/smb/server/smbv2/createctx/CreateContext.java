package org.syvovik.smb.server.smbv2.createctx;

/**
 * Create Context Base Class
 *
 *
 */
public abstract class CreateContext {

    // Create context type
    private CreateContextType type;

    /**
     * Class constructor
     *
     * @param typ CreateContextType
     */
    protected CreateContext(CreateContextType typ) { type = typ; }

    /**
     * Return the type
     *
     * @return CreateContextType
     */
    public final CreateContextType getType() { return type; }

    /**
     * Return the type as a string
     *
     * @return String
     */
    public final String getTypeName() { return type.name(); }

    /**
     * Read the parameters from the context
     *
     * @param buf byte[]
     * @param off int
     * @param len int
     */
    public abstract void readFrom(byte[] buf, int off, int len);

    /**
     * Return the size of the context data to be packed
     *
     * @return int
     */
    public abstract int getDataSize();

    /**
     * Pack the context
     *
     * @param buf byte[]
     * @param off int
     * @return int
     */
    public abstract int writeTo(byte[] buf, int off);
}
