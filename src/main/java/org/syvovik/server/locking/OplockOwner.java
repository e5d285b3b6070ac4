package org.syvovik.server.locking;

import org.syvovik.smb.OpLockType;

/**
 * Oplock Owner Interface
 *
 * <p>Identifies the open that holds an oplock, so that an open by the same owner does not break
 * its own oplock. Each protocol supplies its own implementation.
 */
public interface OplockOwner {

    /**
     * Check if the owner of an oplock of the given type is the same as the owner of a new request
     *
     * @param reqType OpLockType, the type of the oplock held
     * @param reqOwner OplockOwner, the owner of the new request
     * @return boolean
     */
    boolean isOwner(OpLockType reqType, OplockOwner reqOwner);
}
