package org.syvovik.server.locking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Local Oplock Manager Class
 *
 * <p>Keeps the oplocks of the files of one share, by path. When a request has to wait for an
 * oplock break it is recorded on the oplock; it is queued on its session again when the owner
 * acknowledges the break, closes the file, or does not answer within the break timeout, in which
 * case the oplock is dropped as if the owner had released it.
 */
public class LocalOpLockManager implements OpLockManager {

    // Time the owner has to answer an oplock break, in milliseconds
    public static final long BreakTimeout = 5000L;

    // Ids of the oplock breaks sent
    private static final AtomicLong s_breakId = new AtomicLong();

    // Oplocks by path key
    private final Map<String, LocalOpLockDetails> m_oplocks = new HashMap<>();

    /**
     * Holder of the timer that checks for unanswered oplock breaks, created on first use
     */
    private static final class BreakTimer {

        // Single daemon thread running the break timeout checks of all shares
        static final ScheduledExecutorService s_timer = Executors.newSingleThreadScheduledExecutor(run -> {
            Thread thread = new Thread(run, "OplockBreakTimer");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Class constructor
     */
    public LocalOpLockManager() {
    }

    /**
     * Return the oplock on a path, or null if there is none. An oplock left over by files closed
     * without releasing it is dropped.
     *
     * @param path String
     * @return OpLockDetails
     */
    @Override
    public OpLockDetails getOpLockDetails(String path) {
        String key = LocalLockManager.makePathKey(path);
        LocalOpLockDetails oplock;
        List<LocalOpLockDetails.DeferredRequest> waiting = null;

        synchronized (this) {
            oplock = m_oplocks.get(key);
            if (oplock == null || oplock.isStale() == false)
                return oplock;

            // Drop the left over oplock
            m_oplocks.remove(key);
            oplock.setBreakId(0L);
            waiting = oplock.takeDeferredRequests();
        }

        releaseHolders(oplock, waiting);
        return null;
    }

    /**
     * Register a new oplock on a path
     *
     * @param path String
     * @param oplock OpLockDetails
     * @return boolean, false if the path already has an oplock
     */
    @Override
    public boolean addOpLock(String path, OpLockDetails oplock) {
        if (oplock instanceof LocalOpLockDetails == false)
            return false;

        // Drop a left over oplock first
        if (getOpLockDetails(path) != null)
            return false;

        String key = LocalLockManager.makePathKey(path);
        synchronized (this) {
            if (m_oplocks.containsKey(key))
                return false;
            m_oplocks.put(key, (LocalOpLockDetails) oplock);
        }
        return true;
    }

    /**
     * Add an open file to the holders of the Level II oplock on a path
     *
     * @param path String
     * @param file NetworkFile
     * @return OpLockDetails, the shared oplock, or null if the path has no Level II oplock
     */
    @Override
    public OpLockDetails addOpLockHolder(String path, NetworkFile file) {
        if (getOpLockDetails(path) == null)
            return null;

        synchronized (this) {
            LocalOpLockDetails oplock = m_oplocks.get(LocalLockManager.makePathKey(path));
            if (oplock == null || oplock.getLockType() != OpLockType.LEVEL_II)
                return null;
            oplock.addHolder(file);
            return oplock;
        }
    }

    /**
     * Remove an open file from the holders of an oplock, when the file is closed. The oplock is
     * released when no holder is left.
     *
     * @param oplock OpLockDetails
     * @param file NetworkFile
     */
    @Override
    public void removeOpLockHolder(OpLockDetails oplock, NetworkFile file) {
        if (oplock instanceof LocalOpLockDetails == false)
            return;

        LocalOpLockDetails localOplock = (LocalOpLockDetails) oplock;
        String key = LocalLockManager.makePathKey(localOplock.getPath());
        List<LocalOpLockDetails.DeferredRequest> waiting = null;
        boolean release = false;

        synchronized (this) {
            localOplock.removeHolder(file);

            if (m_oplocks.get(key) == localOplock && localOplock.isStale()) {
                m_oplocks.remove(key);
                localOplock.setBreakId(0L);
                waiting = localOplock.takeDeferredRequests();
                release = true;
            }
        }

        // Clear the oplock on the closed file
        if (file.getOpLock() == oplock)
            file.setOpLock(null);

        if (release)
            releaseHolders(localOplock, waiting);
    }

    /**
     * Release the oplock on a path. Requests waiting for a break of the oplock are queued to be
     * processed again.
     *
     * @param path String
     */
    @Override
    public void releaseOpLock(String path) {
        String key = LocalLockManager.makePathKey(path);
        LocalOpLockDetails oplock;
        List<LocalOpLockDetails.DeferredRequest> waiting;

        synchronized (this) {
            oplock = m_oplocks.remove(key);
            if (oplock == null)
                return;
            oplock.setBreakId(0L);
            waiting = oplock.takeDeferredRequests();
        }

        releaseHolders(oplock, waiting);
    }

    /**
     * Change the type of an oplock, when the owner has acknowledged a break. Requests waiting
     * for the break are queued to be processed again.
     *
     * @param oplock OpLockDetails
     * @param type OpLockType
     */
    @Override
    public void changeOpLockType(OpLockDetails oplock, OpLockType type) {
        if (oplock instanceof LocalOpLockDetails == false)
            return;

        // A change to none releases the oplock
        if (type == OpLockType.LEVEL_NONE) {
            releaseOpLock(oplock.getPath());
            return;
        }

        LocalOpLockDetails localOplock = (LocalOpLockDetails) oplock;
        List<LocalOpLockDetails.DeferredRequest> waiting;

        synchronized (this) {
            localOplock.setLockType(type);
            localOplock.setBreakId(0L);
            waiting = localOplock.takeDeferredRequests();
        }

        LocalOpLockDetails.requeueDeferredRequests(waiting);
    }

    /**
     * Ask the owner of an oplock to break it, and make a request wait for the break. The request
     * is queued on its session again when the owner acknowledges the break, closes the file, or
     * does not answer in time.
     *
     * @param path String
     * @param oplock OpLockDetails
     * @param sess SMBSrvSession, the session of the waiting request
     * @param pkt SMBSrvPacket, the waiting request
     * @return boolean, true if the request has to wait, false if the oplock has gone and the
     *         request can go on now
     */
    @Override
    public boolean requestOpLockBreak(String path, OpLockDetails oplock, SMBSrvSession sess, SMBSrvPacket pkt) {

        // Make sure the oplock is still in place
        if (getOpLockDetails(path) != oplock)
            return false;

        LocalOpLockDetails localOplock = (LocalOpLockDetails) oplock;
        String key = LocalLockManager.makePathKey(path);
        long breakId = 0L;

        synchronized (this) {
            if (m_oplocks.get(key) != localOplock)
                return false;

            localOplock.addDeferredRequest(sess, pkt);

            // Only one break is sent, later requests wait for the same break
            if (localOplock.hasBreakInProgress())
                return true;

            breakId = s_breakId.incrementAndGet();
            localOplock.setBreakId(breakId);
        }

        // Send the break outside the manager lock, a slow owner connection must not hold up the
        // other files of the share
        if (localOplock.sendOpLockBreak() == false) {

            // The owner cannot be told, drop the oplock and let the request go on now, unless
            // the oplock was released meanwhile and the request has already been queued again
            boolean waiting;
            synchronized (this) {
                waiting = localOplock.removeDeferredRequest(pkt);
            }
            releaseOpLock(path);
            return waiting == false;
        }

        // Check for an answer when the break timeout is up
        final long timerBreakId = breakId;
        BreakTimer.s_timer.schedule(() -> breakTimedOut(localOplock, timerBreakId), BreakTimeout, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Drop an oplock whose owner has not answered a break in time, as the owner had released it,
     * and queue the waiting requests again
     *
     * @param oplock LocalOpLockDetails
     * @param breakId long, the break the check was set for
     */
    private void breakTimedOut(LocalOpLockDetails oplock, long breakId) {
        String key = LocalLockManager.makePathKey(oplock.getPath());
        List<LocalOpLockDetails.DeferredRequest> waiting;

        synchronized (this) {

            // Nothing to do if the break has been answered
            if (m_oplocks.get(key) != oplock || oplock.getBreakId() != breakId)
                return;

            m_oplocks.remove(key);
            oplock.setBreakId(0L);
            waiting = oplock.takeDeferredRequests();
        }

        SMBSrvSession ownerSess = oplock.getOwnerSession();
        if (ownerSess != null && ownerSess.hasDebug(SMBSrvSession.Dbg.OPLOCK))
            ownerSess.debugPrintln("Oplock break timed out, released oplock=" + oplock);

        releaseHolders(oplock, waiting);
    }

    /**
     * Clear a released oplock on the open files that held it, and queue the requests that were
     * waiting for it
     *
     * @param oplock LocalOpLockDetails
     * @param waiting List of waiting requests, may be null
     */
    private static void releaseHolders(LocalOpLockDetails oplock, List<LocalOpLockDetails.DeferredRequest> waiting) {
        for (NetworkFile file : oplock.getHolders()) {
            if (file.getOpLock() == oplock)
                file.setOpLock(null);
        }
        LocalOpLockDetails.requeueDeferredRequests(waiting);
    }
}
