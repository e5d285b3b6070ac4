package org.syvovik.server.locking;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Oplock Manager Interface
 *
 * <p>Keeps the oplocks of the files of a share, by path, and the requests that wait for an oplock
 * break to complete.
 */
public interface OpLockManager {

    /**
     * Return the oplock on a path, or null if there is none
     *
     * @param path String
     * @return OpLockDetails
     */
    OpLockDetails getOpLockDetails(String path);

    /**
     * Register a new oplock on a path
     *
     * @param path String
     * @param oplock OpLockDetails
     * @return boolean, false if the path already has an oplock
     */
    boolean addOpLock(String path, OpLockDetails oplock);

    /**
     * Add an open file to the holders of the Level II oplock on a path
     *
     * @param path String
     * @param file NetworkFile
     * @return OpLockDetails, the shared oplock, or null if the path has no Level II oplock
     */
    OpLockDetails addOpLockHolder(String path, NetworkFile file);

    /**
     * Remove an open file from the holders of an oplock, when the file is closed. The oplock is
     * released when no holder is left.
     *
     * @param oplock OpLockDetails
     * @param file NetworkFile
     */
    void removeOpLockHolder(OpLockDetails oplock, NetworkFile file);

    /**
     * Release the oplock on a path. Requests waiting for a break of the oplock are queued to be
     * processed again.
     *
     * @param path String
     */
    void releaseOpLock(String path);

    /**
     * Change the type of an oplock, when the owner has acknowledged a break. Requests waiting
     * for the break are queued to be processed again.
     *
     * @param oplock OpLockDetails
     * @param type OpLockType
     */
    void changeOpLockType(OpLockDetails oplock, OpLockType type);

    /**
     * Ask the owner of an oplock to break it, and make a request wait for the break. The request
     * is queued on its session again when the owner acknowledges the break, closes the file, or
     * does not answer in time.
     *
     * @param path String
     * @param oplock OpLockDetails
     * @param sess SMBSrvSession, the session of the waiting request
     * @param pkt SMBSrvPacket, the waiting request
     * @return boolean, true if the request has to wait, false if the oplock has gone and the
     *         request can go on now
     */
    boolean requestOpLockBreak(String path, OpLockDetails oplock, SMBSrvSession sess, SMBSrvPacket pkt);
}
