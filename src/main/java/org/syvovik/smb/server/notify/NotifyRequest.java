package org.syvovik.smb.server.notify;

import java.util.Set;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.NotifyChange;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Change Notify Request Class
 *
 * <p>A client's request to be told about changes in a watched folder, or in the folder tree
 * below it. A request that has been answered is completed: further events are buffered until
 * the client asks again with the same folder, filter and tree flag. When too many events pile up
 * the buffered events are dropped and the client is told to list the folder again (notify enum).
 */
public class NotifyRequest {

    // Most events buffered for a completed request
    public static final int MaxBufferedEvents = 100;

    // Kinds of change watched, and whether the folder tree is watched
    private final Set<NotifyChange> m_filter;
    private final boolean m_watchTree;

    // Session and watched folder
    private final SMBSrvSession m_sess;
    private final NetworkFile m_dir;

    // Message id of the pending request
    private volatile long m_id;

    // Tree id, process id, virtual circuit id and the client's response buffer size
    private final int m_treeId;
    private final int m_pid;
    private final int m_vcId;
    private final int m_maxBufSize;

    // Request has been answered, the buffered events and the notify enum flag
    private boolean m_completed;
    private NotifyChangeEventList m_bufferedEvents;
    private boolean m_notifyEnum;

    // When the request was queued or asked again
    private volatile long m_armTime;

    // The pending request was signed, so its reply is signed too
    private volatile boolean m_signed;

    /**
     * Class constructor
     *
     * @param filter Set of NotifyChange
     * @param watchTree boolean
     * @param sess SMBSrvSession
     * @param dir NetworkFile, the watched folder
     * @param msgId long
     * @param treeId int
     * @param pid int
     * @param vcId int
     * @param maxBufSize int
     */
    public NotifyRequest(Set<NotifyChange> filter, boolean watchTree, SMBSrvSession sess, NetworkFile dir, long msgId,
                         int treeId, int pid, int vcId, int maxBufSize) {
        m_filter = filter;
        m_watchTree = watchTree;
        m_sess = sess;
        m_dir = dir;
        m_id = msgId;
        m_treeId = treeId;
        m_pid = pid;
        m_vcId = vcId;
        m_maxBufSize = maxBufSize;
        m_armTime = System.currentTimeMillis();
    }

    /**
     * Return the message id of the pending request
     *
     * @return long
     */
    public final long getId() {
        return m_id;
    }

    /**
     * Set the message id, when the client asks again
     *
     * @param id long
     */
    public final void setId(long id) {
        m_id = id;
    }

    /**
     * Check if the pending request was signed
     *
     * @return boolean
     */
    public final boolean isSigned() {
        return m_signed;
    }

    /**
     * Set whether the pending request was signed
     *
     * @param signed boolean
     */
    public final void setSigned(boolean signed) {
        m_signed = signed;
    }

    /**
     * Return the watched folder
     *
     * @return NetworkFile
     */
    public final NetworkFile getDirectory() {
        return m_dir;
    }

    /**
     * Return the kinds of change watched
     *
     * @return Set of NotifyChange
     */
    public final Set<NotifyChange> getFilter() {
        return m_filter;
    }

    /**
     * Check if the whole folder tree is watched
     *
     * @return boolean
     */
    public final boolean hasWatchTree() {
        return m_watchTree;
    }

    /**
     * Return the session of the request
     *
     * @return SMBSrvSession
     */
    public final SMBSrvSession getSession() {
        return m_sess;
    }

    /**
     * Return the tree id
     *
     * @return int
     */
    public final int getTreeId() {
        return m_treeId;
    }

    /**
     * Return the process id
     *
     * @return int
     */
    public final int getProcessId() {
        return m_pid;
    }

    /**
     * Return the virtual circuit id
     *
     * @return int
     */
    public final int getVirtualCircuitId() {
        return m_vcId;
    }

    /**
     * Return the size of the client's response buffer
     *
     * @return int
     */
    public final int getMaximumBufferSize() {
        return m_maxBufSize;
    }

    /**
     * Check if the request has been answered
     *
     * @return boolean
     */
    public final synchronized boolean isCompleted() {
        return m_completed;
    }

    /**
     * Set the completed state; clearing it makes the request pending again
     *
     * @param completed boolean
     */
    public final synchronized void setCompleted(boolean completed) {
        m_completed = completed;
        if (completed == false)
            m_armTime = System.currentTimeMillis();
    }

    /**
     * Return the time the request was queued or last made pending again
     *
     * @return long
     */
    final long getArmTime() {
        return m_armTime;
    }

    /**
     * Check if there are buffered events
     *
     * @return boolean
     */
    public final synchronized boolean hasBufferedEvents() {
        return m_bufferedEvents != null && m_bufferedEvents.numberOfEvents() > 0;
    }

    /**
     * Return the buffered events, null if there are none or they were dropped for a notify enum
     *
     * @return NotifyChangeEventList
     */
    public final synchronized NotifyChangeEventList getBufferedEventList() {
        return m_bufferedEvents;
    }

    /**
     * Clear the buffered events. The notify enum flag stays set until the enum status has been
     * sent.
     */
    public final synchronized void clearBufferedEvents() {
        m_bufferedEvents = null;
    }

    /**
     * Check if the client has to be told to list the folder again
     *
     * @return boolean
     */
    public final synchronized boolean hasNotifyEnum() {
        return m_notifyEnum;
    }

    /**
     * Set or clear the notify enum flag
     *
     * @param notifyEnum boolean
     */
    public final synchronized void setNotifyEnum(boolean notifyEnum) {
        m_notifyEnum = notifyEnum;
    }

    /**
     * Buffer an event. When the buffer is full the events are dropped and the notify enum flag
     * is set.
     *
     * @param evt NotifyChangeEvent
     */
    public final synchronized void addBufferedEvent(NotifyChangeEvent evt) {
        if (m_notifyEnum)
            return;

        if (m_bufferedEvents == null)
            m_bufferedEvents = new NotifyChangeEventList();

        if (m_bufferedEvents.numberOfEvents() >= MaxBufferedEvents) {
            m_bufferedEvents = null;
            m_notifyEnum = true;
        }
        else
            m_bufferedEvents.addEvent(evt);
    }

    /**
     * Put events back in front of the buffered events
     *
     * @param events NotifyChangeEventList
     */
    final synchronized void prependBufferedEvents(NotifyChangeEventList events) {
        NotifyChangeEventList newer = m_bufferedEvents;
        m_bufferedEvents = null;

        for (int idx = 0; idx < events.numberOfEvents(); idx++)
            addBufferedEvent(events.getEventAt(idx));
        if (newer != null) {
            for (int idx = 0; idx < newer.numberOfEvents(); idx++)
                addBufferedEvent(newer.getEventAt(idx));
        }
    }

    /**
     * Remove and return the oldest buffered event
     *
     * @return NotifyChangeEvent, or null if there is none
     */
    final synchronized NotifyChangeEvent takeBufferedEvent() {
        if (m_bufferedEvents == null)
            return null;
        NotifyChangeEvent evt = m_bufferedEvents.removeEventAt(0);
        if (m_bufferedEvents.numberOfEvents() == 0)
            m_bufferedEvents = null;
        return evt;
    }

    /**
     * Return the share relative path of the watched folder
     *
     * @return String
     */
    public final String getWatchPath() {
        return normalizePath(m_dir.getFullName());
    }

    /**
     * Make a path relative to the watched folder. A share relative path (starting with a
     * backslash) that is not below the watched folder gives null; a path without a leading
     * backslash is taken as already relative to the watched folder.
     *
     * @param path String
     * @return String
     */
    public final String makeWatchRelativePath(String path) {
        if (path == null)
            return null;
        if (path.startsWith("\\") == false && path.startsWith("/") == false)
            return path.replace('/', '\\');

        String normPath = normalizePath(path);
        String watchPath = getWatchPath();

        // Everything below the share root
        if (watchPath.length() == 1)
            return normPath.length() > 1 ? normPath.substring(1) : null;

        // Below the watched folder, share paths are not case sensitive
        int len = watchPath.length();
        if (normPath.length() > len + 1 && normPath.charAt(len) == '\\' && normPath.regionMatches(true, 0, watchPath, 0, len))
            return normPath.substring(len + 1);
        return null;
    }

    /**
     * Check if a change to a path is reported by this request: the path is in the watched
     * folder, or anywhere below it when the tree is watched
     *
     * @param path String, share relative path
     * @return boolean
     */
    final boolean isWatchedPath(String path) {
        String relPath = makeWatchRelativePath(normalizePath(path));
        return relPath != null && (m_watchTree || relPath.indexOf('\\') == -1);
    }

    /**
     * Make a share relative path with backslash separators and a leading backslash, and no
     * trailing backslash
     *
     * @param path String
     * @return String
     */
    static String normalizePath(String path) {
        if (path == null || path.isEmpty())
            return "\\";

        String normPath = path.replace('/', '\\');
        if (normPath.startsWith("\\") == false)
            normPath = "\\" + normPath;
        while (normPath.length() > 1 && normPath.endsWith("\\"))
            normPath = normPath.substring(0, normPath.length() - 1);
        return normPath;
    }

    /**
     * Return the request details as a string
     *
     * @return String
     */
    @Override
    public synchronized String toString() {
        StringBuilder str = new StringBuilder("[Notify id=");
        str.append(m_id);
        str.append(",dir=").append(getWatchPath());
        str.append(",filter=").append(m_filter);
        if (m_watchTree)
            str.append(",tree");
        str.append(",tid=").append(m_treeId);
        str.append(",vc=").append(m_vcId);
        str.append(",maxBuf=").append(m_maxBufSize);
        if (m_completed)
            str.append(",completed");
        if (m_bufferedEvents != null)
            str.append(",buffered=").append(m_bufferedEvents.numberOfEvents());
        if (m_notifyEnum)
            str.append(",enum");
        str.append("]");
        return str.toString();
    }
}
