package org.syvovik.server.locking;

import org.syvovik.smb.OpLockType;

/**
 * Oplock Details Interface
 *
 * <p>An oplock granted on a file path, with the owner that holds it.
 */
public interface OpLockDetails {

    /**
     * Return the oplock type
     *
     * @return OpLockType
     */
    OpLockType getLockType();

    /**
     * Return the share relative path of the file the oplock is on
     *
     * @return String
     */
    String getPath();

    /**
     * Return the owner of the oplock
     *
     * @return OplockOwner
     */
    OplockOwner getOplockOwner();

    /**
     * Set the protocol file id of the open file that owns the oplock
     *
     * @param fileId int
     */
    void setOwnerFileId(int fileId);

    /**
     * Check if an oplock break has been sent to the owner and not answered yet
     *
     * @return boolean
     */
    boolean hasBreakInProgress();
}
