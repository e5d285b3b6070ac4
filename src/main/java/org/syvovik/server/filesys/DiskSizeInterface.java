package org.syvovik.server.filesys;

/**
 * Disk Size Interface
 *
 * <p>A disk driver that reports the current size and free space of its disk.
 */
public interface DiskSizeInterface {

    /**
     * Fill in the size details of the disk a share is on
     *
     * @param ctx DiskDeviceContext
     * @param diskInfo SrvDiskInfo, filled in
     */
    void getDiskInformation(DiskDeviceContext ctx, SrvDiskInfo diskInfo);
}
