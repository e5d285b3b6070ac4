package org.syvovik.server.locking;

import java.io.IOException;

import org.syvovik.locking.FileLock;
import org.syvovik.locking.LockConflictException;
import org.syvovik.locking.NotLockedException;
import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Lock Manager Interface
 *
 * <p>Keeps the byte range locks of the files of a share. Locks belong to the open file (handle)
 * they were taken on.
 */
public interface LockManager {

    /**
     * Create a lock object for a lock or unlock request element
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param params LockParams
     * @return FileLock
     */
    FileLock createLockObject(SrvSession sess, TreeConnection tree, NetworkFile file, LockParams params);

    /**
     * Lock a byte range of a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param lock FileLock
     * @exception LockConflictException The range overlaps a lock that it may not overlap
     * @exception IOException Invalid lock range or flags
     */
    void lockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
        throws LockConflictException, IOException;

    /**
     * Unlock a byte range of a file. The range must match a lock held by the same open file.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param lock FileLock
     * @exception NotLockedException No lock on the open file matches the range
     * @exception IOException Error
     */
    void unlockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
        throws NotLockedException, IOException;

    /**
     * Release all the locks held by an open file, when it is closed
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     */
    void releaseLocksForFile(SrvSession sess, TreeConnection tree, NetworkFile file);

    /**
     * Check if a read or write through an open file is allowed by the locks on the file. A read
     * fails on a range another open file has an exclusive lock on; a write also fails on a range
     * with a shared lock, whichever open file holds it.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param offset long
     * @param length long
     * @param write boolean
     * @exception LockConflictException The access overlaps a lock that does not allow it
     */
    void checkFileAccess(SrvSession sess, TreeConnection tree, NetworkFile file, long offset, long length, boolean write)
        throws LockConflictException;
}
