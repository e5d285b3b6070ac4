package org.syvovik.server.locking;

/**
 * Lock Parameters Class
 *
 * <p>One element of a byte range lock request: the range, the process id of the requester and the
 * SMB2 lock flags.
 */
public class LockParams {

    // SMB2 lock element flags
    public static final int Shared          = 0x0001;
    public static final int Exclusive       = 0x0002;
    public static final int Unlock          = 0x0004;
    public static final int FailImmediately = 0x0010;

    // Lock range, requesting process and flags
    private final long m_offset;
    private final long m_length;
    private final int m_pid;
    private final int m_flags;

    /**
     * Class constructor
     *
     * @param offset long
     * @param length long
     * @param pid int
     * @param flags int
     */
    public LockParams(long offset, long length, int pid, int flags) {
        m_offset = offset;
        m_length = length;
        m_pid = pid;
        m_flags = flags;
    }

    /**
     * Return the offset of the first byte of the range
     *
     * @return long
     */
    public final long getOffset() {
        return m_offset;
    }

    /**
     * Return the length of the range
     *
     * @return long
     */
    public final long getLength() {
        return m_length;
    }

    /**
     * Return the process id of the requester
     *
     * @return int
     */
    public final int getProcessId() {
        return m_pid;
    }

    /**
     * Return the lock flags
     *
     * @return int
     */
    public final int getFlags() {
        return m_flags;
    }

    /**
     * Check if the element releases a lock
     *
     * @return boolean
     */
    public final boolean isUnlock() {
        return (m_flags & Unlock) != 0;
    }

    /**
     * Return the lock parameters as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[LockParams offset=");
        str.append(m_offset);
        str.append(",len=").append(m_length);
        str.append(",pid=").append(m_pid);
        str.append(",flags=0x").append(Integer.toHexString(m_flags));

        if (isUnlock())
            str.append(",Unlock");
        else if ((m_flags & Shared) != 0)
            str.append(",Shared");
        else if ((m_flags & Exclusive) != 0)
            str.append(",Exclusive");

        if ((m_flags & FailImmediately) != 0)
            str.append(",FailImmediately");

        str.append("]");
        return str.toString();
    }
}
