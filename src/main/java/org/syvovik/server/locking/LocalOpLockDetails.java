package org.syvovik.server.locking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Local Oplock Details Class
 *
 * <p>An oplock held by an open file of a local share. It records the session, tree connection,
 * owner and open file(s) holding it, whether a break has been sent to the owner, and the
 * requests of other sessions that wait for the break to be answered. The details object is only
 * changed by the oplock manager, under the manager lock.
 */
public class LocalOpLockDetails extends OpLockDetailsAdapter {

    /**
     * A request deferred until an oplock break completes
     */
    static final class DeferredRequest {

        // Session that received the request, and the request packet
        private final SMBSrvSession m_sess;
        private final SMBSrvPacket m_pkt;

        /**
         * Class constructor
         *
         * @param sess SMBSrvSession
         * @param pkt SMBSrvPacket
         */
        DeferredRequest(SMBSrvSession sess, SMBSrvPacket pkt) {
            m_sess = sess;
            m_pkt = pkt;
        }
    }

    // Oplock type and share relative path
    private volatile OpLockType m_type;
    private final String m_path;

    // Owner session and tree connection, and the protocol file id of the owner's open file
    private final SMBSrvSession m_ownerSess;
    private final TreeConnection m_ownerTree;
    private volatile int m_ownerFileId = -1;

    // Open files holding the oplock, the owner's file first; a Level II oplock may be shared
    private final List<NetworkFile> m_holders = new CopyOnWriteArrayList<>();

    // Id of the oplock break in progress, zero when no break is outstanding, and when it was sent
    private volatile long m_breakId;
    private volatile long m_breakTime;

    // Requests waiting for the break to complete
    private final List<DeferredRequest> m_deferred = new CopyOnWriteArrayList<>();

    /**
     * Class constructor
     *
     * @param type OpLockType
     * @param path String
     * @param sess SMBSrvSession, the owner's session
     * @param tree TreeConnection, the owner's tree connection
     * @param owner OplockOwner
     * @param file NetworkFile, the owner's open file
     */
    public LocalOpLockDetails(OpLockType type, String path, SMBSrvSession sess, TreeConnection tree, OplockOwner owner, NetworkFile file) {
        m_type = type;
        m_path = path;
        m_ownerSess = sess;
        m_ownerTree = tree;
        setOplockOwner(owner);
        if (file != null)
            m_holders.add(file);
    }

    /**
     * Return the oplock type
     *
     * @return OpLockType
     */
    @Override
    public OpLockType getLockType() {
        return m_type;
    }

    /**
     * Set the oplock type
     *
     * @param type OpLockType
     */
    final void setLockType(OpLockType type) {
        m_type = type;
    }

    /**
     * Return the share relative path of the file the oplock is on
     *
     * @return String
     */
    @Override
    public String getPath() {
        return m_path;
    }

    /**
     * Return the session of the oplock owner
     *
     * @return SMBSrvSession
     */
    public final SMBSrvSession getOwnerSession() {
        return m_ownerSess;
    }

    /**
     * Set the protocol file id of the open file that owns the oplock
     *
     * @param fileId int
     */
    @Override
    public void setOwnerFileId(int fileId) {
        m_ownerFileId = fileId;
    }

    /**
     * Check if an oplock break has been sent to the owner and not answered yet
     *
     * @return boolean
     */
    @Override
    public boolean hasBreakInProgress() {
        return m_breakId != 0L;
    }

    /**
     * Return the id of the break in progress, zero if none
     *
     * @return long
     */
    final long getBreakId() {
        return m_breakId;
    }

    /**
     * Mark a break as sent, or clear it with a zero id
     *
     * @param breakId long
     */
    final void setBreakId(long breakId) {
        m_breakId = breakId;
        m_breakTime = breakId != 0L ? System.currentTimeMillis() : 0L;
    }

    /**
     * Add an open file sharing the oplock
     *
     * @param file NetworkFile
     */
    final void addHolder(NetworkFile file) {
        if (m_holders.contains(file) == false)
            m_holders.add(file);
    }

    /**
     * Remove an open file from the holders of the oplock
     *
     * @param file NetworkFile
     */
    final void removeHolder(NetworkFile file) {
        m_holders.remove(file);
    }

    /**
     * Return the open files holding the oplock
     *
     * @return List of NetworkFile
     */
    final List<NetworkFile> getHolders() {
        return new ArrayList<>(m_holders);
    }

    /**
     * Check if the oplock is left over: every open file holding it has been closed, or the
     * session owning an exclusive or batch oplock has gone
     *
     * @return boolean
     */
    final boolean isStale() {
        boolean open = false;
        for (NetworkFile file : m_holders) {
            if (file.isClosed() == false) {
                open = true;
                break;
            }
        }
        if (open == false)
            return true;
        return m_type != OpLockType.LEVEL_II && m_ownerSess != null && m_ownerSess.isShutdown();
    }

    /**
     * Add a request that waits for the oplock break
     *
     * @param sess SMBSrvSession
     * @param pkt SMBSrvPacket
     */
    final void addDeferredRequest(SMBSrvSession sess, SMBSrvPacket pkt) {
        m_deferred.add(new DeferredRequest(sess, pkt));
    }

    /**
     * Remove a waiting request
     *
     * @param pkt SMBSrvPacket
     * @return boolean, false if the request is no longer waiting
     */
    final boolean removeDeferredRequest(SMBSrvPacket pkt) {
        for (DeferredRequest req : m_deferred) {
            if (req.m_pkt == pkt)
                return m_deferred.remove(req);
        }
        return false;
    }

    /**
     * Take the waiting requests off the oplock
     *
     * @return List of waiting requests, or null if there are none
     */
    final List<DeferredRequest> takeDeferredRequests() {
        if (m_deferred.isEmpty())
            return null;
        List<DeferredRequest> reqs = new ArrayList<>(m_deferred);
        m_deferred.clear();
        return reqs;
    }

    /**
     * Queue requests taken off the oplock to be processed again by their sessions
     *
     * @param reqs List of waiting requests, may be null
     * @return int, the number of requests queued
     */
    static int requeueDeferredRequests(List<DeferredRequest> reqs) {
        if (reqs == null)
            return 0;

        int cnt = 0;
        for (DeferredRequest req : reqs) {

            // A session that has gone has no one to answer
            if (req.m_sess.isShutdown())
                continue;

            if (req.m_sess.hasDebug(SMBSrvSession.Dbg.OPLOCK))
                req.m_sess.debugPrintln("Requeue request deferred for oplock break");

            req.m_sess.queueDeferredPacket(req.m_pkt);
            cnt++;
        }
        return cnt;
    }

    /**
     * Build an oplock break with the owner session's protocol handler and send it to the owner
     *
     * @return boolean, false if the break could not be sent
     */
    final boolean sendOpLockBreak() {
        SMBSrvSession sess = m_ownerSess;
        if (sess == null || sess.isShutdown())
            return false;

        ProtocolHandler handler = sess.getProtocolHandler();
        if (handler == null)
            return false;

        try {

            // The handler returns null when it cannot build a break for the owner
            SMBSrvPacket pkt = handler.buildOpLockBreakResponse(this);
            if (pkt == null)
                return false;

            sess.sendAsynchResponseSMB(pkt, pkt.getLength());

            if (sess.hasDebug(SMBSrvSession.Dbg.OPLOCK))
                sess.debugPrintln("Sent oplock break, oplock=" + this);
            return true;
        }
        catch (IOException | RuntimeException ex) {
            if (sess.hasDebug(SMBSrvSession.Dbg.OPLOCK))
                sess.debugPrintln("Failed to send oplock break, oplock=" + this + ", " + ex);
            return false;
        }
    }

    /**
     * Return the oplock details as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[OpLock ");
        str.append(m_type != null ? m_type.name() : "null");
        str.append(",path=").append(m_path);
        str.append(",owner=").append(getOplockOwner());
        str.append(",fid=").append(m_ownerFileId);
        if (m_ownerTree != null)
            str.append(",tree=").append(m_ownerTree.getId());
        if (m_holders.size() > 1)
            str.append(",holders=").append(m_holders.size());
        if (m_breakId != 0L)
            str.append(",breaking ").append(System.currentTimeMillis() - m_breakTime).append("ms");
        str.append("]");
        return str.toString();
    }
}
