package org.syvovik.smb.server.smbv2.createctx;

import org.syvovik.smb.NTTime;
import org.syvovik.util.DataPacker;

/**
 * Time Warp Create Context
 *
 *
 */
public final class TimeWarpContext extends CreateContext {

    // Timestamp
    private long timestamp;

    /**
     * Class constructor
     */
    public TimeWarpContext() {
        super(CreateContextType.TWrp);
    }

    /**
     * Return the timestamp
     *
     * @return long
     */
    public final long getTimestamp() {
        return timestamp;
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

        // Only exactly 8 bytes are accepted, and any other length leaves the timestamp at 0. The
        // raw NT time is converted by NTTime.toJavaDate before it is stored.
        if ( len != 8)
            return;

        // Unpack the timestamp
        timestamp = NTTime.toJavaDate( DataPacker.getIntelLong(buf, off));
    }

    /**
     * Return the size of the context data to be packed
     *
     * @return int
     */
    @Override
    public final int getDataSize() {
        // Returns -1, and writeTo packs nothing, the same as AllocationSizeContext, so this
        // context is only read from a request.
        return -1;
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
