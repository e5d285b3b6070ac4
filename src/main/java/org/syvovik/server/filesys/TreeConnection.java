package org.syvovik.server.filesys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syvovik.server.SrvSession;
import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.core.DeviceContext;
import org.syvovik.server.core.DeviceInterface;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.SharedDevice;
import org.syvovik.server.locking.FileLockingInterface;
import org.syvovik.server.locking.OpLockInterface;

/**
 * Tree Connection Class
 *
 * <p>A connection to a share, with the files opened through it.
 */
public class TreeConnection {

    // Maximum number of open files on a tree connection
    public static final int MAXFILES = 8192;

    private int m_id;
    private final SharedDevice m_shareDev;
    private ISMBAuthenticator.ShareStatus m_permission = ISMBAuthenticator.ShareStatus.WRITEABLE;

    // Open files, by file id
    private final Map<Integer, NetworkFile> m_files = new HashMap<>();
    private int m_nextFid = 1;

    /**
     * Class constructor
     *
     * @param shrDev SharedDevice
     */
    public TreeConnection(SharedDevice shrDev) {
        m_shareDev = shrDev;
    }

    public final int getId() {
        return m_id;
    }

    public final void setId(int id) {
        m_id = id;
    }

    public final SharedDevice getSharedDevice() {
        return m_shareDev;
    }

    public final DeviceContext getContext() {
        return m_shareDev.getContext();
    }

    public final DeviceInterface getInterface() throws InvalidDeviceInterfaceException {
        return m_shareDev.getInterface();
    }

    public final void setPermission(ISMBAuthenticator.ShareStatus perm) {
        m_permission = perm;
    }

    public final boolean hasReadAccess() {
        return m_permission != ISMBAuthenticator.ShareStatus.NO_ACCESS;
    }

    public final boolean hasWriteAccess() {
        return m_permission == ISMBAuthenticator.ShareStatus.WRITEABLE;
    }

    /**
     * Add an open file, and return its file id
     *
     * @param file NetworkFile
     * @param sess SrvSession
     * @return int
     * @exception TooManyFilesException The file table is full
     */
    public final synchronized int addFile(NetworkFile file, SrvSession sess) throws TooManyFilesException {
        if (m_files.size() >= MAXFILES)
            throw new TooManyFilesException();

        int fid = m_nextFid;
        while (m_files.containsKey(fid) || fid <= 0)
            fid = fid >= Integer.MAX_VALUE - 1 ? 1 : fid + 1;
        m_nextFid = fid + 1;

        m_files.put(fid, file);
        file.setProtocolId(fid);
        return fid;
    }

    public final synchronized NetworkFile findFile(int fid) {
        return m_files.get(fid);
    }

    /**
     * Remove a file from the open file table
     *
     * @param fid int
     * @param sess SrvSession
     */
    public final synchronized void removeFile(int fid, SrvSession sess) {
        NetworkFile file = m_files.remove(fid);
        if (file != null)
            file.setClosed(true);
    }

    public final synchronized int openFileCount() {
        return m_files.size();
    }

    public final synchronized List<NetworkFile> getOpenFiles() {
        return new ArrayList<>(m_files.values());
    }

    /**
     * Close the tree connection, closing the files still open on it
     *
     * @param sess SrvSession
     */
    public void closeConnection(SrvSession sess) {
        DiskInterface disk = null;
        try {
            if (m_shareDev.getInterface() instanceof DiskInterface)
                disk = (DiskInterface) m_shareDev.getInterface();
        }
        catch (InvalidDeviceInterfaceException ex) {
            // No driver, pipe share
        }

        for (NetworkFile file : getOpenFiles()) {
            try {
                file.closeSearches();
                releaseLocks(sess, disk, file);
                if (disk != null)
                    disk.closeFile(sess, this, file);
                else
                    file.closeFile();
            }
            catch (Exception ex) {
                // Close the other files
            }
            removeFile(file.getProtocolId(), sess);
        }
    }

    /**
     * Release the byte range locks and the oplock of a file that is being closed
     *
     * @param sess SrvSession
     * @param disk DiskInterface, null for a share without a driver
     * @param file NetworkFile
     * @exception IOException Error releasing the locks
     */
    private void releaseLocks(SrvSession sess, DiskInterface disk, NetworkFile file) throws IOException {
        if (disk instanceof FileLockingInterface && file.hasLocks())
            ((FileLockingInterface) disk).getLockManager(sess, this).releaseLocksForFile(sess, this, file);
        if (disk instanceof OpLockInterface && file.hasOpLock()) {
            ((OpLockInterface) disk).getOpLockManager(sess, this).removeOpLockHolder(file.getOpLock(), file);
            file.setOpLock(null);
        }
    }

    @Override
    public String toString() {
        return "[Tree " + m_id + "," + m_shareDev.getName() + ",files=" + openFileCount() + "," + m_permission.name() + "]";
    }
}
