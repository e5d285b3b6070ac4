package org.syvovik.smb.server.ntfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stream Information List Class
 *
 * <p>The data streams of a file.
 */
public class StreamInfoList {

    private final List<StreamInfo> m_streams = new ArrayList<>();

    /**
     * Add a stream
     *
     * @param info StreamInfo
     */
    public final void addStream(StreamInfo info) {
        m_streams.add(info);
    }

    public final int numberOfStreams() {
        return m_streams.size();
    }

    /**
     * Return a stream by index
     *
     * @param idx int
     * @return StreamInfo, or null if the index is out of range
     */
    public final StreamInfo getStreamAt(int idx) {
        return idx >= 0 && idx < m_streams.size() ? m_streams.get(idx) : null;
    }

    @Override
    public String toString() {
        return m_streams.toString();
    }
}
