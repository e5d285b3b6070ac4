package org.syvovik.server.filesys;

import java.util.EnumSet;
import java.util.Set;

/**
 * Change Notify Filter Types
 *
 * <p>The kinds of change a change notify request watches for, with the FILE_NOTIFY_CHANGE_* bits
 * of the request's completion filter.
 */
public enum NotifyChange {
    FileName(0x0001),
    DirectoryName(0x0002),
    Attributes(0x0004),
    Size(0x0008),
    LastWrite(0x0010),
    LastAccess(0x0020),
    Creation(0x0040),
    ExtendedAttributes(0x0080),
    Security(0x0100),
    StreamName(0x0200),
    StreamSize(0x0400),
    StreamWrite(0x0800);

    // FILE_NOTIFY_CHANGE_* bit
    private final int m_flag;

    /**
     * Enum constructor
     *
     * @param flag int
     */
    NotifyChange(int flag) {
        m_flag = flag;
    }

    /**
     * Return the FILE_NOTIFY_CHANGE_* bit
     *
     * @return int
     */
    public final int intValue() {
        return m_flag;
    }

    /**
     * Convert a completion filter to a set of change types, unknown bits are ignored
     *
     * @param filter int
     * @return Set of NotifyChange
     */
    public static Set<NotifyChange> setFromInt(int filter) {
        EnumSet<NotifyChange> changes = EnumSet.noneOf(NotifyChange.class);
        for (NotifyChange change : values()) {
            if ((filter & change.m_flag) != 0)
                changes.add(change);
        }
        return changes;
    }

    /**
     * Convert a set of change types to a completion filter
     *
     * @param changes Set of NotifyChange
     * @return int
     */
    public static int intFromSet(Set<NotifyChange> changes) {
        int filter = 0;
        for (NotifyChange change : changes)
            filter |= change.m_flag;
        return filter;
    }
}
