package org.syvovik.server.locking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.syvovik.locking.FileLock;
import org.syvovik.locking.LockConflictException;
import org.syvovik.locking.NotLockedException;
import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Local Lock Manager Class
 *
 * <p>Keeps the byte range locks of all the files of one share, by path. A lock belongs to the
 * open file (handle) it was taken on. An exclusive lock may not overlap any other lock; a shared
 * lock may overlap other shared locks, and an exclusive lock of the same open file.
 */
public class LocalLockManager implements LockManager {

    // Locks by path key
    private final Map<String, List<RangeLock>> m_locks = new HashMap<>();

    /**
     * Byte range lock held by an open file
     */
    private static final class RangeLock extends FileLock {

        // Open file that holds the lock, lock flags and the path key the lock is filed under
        private final NetworkFile m_file;
        private final int m_flags;
        private String m_pathKey;

        /**
         * Class constructor
         *
         * @param offset long
         * @param length long
         * @param pid int
         * @param owner long
         * @param file NetworkFile
         * @param flags int
         */
        RangeLock(long offset, long length, int pid, long owner, NetworkFile file, int flags) {
            super(offset, length, pid, owner);
            m_file = file;
            m_flags = flags;
        }

        /**
         * Check if the lock is shared
         *
         * @return boolean
         */
        boolean isShared() {
            return (m_flags & LockParams.Shared) != 0;
        }

        /**
         * Return the lock details as a string
         *
         * @return String
         */
        @Override
        public String toString() {
            String str = super.toString();
            return str.substring(0, str.length() - 1) + (isShared() ? ",Shared]" : ",Exclusive]");
        }
    }

    /**
     * Class constructor
     */
    public LocalLockManager() {
    }

    /**
     * Create a lock object for a lock or unlock request element. The owner value packs the
     * session id and the file id of the open file.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param params LockParams
     * @return FileLock
     */
    @Override
    public FileLock createLockObject(SrvSession sess, TreeConnection tree, NetworkFile file, LockParams params) {
        long owner = ((sess != null ? (long) sess.getSessionId() : 0L) << 32) + (file.getProtocolId() & 0xFFFFFFFFL);
        return new RangeLock(params.getOffset(), params.getLength(), params.getProcessId(), owner, file, params.getFlags());
    }

    /**
     * Lock a byte range of a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param lock FileLock
     * @exception LockConflictException The range overlaps a lock that it may not overlap
     * @exception IOException Invalid lock range or flags
     */
    @Override
    public void lockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
        throws LockConflictException, IOException {

        RangeLock newLock = asRangeLock(file, lock);

        // Exactly one of shared or exclusive, optionally with fail immediately
        int typ = newLock.m_flags & (LockParams.Shared | LockParams.Exclusive | LockParams.Unlock);
        if (typ != LockParams.Shared && typ != LockParams.Exclusive)
            throw new IOException("Invalid lock flags 0x" + Integer.toHexString(newLock.m_flags));

        // The last byte of the range must not lie beyond the largest offset
        if (isValidRange(newLock.getOffset(), newLock.getLength()) == false)
            throw new IOException("Invalid lock range " + newLock);

        String key = makePathKey(file.getFullName());

        synchronized (this) {

            List<RangeLock> locks = m_locks.get(key);
            if (locks == null) {
                locks = new ArrayList<>();
                m_locks.put(key, locks);
            }
            else {

                // Drop the locks of files closed without their locks being released
                locks.removeIf(curLock -> curLock.m_file != file && curLock.m_file.isClosed());

                for (RangeLock curLock : locks) {
                    if (hasConflict(curLock, newLock))
                        throw new LockConflictException("Lock conflict " + newLock + " with " + curLock);
                }
            }

            newLock.m_pathKey = key;
            locks.add(newLock);
        }

        // Keep the lock on the open file too, outside the manager lock
        file.addLock(newLock);
    }

    /**
     * Unlock a byte range of a file. The range must match a lock held by the same open file.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param lock FileLock
     * @exception NotLockedException No lock on the open file matches the range
     * @exception IOException Invalid unlock flags
     */
    @Override
    public void unlockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
        throws NotLockedException, IOException {

        // An unlock carries no other lock flag
        if (lock instanceof RangeLock && (((RangeLock) lock).m_flags & (LockParams.Shared | LockParams.Exclusive | LockParams.FailImmediately)) != 0)
            throw new IOException("Invalid unlock flags 0x" + Integer.toHexString(((RangeLock) lock).m_flags));

        // Find the oldest lock of the open file with the same range
        RangeLock held = null;
        for (FileLock curLock : file.getLockList()) {
            if (curLock instanceof RangeLock && curLock.getOffset() == lock.getOffset() && curLock.getLength() == lock.getLength()) {
                held = (RangeLock) curLock;
                break;
            }
        }

        if (held == null)
            throw new NotLockedException("Not locked " + lock);

        removeLock(held);
        file.removeLock(held);
    }

    /**
     * Release all the locks held by an open file, when it is closed
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     */
    @Override
    public void releaseLocksForFile(SrvSession sess, TreeConnection tree, NetworkFile file) {
        for (FileLock curLock : file.getLockList()) {
            if (curLock instanceof RangeLock)
                removeLock((RangeLock) curLock);
            file.removeLock(curLock);
        }
    }

    /**
     * Check if a read or write through an open file is allowed by the locks on the file. A read
     * fails on a range another open file has an exclusive lock on; a write also fails on a range
     * with a shared lock, whichever open file holds it.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param offset long
     * @param length long
     * @param write boolean
     * @exception LockConflictException The access overlaps a lock that does not allow it
     */
    @Override
    public void checkFileAccess(SrvSession sess, TreeConnection tree, NetworkFile file, long offset, long length, boolean write)
        throws LockConflictException {

        if (length == 0)
            return;

        // Clip a range that runs past the largest offset
        if (isValidRange(offset, length) == false)
            length = -offset;

        String key = makePathKey(file.getFullName());

        synchronized (this) {
            List<RangeLock> locks = m_locks.get(key);
            if (locks == null)
                return;

            for (RangeLock curLock : locks) {
                if (curLock.m_file != file && curLock.m_file.isClosed())
                    continue;
                if (curLock.hasOverlap(offset, length) == false)
                    continue;

                // A shared lock stops writes by everyone, an exclusive lock stops other open files
                if (curLock.isShared() ? write : curLock.m_file != file)
                    throw new LockConflictException((write ? "Write" : "Read") + " conflicts with " + curLock);
            }
        }
    }

    /**
     * Check if a new lock conflicts with a held lock
     *
     * @param curLock RangeLock
     * @param newLock RangeLock
     * @return boolean
     */
    private static boolean hasConflict(RangeLock curLock, RangeLock newLock) {
        if (curLock.hasOverlap(newLock.getOffset(), newLock.getLength()) == false)
            return false;

        // Shared locks may overlap each other, and a shared lock may overlap an exclusive lock
        // of the same open file
        if (newLock.isShared() && (curLock.isShared() || curLock.m_file == newLock.m_file))
            return false;
        return true;
    }

    /**
     * Remove a lock from the share's lock list
     *
     * @param lock RangeLock
     */
    private synchronized void removeLock(RangeLock lock) {
        if (lock.m_pathKey == null)
            return;

        List<RangeLock> locks = m_locks.get(lock.m_pathKey);
        if (locks == null)
            return;

        // Remove this lock object, not an equal range of another file
        Iterator<RangeLock> iter = locks.iterator();
        while (iter.hasNext()) {
            if (iter.next() == lock) {
                iter.remove();
                break;
            }
        }

        if (locks.isEmpty())
            m_locks.remove(lock.m_pathKey);
    }

    /**
     * Convert a lock object to a lock of the open file, a lock not made by this manager is
     * taken as exclusive
     *
     * @param file NetworkFile
     * @param lock FileLock
     * @return RangeLock
     */
    private static RangeLock asRangeLock(NetworkFile file, FileLock lock) {
        if (lock instanceof RangeLock && ((RangeLock) lock).m_file == file)
            return (RangeLock) lock;
        int flags = lock instanceof RangeLock ? ((RangeLock) lock).m_flags : LockParams.Exclusive;
        return new RangeLock(lock.getOffset(), lock.getLength(), lock.getProcessId(), lock.getOwner(), file, flags);
    }

    /**
     * Check that the last byte of a range is not beyond the largest unsigned 64 bit offset
     *
     * @param offset long
     * @param length long
     * @return boolean
     */
    private static boolean isValidRange(long offset, long length) {
        return length == 0 || Long.compareUnsigned(length - 1, -1L - offset) <= 0;
    }

    /**
     * Make the key a path is filed under: backslash separators, a leading backslash, no trailing
     * backslash, upper case as share paths are not case sensitive
     *
     * @param path String
     * @return String
     */
    static String makePathKey(String path) {
        if (path == null)
            return "";

        String key = path.replace('/', '\\');
        if (key.startsWith("\\") == false)
            key = "\\" + key;
        while (key.length() > 1 && key.endsWith("\\"))
            key = key.substring(0, key.length() - 1);
        return key.toUpperCase(Locale.ROOT);
    }
}
