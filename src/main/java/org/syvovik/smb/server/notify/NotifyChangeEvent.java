package org.syvovik.smb.server.notify;

import org.syvovik.server.filesys.NotifyAction;
import org.syvovik.server.filesys.NotifyChange;

/**
 * Change Notify Event Class
 *
 * <p>A change to a file or folder of a share: the kind of change, the action reported to the
 * client and the share relative path, with the old path for a rename.
 */
public class NotifyChangeEvent {

    // Kind of change, matched against the filter of the notify requests, and the action reported
    private final NotifyChange m_filter;
    private final NotifyAction m_action;

    // Share relative path of the file or folder, and the old path of a rename
    private final String m_fileName;
    private final String m_oldFileName;

    // Event is for a folder
    private final boolean m_dir;

    /**
     * Class constructor
     *
     * @param filter NotifyChange, the kind of change
     * @param action NotifyAction
     * @param fileName String, share relative path
     * @param oldFileName String, share relative old path of a rename, or null
     * @param dir boolean
     */
    public NotifyChangeEvent(NotifyChange filter, NotifyAction action, String fileName, String oldFileName, boolean dir) {
        m_filter = filter;
        m_action = action;
        m_fileName = fileName;
        m_oldFileName = oldFileName;
        m_dir = dir;
    }

    /**
     * Return the kind of change
     *
     * @return NotifyChange
     */
    public final NotifyChange getFilter() {
        return m_filter;
    }

    /**
     * Return the action reported to the client
     *
     * @return NotifyAction
     */
    public final NotifyAction getAction() {
        return m_action;
    }

    /**
     * Return the share relative path of the file or folder
     *
     * @return String
     */
    public final String getFileName() {
        return m_fileName;
    }

    /**
     * Return the last part of the path
     *
     * @return String
     */
    public final String getShortFileName() {
        if (m_fileName == null)
            return null;
        int pos = m_fileName.lastIndexOf('\\');
        return pos >= 0 ? m_fileName.substring(pos + 1) : m_fileName;
    }

    /**
     * Check if the event has the old path of a rename
     *
     * @return boolean
     */
    public final boolean hasOldFileName() {
        return m_oldFileName != null;
    }

    /**
     * Return the share relative old path of a rename
     *
     * @return String
     */
    public final String getOldFileName() {
        return m_oldFileName;
    }

    /**
     * Check if the event is for a folder
     *
     * @return boolean
     */
    public final boolean isDirectory() {
        return m_dir;
    }

    /**
     * Return the event details as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[");
        str.append(m_action.name());
        str.append(":").append(m_filter.name());
        str.append(",").append(m_fileName);
        if (m_oldFileName != null)
            str.append(",old=").append(m_oldFileName);
        if (m_dir)
            str.append(",dir");
        str.append("]");
        return str.toString();
    }
}
