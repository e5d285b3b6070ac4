package org.syvovik.smb.server.smbv2.createctx;

import org.syvovik.util.DataPacker;

/**
 * Allocation Size Create Context
 *
 *
 */
public final class AllocationSizeContext extends CreateContext {

    // Allocation size
    private long allocationSize;

    /**
     * Class constructor
     */
    public AllocationSizeContext() {
        super(CreateContextType.AlSi);
    }

    /**
     * Return the allocation size
     *
     * @return long
     */
    public final long getAllocationSize() { return allocationSize; }

    /**
     * Read the parameters from the context
     *
     * @param buf byte[]
     * @param off int
     * @param len int
     */
    @Override
    public final void readFrom(byte[] buf, int off, int len) {
        // Data shorter than 8 bytes leaves the allocation size at 0. Only the first 8 bytes are
        // read.
        if ( len >= 8)
            allocationSize = DataPacker.getIntelLong(buf, off);
    }

    /**
     * Return the size of the context data to be packed
     *
     * @return int
     */
    @Override
    public final int getDataSize() {
        // Returns -1 rather than 0, and writeTo packs nothing, so this context is only ever read.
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
