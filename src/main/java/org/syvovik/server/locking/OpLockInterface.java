package org.syvovik.server.locking;

import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Oplock Interface
 *
 * <p>Implemented by a disk driver that supports opportunistic locks, to give the protocol handler
 * the oplock manager of a share.
 */
public interface OpLockInterface {

    /**
     * Return the oplock manager for a tree connection
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @return OpLockManager
     */
    OpLockManager getOpLockManager(SrvSession sess, TreeConnection tree);
}
