package org.syvovik.smb.server.smbv2.createctx;

import org.syvovik.server.filesys.AccessMode;
import org.syvovik.util.DataPacker;

/**
 * Maximal Access Create Context
 *
 *
 */
public final class MaximalAccessContext extends CreateContext {

    // Result
    private int status;
    /**
     * Zero until setDefaultMaxAccess is called.
     */
    private int maxAccess;

    /**
     * Class constructor
     */
    public MaximalAccessContext() {
        super(CreateContextType.MxAc);
    }

    /**
     * Reset the context
     */
    public final void reset() {
        // Only the status is cleared. maxAccess keeps whatever value it already had.
        status = 0;
    }

    /**
     * Set the access to allow all
     */
    public final void setDefaultMaxAccess() {

        // Allow all
        maxAccess = AccessMode.NTFileAllAccess;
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

        // Data of any other length is ignored, and a value of exactly 8 bytes is read and
        // discarded.
        if ( len == 8) {

            // Read the request value, it is not used
            DataPacker.getIntelLong(buf, off);
        }
    }

    /**
     * Return the size of the context data to be packed
     *
     * @return int
     */
    @Override
    public final int getDataSize() {
        // Must match writeTo, which packs a 4 byte status plus a 4 byte maximal access, giving 8.
        return 8;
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

        int pos = off;

        // Pack the result
        DataPacker.putIntelInt( status, buf, pos);
        pos += 4;

        // Pack the maximal access
        DataPacker.putIntelInt( maxAccess, buf, pos);
        pos += 4;

        // Return the packed length
        return (pos - off);
    }
}
