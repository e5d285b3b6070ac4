package org.syvovik.server.locking;

/**
 * Oplock Details Adapter Class
 *
 * <p>Base for oplock details classes, holds the oplock owner that a protocol parser fills in.
 */
public abstract class OpLockDetailsAdapter implements OpLockDetails {

    // Owner of the oplock
    private OplockOwner m_owner;

    /**
     * Return the owner of the oplock
     *
     * @return OplockOwner
     */
    @Override
    public OplockOwner getOplockOwner() {
        return m_owner;
    }

    /**
     * Set the owner of the oplock
     *
     * @param owner OplockOwner
     */
    public void setOplockOwner(OplockOwner owner) {
        m_owner = owner;
    }
}
