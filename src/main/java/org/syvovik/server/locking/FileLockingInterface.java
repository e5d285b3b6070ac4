package org.syvovik.server.locking;

import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.TreeConnection;

/**
 * File Locking Interface
 *
 * <p>Implemented by a disk driver that supports byte range locks, to give the protocol handler
 * the lock manager of a share.
 */
public interface FileLockingInterface {

    /**
     * Return the lock manager for a tree connection
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @return LockManager
     */
    LockManager getLockManager(SrvSession sess, TreeConnection tree);
}
