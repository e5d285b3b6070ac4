package org.syvovik.server.config;

/**
 * Core Server Configuration Section Class
 *
 * <p>Thread pool and packet buffer settings.
 */
public class CoreServerConfigSection extends ConfigSection {

    public static final String SectionName = "CoreServer";

    // Thread pool sizes
    private int m_defaultThreads;
    private int m_maxThreads;

    // Packet buffer sizes, with the initial and maximum number of buffers of each size
    private int[] m_bufSizes;
    private int[] m_bufAllocs;
    private int[] m_bufMaxAllocs;

    // Largest packet that may be allocated beyond the buffer sizes
    private int m_maxOversizedPacket;

    public CoreServerConfigSection(ServerConfiguration config) {
        super(SectionName, config);
    }

    public final int getDefaultThreads() {
        return m_defaultThreads;
    }

    public final int getMaximumThreads() {
        return m_maxThreads;
    }

    public final void setThreadPool(int defThreads, int maxThreads) {
        m_defaultThreads = defThreads;
        m_maxThreads = maxThreads;
    }

    public final int[] getMemoryBufferSizes() {
        return m_bufSizes;
    }

    public final int[] getMemoryBufferAllocations() {
        return m_bufAllocs;
    }

    public final int[] getMemoryBufferMaximumAllocations() {
        return m_bufMaxAllocs;
    }

    public final void setMemoryPool(int[] sizes, int[] allocs, int[] maxAllocs) {
        m_bufSizes = sizes;
        m_bufAllocs = allocs;
        m_bufMaxAllocs = maxAllocs;
    }

    public final int getMaximumOversizedPacket() {
        return m_maxOversizedPacket;
    }

    public final void setMaximumOversizedPacket(int bytes) {
        m_maxOversizedPacket = bytes;
    }
}
