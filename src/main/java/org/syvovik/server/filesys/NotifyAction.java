package org.syvovik.server.filesys;

/**
 * Change Notify Action Types
 *
 * <p>The kind of change reported for a file or folder, with the FILE_ACTION_* values sent to the
 * client.
 */
public enum NotifyAction {
    Added(1),
    Removed(2),
    Modified(3),
    RenamedOldName(4),
    RenamedNewName(5);

    // FILE_ACTION_* value
    private final int m_action;

    /**
     * Enum constructor
     *
     * @param action int
     */
    NotifyAction(int action) {
        m_action = action;
    }

    /**
     * Return the FILE_ACTION_* value
     *
     * @return int
     */
    public final int intValue() {
        return m_action;
    }
}
