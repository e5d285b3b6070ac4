package org.syvovik.locking;

/**
 * File Lock Class
 *
 * <p>A byte range lock, owned by a process of a session.
 */
public class FileLock {

    private final long m_offset;
    private final long m_length;
    private final int m_pid;
    private final long m_owner;

    /**
     * Class constructor
     *
     * @param offset long
     * @param length long
     * @param pid int
     * @param owner long, the id of the session that owns the lock
     */
    public FileLock(long offset, long length, int pid, long owner) {
        m_offset = offset;
        m_length = length;
        m_pid = pid;
        m_owner = owner;
    }

    public final long getOffset() {
        return m_offset;
    }

    public final long getLength() {
        return m_length;
    }

    public final int getProcessId() {
        return m_pid;
    }

    public final long getOwner() {
        return m_owner;
    }

    /**
     * Check if the lock overlaps a range. A zero length range overlaps nothing.
     *
     * @param offset long
     * @param length long
     * @return boolean
     */
    public final boolean hasOverlap(long offset, long length) {
        if (length == 0 || m_length == 0)
            return false;
        long end = m_offset + m_length - 1;
        long otherEnd = offset + length - 1;
        return Long.compareUnsigned(offset, end) <= 0 && Long.compareUnsigned(m_offset, otherEnd) <= 0;
    }

    /**
     * Check if the lock has the same range and owner
     *
     * @param lock FileLock
     * @return boolean
     */
    public final boolean sameLock(FileLock lock) {
        return m_offset == lock.m_offset && m_length == lock.m_length && m_owner == lock.m_owner;
    }

    @Override
    public String toString() {
        return "[Lock offset=" + m_offset + ",len=" + m_length + ",pid=" + m_pid + ",owner=0x" + Long.toHexString(m_owner) + "]";
    }
}
