package org.syvovik.smb.server;

import org.syvovik.server.core.NoPooledMemoryException;

/**
 * SMB Packet Pool Class
 *
 * <p>Hands out packet buffers, rounded up to the configured buffer sizes. A request larger than the
 * largest size is allowed up to the maximum oversized packet length.
 */
public class SMBPacketPool {

    // Length of the request header that is copied into a response packet: the session header, an
    // SMB3 transform header and the SMB2 header
    private static final int HeaderCopyLength = 4 + 52 + 64;

    private final int[] m_sizes;
    private final int m_maxOversize;

    /**
     * Class constructor
     *
     * @param sizes int[]
     * @param maxOversize int
     */
    public SMBPacketPool(int[] sizes, int maxOversize) {
        m_sizes = sizes.clone();
        java.util.Arrays.sort(m_sizes);
        m_maxOversize = Math.max(maxOversize, m_sizes[m_sizes.length - 1]);
    }

    /**
     * Return the largest buffer size
     *
     * @return int
     */
    public final int getLargestSize() {
        return m_sizes[m_sizes.length - 1];
    }

    public final int getMaximumOversizedPacket() {
        return m_maxOversize;
    }

    /**
     * Allocate a packet with a buffer of at least the required size
     *
     * @param reqSize int
     * @return SMBSrvPacket
     * @exception NoPooledMemoryException The size is over the maximum
     */
    public final SMBSrvPacket allocatePacket(int reqSize) throws NoPooledMemoryException {
        if (reqSize < 0 || reqSize > m_maxOversize + HeaderCopyLength)
            throw new NoPooledMemoryException("Packet size " + reqSize + " over maximum " + m_maxOversize);
        int size = reqSize;
        for (int poolSize : m_sizes) {
            if (poolSize >= reqSize) {
                size = poolSize;
                break;
            }
        }
        return new SMBSrvPacket(size);
    }

    /**
     * Allocate a response packet, with the header of the request copied into it
     *
     * @param reqSize int
     * @param reqPkt SMBSrvPacket
     * @return SMBSrvPacket
     * @exception NoPooledMemoryException The size is over the maximum
     */
    public final SMBSrvPacket allocatePacket(int reqSize, SMBSrvPacket reqPkt) throws NoPooledMemoryException {
        return allocatePacket(reqSize, reqPkt, 0);
    }

    /**
     * Allocate a response packet of the required size plus extra bytes, with the header of the
     * request copied into it
     *
     * @param reqSize int
     * @param reqPkt SMBSrvPacket
     * @param extra int
     * @return SMBSrvPacket
     * @exception NoPooledMemoryException The size is over the maximum
     */
    public final SMBSrvPacket allocatePacket(int reqSize, SMBSrvPacket reqPkt, int extra) throws NoPooledMemoryException {
        SMBSrvPacket pkt = allocatePacket(reqSize + extra);
        int copyLen = Math.min(HeaderCopyLength, Math.min(reqPkt.getBufferLength(), pkt.getBufferLength()));
        System.arraycopy(reqPkt.getBuffer(), 0, pkt.getBuffer(), 0, copyLen);
        pkt.setReceivedLength(reqPkt.getReceivedLength());
        return pkt;
    }
}
