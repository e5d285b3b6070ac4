package org.syvovik.smb.server.smbv2.createctx;

/**
 * Durable Handle Request Create Context
 *
 */
public final class DurableHandleRequestContext extends CreateContext {

    /**
     * Class constructor
     */
    public DurableHandleRequestContext() {
        super(CreateContextType.DHnQ);
    }

    /**
     * Read the parameters from the context
     *
     * @param buf byte[]
     * @param off int
     * @param len int
     */
    @Override
    public final void readFrom(byte[] buf, int off, int len) {
    }

    /**
     * Return the size of the context data to be packed
     *
     * @return int
     */
    @Override
    public final int getDataSize() {
        // Request data is ignored and nothing is packed, so both the data size and the written
        // length are 0.
        return 0;
    }

    /**
     * Pack the context
     *
     * @param buf byte[]
     * @param off int
     * @return int
     */
    @Override
    public final int writeTo(byte[] buf, int off) {
        return 0;
    }
}
