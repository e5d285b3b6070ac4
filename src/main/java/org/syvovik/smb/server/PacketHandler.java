package org.syvovik.smb.server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * TCP Packet Handler Class
 *
 * <p>Reads and writes SMB packets on a TCP socket. Each packet has a 4 byte session header: a zero
 * type byte and a 24 bit big-endian length.
 */
public class PacketHandler {

    // Session header packet types
    private static final int SessionMessage = 0x00;
    private static final int SessionKeepAlive = 0x85;

    private final Socket m_socket;
    private final DataInputStream m_in;
    private final OutputStream m_out;

    // Extra bytes added to packets by encryption
    private int m_encOverhead;

    /**
     * Class constructor
     *
     * @param sock Socket
     * @exception IOException Socket error
     */
    public PacketHandler(Socket sock) throws IOException {
        m_socket = sock;
        m_socket.setTcpNoDelay(true);
        m_in = new DataInputStream(sock.getInputStream());
        m_out = sock.getOutputStream();
    }

    /**
     * Return the short name of the transport, used in debug prefixes
     *
     * @return String
     */
    public final String getShortName() {
        return "T";
    }

    public final InetAddress getRemoteAddress() {
        return m_socket.getInetAddress();
    }

    public final void setEncryptionOverhead(int overhead) {
        m_encOverhead = overhead;
    }

    /**
     * Read the next packet, null when the client has closed the connection
     *
     * @param pool SMBPacketPool
     * @return SMBSrvPacket
     * @exception IOException Socket error or invalid packet
     */
    public SMBSrvPacket readPacket(SMBPacketPool pool) throws IOException {
        byte[] hdr = new byte[SMBSrvPacket.HeaderLength];
        while (true) {
            try {
                m_in.readFully(hdr);
            }
            catch (EOFException ex) {
                return null;
            }

            int len = ((hdr[1] & 0xFF) << 16) | ((hdr[2] & 0xFF) << 8) | (hdr[3] & 0xFF);
            if ((hdr[0] & 0xFF) == SessionKeepAlive) {
                m_in.skipBytes(len);
                continue;
            }
            if ((hdr[0] & 0xFF) != SessionMessage)
                throw new IOException("Invalid session packet type 0x" + Integer.toHexString(hdr[0] & 0xFF));
            if (len > pool.getMaximumOversizedPacket() + m_encOverhead + 1024)
                throw new IOException("Packet too large, length=" + len);

            // Encrypted requests are decrypted in place, which needs room for the signature
            SMBSrvPacket pkt = pool.allocatePacket(len + SMBSrvPacket.HeaderLength + m_encOverhead);
            System.arraycopy(hdr, 0, pkt.getBuffer(), 0, hdr.length);
            m_in.readFully(pkt.getBuffer(), SMBSrvPacket.HeaderLength, len);
            pkt.setReceivedLength(len + SMBSrvPacket.HeaderLength);
            return pkt;
        }
    }

    /**
     * Send a packet, the message length is written into the session header
     *
     * @param pkt SMBSrvPacket
     * @param len int
     * @exception IOException Socket error
     */
    public synchronized void writePacket(SMBSrvPacket pkt, int len) throws IOException {
        byte[] buf = pkt.getBuffer();
        buf[0] = SessionMessage;
        buf[1] = (byte) (len >> 16);
        buf[2] = (byte) (len >> 8);
        buf[3] = (byte) len;
        m_out.write(buf, 0, len + SMBSrvPacket.HeaderLength);
        m_out.flush();
    }

    /**
     * Close the socket
     */
    public void closeHandler() {
        try {
            m_socket.close();
        }
        catch (IOException ex) {
            // Already closed
        }
    }
}
