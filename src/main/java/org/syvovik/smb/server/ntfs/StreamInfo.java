package org.syvovik.smb.server.ntfs;

/**
 * Stream Information Class
 *
 * <p>A data stream of a file: its name (e.g. "::$DATA" for the default stream), ids and sizes.
 */
public class StreamInfo {

    private final String m_name;
    private final int m_fileId;
    private final int m_streamId;
    private final long m_size;
    private final long m_allocSize;

    /**
     * Class constructor
     *
     * @param name String
     * @param fileId int
     * @param streamId int
     * @param size long
     * @param allocSize long
     */
    public StreamInfo(String name, int fileId, int streamId, long size, long allocSize) {
        m_name = name;
        m_fileId = fileId;
        m_streamId = streamId;
        m_size = size;
        m_allocSize = allocSize;
    }

    public final String getName() {
        return m_name;
    }

    public final int getFileId() {
        return m_fileId;
    }

    public final int getStreamId() {
        return m_streamId;
    }

    public final long getSize() {
        return m_size;
    }

    public final long getAllocationSize() {
        return m_allocSize;
    }

    @Override
    public String toString() {
        return "[Stream " + m_name + ",fid=" + m_fileId + ",sid=" + m_streamId + ",size=" + m_size + ",alloc=" + m_allocSize + "]";
    }
}
