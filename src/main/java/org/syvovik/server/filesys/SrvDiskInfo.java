package org.syvovik.server.filesys;

/**
 * Server Disk Information Class
 *
 * <p>The size of a disk in allocation units: total and free units, blocks per unit and block size.
 */
public class SrvDiskInfo {

    // Default unit layout, 8 blocks of 512 bytes
    public static final long DefaultBlockSize = 512L;
    public static final long DefaultBlocksPerUnit = 8L;

    private long m_totalUnits;
    private long m_freeUnits;
    private long m_blocksPerUnit = DefaultBlocksPerUnit;
    private long m_blockSize = DefaultBlockSize;

    /**
     * Default constructor
     */
    public SrvDiskInfo() {
    }

    /**
     * Class constructor
     *
     * @param totalUnits long
     * @param blocksPerUnit long
     * @param blockSize long
     * @param freeUnits long
     */
    public SrvDiskInfo(long totalUnits, long blocksPerUnit, long blockSize, long freeUnits) {
        setDiskInformation(totalUnits, blocksPerUnit, blockSize, freeUnits);
    }

    /**
     * Set the disk details
     *
     * @param totalUnits long
     * @param blocksPerUnit long
     * @param blockSize long
     * @param freeUnits long
     */
    public final void setDiskInformation(long totalUnits, long blocksPerUnit, long blockSize, long freeUnits) {
        m_totalUnits = totalUnits;
        m_blocksPerUnit = blocksPerUnit;
        m_blockSize = blockSize;
        m_freeUnits = freeUnits;
    }

    public final long getTotalUnits() {
        return m_totalUnits;
    }

    public final long getFreeUnits() {
        return m_freeUnits;
    }

    public final long getBlocksPerAllocationUnit() {
        return m_blocksPerUnit;
    }

    public final long getBlockSize() {
        return m_blockSize;
    }

    /**
     * Return the allocation unit size in bytes
     *
     * @return long
     */
    public final long getUnitSize() {
        return m_blocksPerUnit * m_blockSize;
    }

    @Override
    public String toString() {
        return "[DiskInfo total=" + m_totalUnits + ",free=" + m_freeUnits + ",unit=" + m_blocksPerUnit + "x" + m_blockSize + "]";
    }
}
