package org.syvovik.smb.server.smbv2.createctx;

import org.syvovik.util.DataPacker;

/**
 * Query File Id Create Context
 *
 *
 */
public final class QueryFileIdContext extends CreateContext {

    // Ids
    private long fileId;
    private long volumeId;

    /**
     * Class constructor
     */
    public QueryFileIdContext() {
        super(CreateContextType.QFid);
    }

    /**
     * Set the id's
     *
     * @param fId long
     * @param volId long
     */
    public final void setIds( long fId, long volId) {

        fileId = fId;
        volumeId = volId;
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
        // Made up of an 8 byte file id, an 8 byte volume id and 16 reserved zero bytes, giving 32,
        // the same length writeTo returns.
        return 32;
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

        // Pack the file id
        DataPacker.putIntelLong(fileId, buf, off);
        // off is a local copy, so the caller's offset does not move. The returned 32 is fixed, not
        // computed from off.
        off += 8;

        // Pack the volume id
        DataPacker.putIntelLong( volumeId, buf, off);
        off += 8;

        // Reserved, set to zeros
        DataPacker.putZeros( buf, off, 16);

        // Return the packed data length
        return 32;
    }
}
