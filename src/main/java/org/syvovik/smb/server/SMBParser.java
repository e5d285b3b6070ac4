package org.syvovik.smb.server;

import java.nio.charset.StandardCharsets;

import org.syvovik.server.auth.AuthenticatorException;
import org.syvovik.smb.server.postprocess.PostProcessor;
import org.syvovik.util.DataPacker;

/**
 * SMB Parser Base Class
 *
 * <p>Reads and writes an SMB message in a packet buffer. The message starts at the request offset,
 * after the 4 byte session header; read and write positions are relative to the request offset.
 */
public abstract class SMBParser {

    // Packet buffer
    protected byte[] m_smbbuf;

    // Offset of the SMB message in the buffer
    protected int m_reqOffset;

    // Current position, relative to the request offset
    protected int m_pos;

    // End of the buffer space, absolute
    protected int m_endpos;

    // Received length, including the session header
    private int m_rxLen;

    // Processing to run after the response has been sent
    private PostProcessor m_postProcessor;

    /**
     * Class constructor
     *
     * @param buf byte[]
     * @param offset int
     */
    protected SMBParser(byte[] buf, int offset) {
        m_smbbuf = buf;
        m_reqOffset = offset;
        m_endpos = buf.length;
    }

    /**
     * Return the SMB version the parser handles
     *
     * @return SMBSrvPacket.Version
     */
    public abstract SMBSrvPacket.Version isType();

    /**
     * Return the protocol name
     *
     * @return String
     */
    public abstract String getName();

    /**
     * Parse a negotiate request
     *
     * @param sess SMBSrvSession
     * @return NegotiateContext
     * @exception SMBSrvException Invalid request
     */
    public abstract NegotiateContext parseNegotiateRequest(SMBSrvSession sess) throws SMBSrvException;

    /**
     * Pack the negotiate response
     *
     * @param server SMBServer
     * @param sess SMBSrvSession
     * @param pkt SMBSrvPacket
     * @param dialect int
     * @param negCtx NegotiateContext
     * @exception AuthenticatorException Authenticator error
     * @exception SMBSrvException SMB error
     */
    public abstract void packNegotiateResponse(SMBServer server, SMBSrvSession sess, SMBSrvPacket pkt, int dialect, NegotiateContext negCtx)
            throws AuthenticatorException, SMBSrvException;

    /**
     * Return the session state that follows the negotiate of a dialect
     *
     * @param dialect int
     * @return SessionState
     */
    public abstract SessionState nextStateForDialect(int dialect);

    /**
     * Return the length of the message packed so far, without the session header
     *
     * @return int
     */
    public abstract int getLength();

    /**
     * Build an error response in the packet
     *
     * @param errClass int
     * @param errCode int
     * @param proto ProtocolHandler
     */
    public abstract void buildErrorResponse(int errClass, int errCode, ProtocolHandler proto);

    public final byte[] getBuffer() {
        return m_smbbuf;
    }

    public final int getOffset() {
        return m_reqOffset;
    }

    public final void setOffset(int off) {
        m_reqOffset = off;
    }

    public final int getPosition() {
        return m_pos;
    }

    public final void setPosition(int pos) {
        m_pos = pos;
    }

    /**
     * Return the received length, including the session header
     *
     * @return int
     */
    public final int getReceivedLength() {
        return m_rxLen;
    }

    public final void setReceivedLength(int len) {
        m_rxLen = len;
    }

    public final int unpackByte() {
        return m_smbbuf[m_reqOffset + m_pos++] & 0xFF;
    }

    public final int unpackWord() {
        int val = DataPacker.getIntelShort(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 2;
        return val;
    }

    public final int unpackInt() {
        int val = DataPacker.getIntelInt(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 4;
        return val;
    }

    public final long unpackLong() {
        long val = DataPacker.getIntelLong(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 8;
        return val;
    }

    public final byte[] unpackBytes(int len) {
        byte[] bytes = new byte[len];
        System.arraycopy(m_smbbuf, m_reqOffset + m_pos, bytes, 0, len);
        m_pos += len;
        return bytes;
    }

    public final void skipByte() {
        m_pos++;
    }

    public final void skipWord() {
        m_pos += 2;
    }

    public final void skipInt() {
        m_pos += 4;
    }

    public final void skipBytes(int cnt) {
        m_pos += cnt;
    }

    /**
     * Return a string at an offset relative to the message start, the position does not move
     *
     * @param off int
     * @param numChars int
     * @param unicode boolean
     * @return String
     */
    public final String unpackStringAt(int off, int numChars, boolean unicode) {
        int start = m_reqOffset + off;
        int len = unicode ? numChars * 2 : numChars;
        if (numChars <= 0 || start < 0 || start + len > m_smbbuf.length)
            return "";
        String str = new String(m_smbbuf, start, len, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
        int nul = str.indexOf('\0');
        return nul == -1 ? str : str.substring(0, nul);
    }

    /**
     * Return a string of a number of characters at the position, and move past it
     *
     * @param numChars int
     * @param unicode boolean
     * @return String
     */
    public final String unpackStringWithLength(int numChars, boolean unicode) {
        String str = unpackStringAt(m_pos, numChars, unicode);
        m_pos += unicode ? numChars * 2 : numChars;
        return str;
    }

    public final void packByte(int val) {
        m_smbbuf[m_reqOffset + m_pos++] = (byte) val;
    }

    public final void packWord(int val) {
        DataPacker.putIntelShort(val, m_smbbuf, m_reqOffset + m_pos);
        m_pos += 2;
    }

    public final void packInt(int val) {
        DataPacker.putIntelInt(val, m_smbbuf, m_reqOffset + m_pos);
        m_pos += 4;
    }

    /**
     * Pack the low 32 bits of a long
     *
     * @param val long
     */
    public final void packInt(long val) {
        packInt((int) val);
    }

    public final void packLong(long val) {
        DataPacker.putIntelLong(val, m_smbbuf, m_reqOffset + m_pos);
        m_pos += 8;
    }

    public final void packBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, m_smbbuf, m_reqOffset + m_pos, bytes.length);
        m_pos += bytes.length;
    }

    public final void packZeroes(int cnt) {
        DataPacker.putZeros(m_smbbuf, m_reqOffset + m_pos, cnt);
        m_pos += cnt;
    }

    /**
     * Pack a string at the position
     *
     * @param str String
     * @param unicode boolean
     * @param nulTerm boolean
     */
    public final void packString(String str, boolean unicode, boolean nulTerm) {
        packBytes(str.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1));
        if (nulTerm)
            packZeroes(unicode ? 2 : 1);
    }

    /**
     * Pack a 32 bit value at a position relative to the message start, the position does not move
     *
     * @param pos int
     * @param val int
     */
    public final void packIntAt(int pos, int val) {
        DataPacker.putIntelInt(val, m_smbbuf, m_reqOffset + pos);
    }

    public final boolean hasPostProcessor() {
        return m_postProcessor != null;
    }

    public final PostProcessor getPostProcessor() {
        return m_postProcessor;
    }

    public final void setPostProcessor(PostProcessor postProc) {
        m_postProcessor = postProc;
    }
}
