package org.syvovik.server.filesys.version;

import java.time.Instant;

/**
 * File Version Information Class
 *
 * <p>A previous version of a file, known by the time (Java millis) of the snapshot that holds it.
 * Versions sort oldest first.
 */
public class FileVersionInfo implements Comparable<FileVersionInfo> {

    private final long m_timestamp;

    /**
     * Class constructor
     *
     * @param timestamp long, Java millis
     */
    public FileVersionInfo(long timestamp) {
        m_timestamp = timestamp;
    }

    /**
     * Return the snapshot time
     *
     * @return long, Java millis
     */
    public final long getTimestamp() {
        return m_timestamp;
    }

    @Override
    public int compareTo(FileVersionInfo other) {
        return Long.compare(m_timestamp, other.m_timestamp);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileVersionInfo && ((FileVersionInfo) obj).m_timestamp == m_timestamp;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_timestamp);
    }

    @Override
    public String toString() {
        return "[Version " + Instant.ofEpochMilli(m_timestamp) + "]";
    }
}
