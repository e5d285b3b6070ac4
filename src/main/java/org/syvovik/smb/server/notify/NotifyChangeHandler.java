package org.syvovik.smb.server.notify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.syvovik.debug.Debug;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.NotifyAction;
import org.syvovik.server.filesys.NotifyChange;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Change Notify Handler Class
 *
 * <p>Keeps the pending change notify requests of a share and delivers the changes made through
 * the server to them. Changes are queued and delivered in order by one thread of the handler,
 * so the sessions making the changes are not held up. A pending request whose folder and filter
 * match a change is answered and becomes completed; a completed request buffers the changes
 * until the client asks again.
 */
public class NotifyChangeHandler {

    // Time given to a session to send the interim reply to a notify request before a change is
    // sent for it, in milliseconds
    private static final long InterimReplyDelay = 50L;

    // Job that stops the delivery thread
    private static final Runnable StopJob = () -> { };

    // Share the changes are for
    private final DiskDeviceContext m_diskCtx;

    // Pending notify requests, and the change types they watch
    private final List<NotifyRequest> m_requests = new ArrayList<>();
    private volatile int m_globalMask;

    // Queue of changes to deliver, and the delivery thread
    private final LinkedBlockingQueue<Runnable> m_queue = new LinkedBlockingQueue<>();
    private Thread m_thread;
    private volatile boolean m_shutdown;

    /**
     * Class constructor
     *
     * @param diskCtx DiskDeviceContext
     */
    public NotifyChangeHandler(DiskDeviceContext diskCtx) {
        m_diskCtx = diskCtx;
    }

    /**
     * Add a notify request
     *
     * @param req NotifyRequest
     */
    public void addNotifyRequest(NotifyRequest req) {
        synchronized (m_requests) {
            if (m_requests.contains(req) == false)
                m_requests.add(req);
            updateGlobalMask();
        }
        startThread();
    }

    /**
     * Remove a notify request. Once this returns no change is sent for the request.
     *
     * @param req NotifyRequest
     */
    public void removeNotifyRequest(NotifyRequest req) {
        synchronized (req) {
            synchronized (m_requests) {
                m_requests.remove(req);
                updateGlobalMask();
            }
        }
    }

    /**
     * Return the change types watched by the pending requests, as FILE_NOTIFY_CHANGE_* bits
     *
     * @return int
     */
    public int getGlobalNotifyMask() {
        return m_globalMask;
    }

    /**
     * Return the number of notify requests
     *
     * @return int
     */
    public int getRequestQueueSize() {
        synchronized (m_requests) {
            return m_requests.size();
        }
    }

    /**
     * A file has been added, removed or modified
     *
     * @param action NotifyAction
     * @param path String, share relative path
     */
    public void notifyFileChanged(NotifyAction action, String path) {
        queueEvent(new NotifyChangeEvent(nameChangeType(action, NotifyChange.FileName), action, NotifyRequest.normalizePath(path), null, false));
    }

    /**
     * A folder has been added, removed or modified
     *
     * @param action NotifyAction
     * @param path String, share relative path
     */
    public void notifyDirectoryChanged(NotifyAction action, String path) {
        queueEvent(new NotifyChangeEvent(nameChangeType(action, NotifyChange.DirectoryName), action, NotifyRequest.normalizePath(path), null, true));
    }

    /**
     * The size of a file has changed
     *
     * @param path String, share relative path
     */
    public void notifyFileSizeChanged(String path) {
        queueEvent(new NotifyChangeEvent(NotifyChange.Size, NotifyAction.Modified, NotifyRequest.normalizePath(path), null, false));
    }

    /**
     * The attributes of a file or folder have changed
     *
     * @param path String, share relative path
     * @param isDir boolean
     */
    public void notifyAttributesChanged(String path, boolean isDir) {
        queueEvent(new NotifyChangeEvent(NotifyChange.Attributes, NotifyAction.Modified, NotifyRequest.normalizePath(path), null, isDir));
    }

    /**
     * The last write time of a file or folder has changed
     *
     * @param path String, share relative path
     * @param isDir boolean
     */
    public void notifyLastWriteTimeChanged(String path, boolean isDir) {
        queueEvent(new NotifyChangeEvent(NotifyChange.LastWrite, NotifyAction.Modified, NotifyRequest.normalizePath(path), null, isDir));
    }

    /**
     * A file or folder has been renamed. A watcher that sees both names gets the old and new
     * names; one that sees only one of them gets a removed or added change.
     *
     * @param oldPath String, share relative path before the rename
     * @param newPath String, share relative path after the rename
     */
    public void notifyRename(String oldPath, String newPath) {
        int nameMask = NotifyChange.FileName.intValue() | NotifyChange.DirectoryName.intValue();
        if (m_shutdown || (m_globalMask & nameMask) == 0)
            return;

        String newName = NotifyRequest.normalizePath(newPath);
        boolean isDir = isDirectory(newName);

        queueEvent(new NotifyChangeEvent(isDir ? NotifyChange.DirectoryName : NotifyChange.FileName, NotifyAction.RenamedNewName,
                                         newName, NotifyRequest.normalizePath(oldPath), isDir));
    }

    /**
     * Send the events buffered for a request that the client has asked again for. Only one
     * event fits in a reply; the others stay buffered for the next request. A null list with
     * the notify enum flag set sends the notify enum status.
     *
     * @param req NotifyRequest
     * @param evtList NotifyChangeEventList, may be null
     */
    public void sendBufferedNotifications(NotifyRequest req, NotifyChangeEventList evtList) {
        if (m_shutdown)
            return;
        startThread();
        m_queue.offer(() -> sendBuffered(req, evtList));
    }

    /**
     * Stop delivering changes, when the share is closed
     */
    public void shutdownRequest() {
        m_shutdown = true;
        m_queue.clear();
        m_queue.offer(StopJob);

        synchronized (this) {
            if (m_thread != null)
                m_thread.interrupt();
        }
    }

    /**
     * Return the change type a name change counts as for a watch filter
     *
     * @param action NotifyAction
     * @param nameType NotifyChange, FileName or DirectoryName
     * @return NotifyChange
     */
    private static NotifyChange nameChangeType(NotifyAction action, NotifyChange nameType) {
        return action == NotifyAction.Modified ? NotifyChange.LastWrite : nameType;
    }

    /**
     * Queue a change to be delivered, if a pending request watches that kind of change
     *
     * @param evt NotifyChangeEvent
     */
    private void queueEvent(NotifyChangeEvent evt) {
        if (m_shutdown || (m_globalMask & evt.getFilter().intValue()) == 0)
            return;
        m_queue.offer(() -> deliverEvent(evt));
    }

    /**
     * Check if a share relative path is a folder of the share's local folder
     *
     * @param path String
     * @return boolean
     */
    private boolean isDirectory(String path) {
        String rootPath = m_diskCtx != null ? m_diskCtx.getRootPath() : null;
        if (rootPath == null)
            return false;
        return new File(rootPath, path.replace('\\', File.separatorChar)).isDirectory();
    }

    /**
     * Recompute the change types watched, called with the request list locked
     */
    private void updateGlobalMask() {
        int mask = 0;
        for (NotifyRequest req : m_requests)
            mask |= NotifyChange.intFromSet(req.getFilter());
        m_globalMask = mask;
    }

    /**
     * Start the delivery thread if it is not running
     */
    private synchronized void startThread() {
        if (m_thread != null || m_shutdown)
            return;

        String shareName = m_diskCtx != null ? m_diskCtx.getShareName() : "";
        m_thread = new Thread(this::runDelivery, "NotifyChange_" + shareName);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * Deliver queued changes until the handler is shut down
     */
    private void runDelivery() {
        while (m_shutdown == false) {
            Runnable job;
            try {
                job = m_queue.take();
            }
            catch (InterruptedException ex) {
                continue;
            }

            if (job == StopJob)
                break;

            try {
                job.run();
            }
            catch (RuntimeException ex) {
                Debug.println("Change notify delivery error - " + ex);
                Debug.println(ex);
            }
        }
    }

    /**
     * Deliver a change to the requests that watch it
     *
     * @param evt NotifyChangeEvent
     */
    private void deliverEvent(NotifyChangeEvent evt) {
        List<NotifyRequest> reqList;
        synchronized (m_requests) {
            reqList = new ArrayList<>(m_requests);
        }

        List<NotifyRequest> staleList = null;

        for (NotifyRequest req : reqList) {

            // Drop requests whose session or folder has been closed
            if (req.getSession().isShutdown() || req.getDirectory().isClosed()) {
                if (staleList == null)
                    staleList = new ArrayList<>();
                staleList.add(req);
                continue;
            }

            if (req.getFilter().contains(evt.getFilter()) == false)
                continue;

            NotifyChangeEvent reqEvt = eventForRequest(req, evt);
            if (reqEvt == null)
                continue;

            // Let the session send its interim reply to the request first
            waitForInterimReply(req);

            synchronized (req) {
                if (isQueued(req) == false)
                    continue;

                // A completed request keeps the change until the client asks again
                if (req.isCompleted()) {
                    req.addBufferedEvent(reqEvt);
                    continue;
                }

                // Older buffered changes go first
                NotifyChangeEvent sendEvt = reqEvt;
                if (req.hasNotifyEnum() == false && req.hasBufferedEvents()) {
                    req.addBufferedEvent(reqEvt);
                    if (req.hasNotifyEnum() == false)
                        sendEvt = req.takeBufferedEvent();
                }

                sendResponse(req, sendEvt);
            }
        }

        if (staleList != null) {
            for (NotifyRequest req : staleList) {
                req.getSession().removeNotifyRequest(req);
                removeNotifyRequest(req);
            }
        }
    }

    /**
     * Send the buffered changes of a request that the client has asked again for
     *
     * @param req NotifyRequest
     * @param evtList NotifyChangeEventList, may be null
     */
    private void sendBuffered(NotifyRequest req, NotifyChangeEventList evtList) {
        waitForInterimReply(req);

        synchronized (req) {
            if (isQueued(req) == false)
                return;

            if (evtList != null && evtList.numberOfEvents() > 0)
                req.prependBufferedEvents(evtList);

            // A change may have been sent since the client asked again
            if (req.isCompleted())
                return;

            if (req.hasNotifyEnum())
                sendResponse(req, new NotifyChangeEvent(NotifyChange.DirectoryName, NotifyAction.Modified, req.getWatchPath(), null, true));
            else if (req.hasBufferedEvents())
                sendResponse(req, req.takeBufferedEvent());
        }
    }

    /**
     * Return the change as the request sees it: a rename seen from one side only is reported as
     * an add or a remove. Returns null if the request does not see the change.
     *
     * @param req NotifyRequest
     * @param evt NotifyChangeEvent
     * @return NotifyChangeEvent
     */
    private static NotifyChangeEvent eventForRequest(NotifyRequest req, NotifyChangeEvent evt) {
        if (evt.getAction() == NotifyAction.RenamedNewName && evt.hasOldFileName()) {
            boolean seesNew = req.isWatchedPath(evt.getFileName());
            boolean seesOld = req.isWatchedPath(evt.getOldFileName());

            if (seesNew && seesOld)
                return evt;
            if (seesNew)
                return new NotifyChangeEvent(evt.getFilter(), NotifyAction.Added, evt.getFileName(), null, evt.isDirectory());
            if (seesOld)
                return new NotifyChangeEvent(evt.getFilter(), NotifyAction.Removed, evt.getOldFileName(), null, evt.isDirectory());
            return null;
        }

        return req.isWatchedPath(evt.getFileName()) ? evt : null;
    }

    /**
     * Check if a request is still queued, called with the request locked
     *
     * @param req NotifyRequest
     * @return boolean
     */
    private boolean isQueued(NotifyRequest req) {
        synchronized (m_requests) {
            return m_requests.contains(req);
        }
    }

    /**
     * Wait until a request that has just been queued or asked again has had time for its interim
     * reply, so that the client does not get the change before the interim reply
     *
     * @param req NotifyRequest
     */
    private static void waitForInterimReply(NotifyRequest req) {
        long waitTime = req.getArmTime() + InterimReplyDelay - System.currentTimeMillis();
        if (waitTime <= 0)
            return;
        try {
            Thread.sleep(Math.min(waitTime, InterimReplyDelay));
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Build the reply for a pending request with the request session's protocol handler, send it
     * and mark the request completed. Called with the request locked.
     *
     * @param req NotifyRequest
     * @param evt NotifyChangeEvent
     */
    private static void sendResponse(NotifyRequest req, NotifyChangeEvent evt) {

        // A change that does not fit the client's buffer makes the client list the folder
        if (req.hasNotifyEnum() == false && fitsBuffer(req, evt) == false)
            req.setNotifyEnum(true);

        SMBSrvSession sess = req.getSession();
        ProtocolHandler handler = sess.getProtocolHandler();

        try {
            SMBSrvPacket pkt = handler != null ? handler.buildChangeNotificationResponse(evt, req) : null;
            if (pkt != null)
                sess.sendAsynchResponseSMB(pkt, pkt.getLength());
        }
        catch (IOException | RuntimeException ex) {
            if (sess.hasDebug(SMBSrvSession.Dbg.NOTIFY))
                sess.debugPrintln("Failed to send change notification, req=" + req + ", " + ex);
        }

        // The notify enum status covers every change buffered so far
        if (req.hasNotifyEnum()) {
            req.setNotifyEnum(false);
            req.clearBufferedEvents();
        }

        req.setCompleted(true);
    }

    /**
     * Check if a change fits the client's response buffer, as FILE_NOTIFY_INFORMATION entries
     *
     * @param req NotifyRequest
     * @param evt NotifyChangeEvent
     * @return boolean
     */
    private static boolean fitsBuffer(NotifyRequest req, NotifyChangeEvent evt) {
        String relPath = req.makeWatchRelativePath(evt.getFileName());
        if (relPath == null)
            return false;

        // Each entry is 12 bytes of header and the Unicode name, entries are 4 byte aligned
        int len = 12 + relPath.length() * 2;
        if (evt.getAction() == NotifyAction.RenamedNewName && evt.hasOldFileName()) {
            String oldRelPath = req.makeWatchRelativePath(evt.getOldFileName());
            len = ((12 + (oldRelPath != null ? oldRelPath.length() : 0) * 2 + 3) & ~3) + len;
        }
        return len <= req.getMaximumBufferSize();
    }
}
