package org.syvovik.server.filesys;

/**
 * Disk Volume Interface
 *
 * <p>A disk driver that reports the volume details of a share.
 */
public interface DiskVolumeInterface {

    /**
     * Return the volume details of a share
     *
     * @param ctx DiskDeviceContext
     * @return VolumeInfo
     */
    VolumeInfo getVolumeInformation(DiskDeviceContext ctx);
}
