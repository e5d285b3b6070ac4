package org.syvovik.server.filesys;

import org.syvovik.server.core.ShareType;
import org.syvovik.server.core.SharedDevice;

/**
 * Disk Shared Device Class
 *
 * <p>A disk share, served by a disk driver.
 */
public class DiskSharedDevice extends SharedDevice {

    /**
     * Class constructor
     *
     * @param name String
     * @param iface DiskInterface
     * @param ctx DiskDeviceContext
     */
    public DiskSharedDevice(String name, DiskInterface iface, DiskDeviceContext ctx) {
        super(name, ShareType.DISK, iface, ctx);
    }
}
