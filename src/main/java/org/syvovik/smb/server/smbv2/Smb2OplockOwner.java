package org.syvovik.smb.server.smbv2;

import org.syvovik.server.locking.OplockOwner;
import org.syvovik.smb.OpLockType;

/**
 * SMB2 Oplock Owner Class
 *
 * <p>Contains the details of an oplock owner, a unique id is the client session id, tree id and open file id.
 *
 */
public final class Smb2OplockOwner implements OplockOwner {

    // Client session/tree connection
    private long sessionId;
    private int treeId;

    // File id, optional as the oplock owner can be matched for batch/handle opens
    private FileIdentifier fileId;

    /**
     * Class constructor
     *
     * @param sessId long
     * @param treeId int
     */
    public Smb2OplockOwner( long sessId, int treeId) {
        // The file id is left unset, so this owner matches others only by session and tree until
        // setFileId is called.
        this.sessionId = sessId;
        this.treeId    = treeId;
    }

    /**
     * Return the session id
     *
     * @return long
     */
    public final long getSessionId() { return sessionId; }

    /**
     * Check if the file id is set
     *
     * @return boolean
     */
    public final boolean hasFileId() { return fileId != null ? true : false; }

    /**
     * Return the file id
     *
     * @return FileIdentifier
     */
    public final FileIdentifier getFileId() { return fileId; }

    /**
     * Set the file id
     *
     * @param fId FileIdentifier
     */
    public final void setFileId( FileIdentifier fId) { fileId = fId; }

    /**
     * Check if this oplock owner equals another owner instance
     *
     * @param obj Object
     * @return boolean
     */
    public final boolean equals( Object obj) {

        // Check if the object is an SMB2 oplock owner instance
        if ( obj == null || obj instanceof Smb2OplockOwner == false)
            return false;

        // Check if the file ids match
        Smb2OplockOwner otherOwner = (Smb2OplockOwner) obj;

        // An owner with a file id never equals one without a file id, even when the session and
        // tree ids match.
        if ( hasFileId() && otherOwner.hasFileId()) {

            // Check the session id, tree id and file id values
            if ( sessionId == otherOwner.sessionId && treeId == otherOwner.treeId && fileId.compareTo( otherOwner.fileId))
                return true;
        }
        else if ( hasFileId() == false && otherOwner.hasFileId() == false) {

            // Check the session id and tree id values
            if ( sessionId == otherOwner.sessionId && treeId == otherOwner.treeId)
                return true;
        }

        // Owners do not match
        return false;
    }

    /**
     * Check if an oplock is owned by the required file
     *
     * @param reqType OpLockType
     * @param reqOwner OplockOwner
     * @return boolean
     */
    public final boolean isOwner( OpLockType reqType, OplockOwner reqOwner) {

        // Check if the owner is an SMB V2 file id
        if ( reqOwner == null || reqOwner instanceof Smb2OplockOwner == false)
            return false;

        // Cast the owner file id
        Smb2OplockOwner reqSmb2Owner = (Smb2OplockOwner) reqOwner;

        // Check for a batch oplock if the required owner does not have a file id
        if ( reqType == OpLockType.LEVEL_BATCH) {

            // Check if the session and tree ids match
            if ( sessionId == reqSmb2Owner.sessionId && treeId == reqSmb2Owner.treeId)
                return true;
            // A batch check ignores file ids, so any owner on the same session and tree matches.
            return false;
        }

        // Check if the owner file ids match
        if ( hasFileId() && reqSmb2Owner.hasFileId()) {

            // Check the session id, tree id and file id values
            if ( sessionId == reqSmb2Owner.sessionId && treeId == reqSmb2Owner.treeId && fileId.compareTo( reqSmb2Owner.fileId))
                return true;
        }

        // Owner is not a match
        return false;
    }

    /**
     * Return the unique session/tree id/file id as a string
     *
     * @return String
     */
    public final String toString() {
        StringBuilder str = new StringBuilder();

        str.append("[SMB V2 sess=");
        str.append( Long.toHexString( sessionId));
        str.append(", tree=");
        str.append( treeId);
        str.append(", fileId=");
        // This prints "null" when no file id has been set.
        str.append( fileId);
        str.append("]");

        return str.toString();
    }
}
