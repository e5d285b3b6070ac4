package org.syvovik.server.filesys;

import org.syvovik.server.core.DeviceContext;
import org.syvovik.server.locking.LocalLockManager;
import org.syvovik.server.locking.LocalOpLockManager;
import org.syvovik.server.locking.LockManager;
import org.syvovik.server.locking.OpLockManager;
import org.syvovik.smb.server.notify.NotifyChangeHandler;

/**
 * Disk Device Context Class
 *
 * <p>Per share state of a disk share: the local folder it serves, its byte range lock and oplock
 * managers and the change handler that raises change notifications.
 */
public class DiskDeviceContext extends DeviceContext {

    // Filesystem attributes: case preserved and Unicode names
    private static final int FilesystemAttributes = 0x00000006;

    private final String m_rootPath;
    private final NotifyChangeHandler m_changeHandler;
    private final LockManager m_lockManager = new LocalLockManager();
    private final OpLockManager m_oplockManager = new LocalOpLockManager();

    private VolumeInfo m_volumeInfo;
    private SrvDiskInfo m_diskInfo;

    /**
     * Class constructor
     *
     * @param shareName String
     * @param rootPath String, the local folder the share serves
     */
    public DiskDeviceContext(String shareName, String rootPath) {
        super(shareName);
        m_rootPath = rootPath;
        m_changeHandler = new NotifyChangeHandler(this);
    }

    public final String getRootPath() {
        return m_rootPath;
    }

    public final String getFilesystemType() {
        return "NTFS";
    }

    public final int getFilesystemAttributes() {
        return FilesystemAttributes;
    }

    public final int getDeviceAttributes() {
        return 0;
    }

    public final boolean hasQuotaManager() {
        return false;
    }

    public final QuotaManager getQuotaManager() {
        return null;
    }

    public final VolumeInfo getVolumeInformation() {
        return m_volumeInfo;
    }

    public final void setVolumeInformation(VolumeInfo info) {
        m_volumeInfo = info;
    }

    public final SrvDiskInfo getDiskInformation() {
        return m_diskInfo;
    }

    public final void setDiskInformation(SrvDiskInfo info) {
        m_diskInfo = info;
    }

    public final boolean hasFileServerNotifications() {
        return true;
    }

    public final boolean hasChangeHandler() {
        return true;
    }

    public final NotifyChangeHandler getChangeHandler() {
        return m_changeHandler;
    }

    public final LockManager getLockManager() {
        return m_lockManager;
    }

    public final OpLockManager getOpLockManager() {
        return m_oplockManager;
    }

    @Override
    public void CloseContext() {
        m_changeHandler.shutdownRequest();
        super.CloseContext();
    }
}
