package org.syvovik.smb.dcerpc;

import java.nio.charset.StandardCharsets;

import org.syvovik.util.DataPacker;

/**
 * DCE Buffer Class
 *
 * <p>Holds one connection-oriented DCE/RPC PDU: the 16 byte common header followed by the PDU
 * body. A buffer either wraps a PDU received from a client, where the fragment length in its
 * header gives the length of the PDU, or is a new output buffer that a reply is written into.
 *
 * <p>Values are read at a read position and written at the end of the data, using the NDR
 * little-endian transfer syntax. Multi-byte values are aligned to their size, relative to the
 * start of the PDU, as NDR requires. The stub data of a request or response starts on an eight
 * byte boundary of the PDU, so this alignment is also the NDR alignment of the stub data.
 *
 * <p>The data not yet read is what {@link #copyData(byte[], int, int)} returns, so a reply can be
 * handed to the client in several pieces.
 */
public class DCEBuffer {

    // Header field indexes, for getHeaderValue() and setHeaderValue()
    public static final int HDR_VERSIONMAJOR = 0;
    public static final int HDR_VERSIONMINOR = 1;
    public static final int HDR_PDUTYPE      = 2;
    public static final int HDR_FLAGS        = 3;
    public static final int HDR_DATAREP      = 4;
    public static final int HDR_FRAGLEN      = 5;
    public static final int HDR_AUTHLEN      = 6;
    public static final int HDR_CALLID       = 7;

    // PDU types
    public static final int PDU_REQUEST      = 0;
    public static final int PDU_RESPONSE     = 2;
    public static final int PDU_FAULT        = 3;
    public static final int PDU_BIND         = 11;
    public static final int PDU_BINDACK      = 12;
    public static final int PDU_BINDNAK      = 13;
    public static final int PDU_ALTCONTEXT   = 14;
    public static final int PDU_ALTCONTEXTRESP = 15;
    public static final int PDU_AUTH3        = 16;
    public static final int PDU_SHUTDOWN     = 17;
    public static final int PDU_CANCEL       = 18;
    public static final int PDU_ORPHANED     = 19;

    // Packet flags
    public static final int FLG_FIRSTFRAG    = 0x01;
    public static final int FLG_LASTFRAG     = 0x02;
    public static final int FLG_ONLYFRAG     = 0x03;
    public static final int FLG_OBJECTUUID   = 0x80;

    // Length of the common header
    public static final int HEADER_LENGTH    = 16;

    // Protocol version of connection-oriented PDUs
    public static final int VERSION_MAJOR    = 5;
    public static final int VERSION_MINOR    = 0;

    // Data representation: little-endian integers, ASCII characters, IEEE floating point
    public static final int DATAREP_INTEL    = 0x00000010;

    // Initial size of a new output buffer
    private static final int DefaultBufferSize = 1024;

    // Referent id of the first non-null pointer written, later ids step by four
    private static final int FirstReferentId = 0x00020000;

    // Buffer, offset of the start of the PDU, read position and end of the data
    private byte[] m_buffer;
    private int m_base;
    private int m_rdpos;
    private int m_endpos;

    // Next referent id for a non-null pointer
    private int m_referentId = FirstReferentId;

    /**
     * Class constructor, wrap a received PDU that starts at the given offset. The fragment length
     * in the PDU header gives the length of the PDU; if the header is missing or the length runs
     * past the end of the array, the data ends at the end of the array.
     *
     * @param buf byte[]
     * @param off int
     */
    public DCEBuffer(byte[] buf, int off) {
        m_buffer = buf;
        m_base = off;
        m_rdpos = off;
        m_endpos = buf.length;

        // Use the fragment length from the header when it is valid
        if (off + HEADER_LENGTH <= buf.length) {
            int fragLen = DataPacker.getIntelShort(buf, off + 8);
            if (fragLen >= HEADER_LENGTH && off + fragLen <= buf.length)
                m_endpos = off + fragLen;
        }
    }

    /**
     * Class constructor for a new, empty output buffer. The buffer grows as data is written.
     */
    public DCEBuffer() {
        m_buffer = new byte[DefaultBufferSize];
        m_base = 0;
        m_rdpos = 0;
        m_endpos = 0;
    }

    /**
     * Return a value from the common PDU header. The field indexes are: 0 major version, 1 minor
     * version, 2 PDU type, 3 packet flags, 4 data representation, 5 fragment length, 6 auth
     * length and 7 call id. Returns -1 if the buffer is too short to hold a header.
     *
     * @param field int
     * @return int
     */
    public final int getHeaderValue(int field) {

        // Check that there is a header to read from
        if (m_base + HEADER_LENGTH > m_buffer.length)
            return -1;

        switch (field) {
            case HDR_VERSIONMAJOR:
            case HDR_VERSIONMINOR:
            case HDR_PDUTYPE:
            case HDR_FLAGS:
                return m_buffer[m_base + field] & 0xFF;
            case HDR_DATAREP:
                return DataPacker.getIntelInt(m_buffer, m_base + 4);
            case HDR_FRAGLEN:
                return DataPacker.getIntelShort(m_buffer, m_base + 8);
            case HDR_AUTHLEN:
                return DataPacker.getIntelShort(m_buffer, m_base + 10);
            case HDR_CALLID:
                return DataPacker.getIntelInt(m_buffer, m_base + 12);
            default:
                throw new IllegalArgumentException("Invalid DCE/RPC header field " + field);
        }
    }

    /**
     * Set a value in the common PDU header, the field indexes are as for getHeaderValue(). Once
     * part of the PDU has been taken by copyData() the header is left unchanged, as the client
     * has already been sent the start of the PDU.
     *
     * @param field int
     * @param value int
     */
    public final void setHeaderValue(int field, int value) {

        // Do not change a PDU that has been partly returned to the client
        if (m_rdpos > m_base)
            return;

        switch (field) {
            case HDR_VERSIONMAJOR:
            case HDR_VERSIONMINOR:
            case HDR_PDUTYPE:
            case HDR_FLAGS:
                m_buffer[m_base + field] = (byte) value;
                break;
            case HDR_DATAREP:
                DataPacker.putIntelInt(value, m_buffer, m_base + 4);
                break;
            case HDR_FRAGLEN:
                DataPacker.putIntelShort(value, m_buffer, m_base + 8);
                break;
            case HDR_AUTHLEN:
                DataPacker.putIntelShort(value, m_buffer, m_base + 10);
                break;
            case HDR_CALLID:
                DataPacker.putIntelInt(value, m_buffer, m_base + 12);
                break;
            default:
                throw new IllegalArgumentException("Invalid DCE/RPC header field " + field);
        }
    }

    /**
     * Return the length of the PDU data held from the read position to the end of the data. For
     * a new reply, or a received PDU that has not been read, this is the whole PDU; once part of
     * the data has been taken by copyData() it is the part still to be returned.
     *
     * @return int
     */
    public final int getLength() {
        return m_endpos - m_rdpos;
    }

    /**
     * Return the number of bytes not yet read, 0 when all of the data has been read
     *
     * @return int
     */
    public final int getAvailableLength() {
        return m_endpos - m_rdpos;
    }

    /**
     * Return the read position, relative to the start of the PDU
     *
     * @return int
     */
    public final int getPosition() {
        return m_rdpos - m_base;
    }

    /**
     * Set the read position, relative to the start of the PDU
     *
     * @param pos int
     * @exception DCEBufferException The position is outside the data
     */
    public final void setPosition(int pos) throws DCEBufferException {
        if (pos < 0 || m_base + pos > m_endpos)
            throw new DCEBufferException("Position " + pos + " outside the PDU data");
        m_rdpos = m_base + pos;
    }

    /**
     * Copy the next bytes of the PDU data to a buffer and advance the read position
     *
     * @param dest byte[]
     * @param destOff int
     * @param len int
     * @exception DCEBufferException Fewer bytes are available than requested
     */
    public final void copyData(byte[] dest, int destOff, int len) throws DCEBufferException {
        checkRead(len);
        System.arraycopy(m_buffer, m_rdpos, dest, destOff, len);
        m_rdpos += len;
    }

    /**
     * Skip bytes of the PDU data
     *
     * @param cnt int
     * @exception DCEBufferException Fewer bytes are available than requested
     */
    public final void skipBytes(int cnt) throws DCEBufferException {
        checkRead(cnt);
        m_rdpos += cnt;
    }

    /**
     * Align the read position to a multiple of the given size, relative to the start of the PDU
     *
     * @param size int, 2, 4 or 8
     * @exception DCEBufferException The aligned position is past the end of the data
     */
    public final void alignRead(int size) throws DCEBufferException {
        int pad = padding(m_rdpos - m_base, size);
        if (pad > 0)
            skipBytes(pad);
    }

    /**
     * Read an unsigned byte
     *
     * @return int
     * @exception DCEBufferException No data left
     */
    public final int getByte() throws DCEBufferException {
        checkRead(1);
        return m_buffer[m_rdpos++] & 0xFF;
    }

    /**
     * Read an unsigned 16 bit value, aligned to two bytes
     *
     * @return int
     * @exception DCEBufferException Not enough data left
     */
    public final int getShort() throws DCEBufferException {
        alignRead(2);
        checkRead(2);
        int val = DataPacker.getIntelShort(m_buffer, m_rdpos);
        m_rdpos += 2;
        return val;
    }

    /**
     * Read a 32 bit value, aligned to four bytes
     *
     * @return int
     * @exception DCEBufferException Not enough data left
     */
    public final int getInt() throws DCEBufferException {
        alignRead(4);
        checkRead(4);
        int val = DataPacker.getIntelInt(m_buffer, m_rdpos);
        m_rdpos += 4;
        return val;
    }

    /**
     * Read a UUID, aligned to four bytes
     *
     * @return UUID
     * @exception DCEBufferException Not enough data left
     */
    public final UUID getUUID() throws DCEBufferException {
        alignRead(4);
        checkRead(16);
        UUID uuid = new UUID(m_buffer, m_rdpos);
        m_rdpos += 16;
        return uuid;
    }

    /**
     * Read a unique or full pointer, the referent id
     *
     * @return boolean, true if the pointer is not null
     * @exception DCEBufferException Not enough data left
     */
    public final boolean getPointer() throws DCEBufferException {
        return getInt() != 0;
    }

    /**
     * Read a conformant varying string of 16 bit characters: maximum count, offset and actual
     * count, then the characters. The string ends at the first null character.
     *
     * @return String
     * @exception DCEBufferException Invalid counts, or not enough data left
     */
    public final String getString() throws DCEBufferException {

        // Read the counts
        int maxCnt = getInt();
        int offset = getInt();
        int actCnt = getInt();

        if (maxCnt < 0 || offset < 0 || actCnt < 0 || (long) offset + actCnt > maxCnt)
            throw new DCEBufferException("Invalid string counts max=" + maxCnt + ", offset=" + offset + ", actual=" + actCnt);
        if (actCnt > getAvailableLength() / 2)
            throw new DCEBufferException("String of " + actCnt + " characters past end of data");

        // Read the characters, up to any null terminator
        String str = new String(m_buffer, m_rdpos, actCnt * 2, StandardCharsets.UTF_16LE);
        m_rdpos += actCnt * 2;

        int nul = str.indexOf('\0');
        return nul == -1 ? str : str.substring(0, nul);
    }

    /**
     * Write the common PDU header at the start of an empty output buffer, with a zero fragment
     * and auth length. The fragment length is set once the PDU is complete.
     *
     * @param pduType int
     * @param flags int
     * @param callId int
     */
    public final void putHeader(int pduType, int flags, int callId) {
        m_endpos = m_base;
        putByte(VERSION_MAJOR);
        putByte(VERSION_MINOR);
        putByte(pduType);
        putByte(flags);
        putInt(DATAREP_INTEL);
        putShort(0);        // fragment length
        putShort(0);        // auth length
        putInt(callId);
    }

    /**
     * Pad the data with zero bytes to a multiple of the given size, relative to the start of the
     * PDU
     *
     * @param size int, 2, 4 or 8
     */
    public final void alignWrite(int size) {
        putZeros(padding(m_endpos - m_base, size));
    }

    /**
     * Write a byte
     *
     * @param val int
     */
    public final void putByte(int val) {
        growBuffer(1);
        m_buffer[m_endpos++] = (byte) val;
    }

    /**
     * Write a 16 bit value, aligned to two bytes
     *
     * @param val int
     */
    public final void putShort(int val) {
        alignWrite(2);
        growBuffer(2);
        DataPacker.putIntelShort(val, m_buffer, m_endpos);
        m_endpos += 2;
    }

    /**
     * Write a 32 bit value, aligned to four bytes
     *
     * @param val int
     */
    public final void putInt(int val) {
        alignWrite(4);
        growBuffer(4);
        DataPacker.putIntelInt(val, m_buffer, m_endpos);
        m_endpos += 4;
    }

    /**
     * Overwrite a 32 bit value already written, at a position relative to the start of the PDU
     *
     * @param pos int
     * @param val int
     */
    public final void putIntAt(int pos, int val) {
        if (pos < 0 || m_base + pos + 4 > m_endpos)
            throw new IllegalArgumentException("Position " + pos + " outside the PDU data");
        DataPacker.putIntelInt(val, m_buffer, m_base + pos);
    }

    /**
     * Write a UUID, aligned to four bytes
     *
     * @param uuid UUID
     */
    public final void putUUID(UUID uuid) {
        alignWrite(4);
        putBytes(uuid.getBytes(), 0, 16);
    }

    /**
     * Write bytes
     *
     * @param data byte[]
     * @param off int
     * @param len int
     */
    public final void putBytes(byte[] data, int off, int len) {
        growBuffer(len);
        System.arraycopy(data, off, m_buffer, m_endpos, len);
        m_endpos += len;
    }

    /**
     * Write zero bytes
     *
     * @param cnt int
     */
    public final void putZeros(int cnt) {
        growBuffer(cnt);
        DataPacker.putZeros(m_buffer, m_endpos, cnt);
        m_endpos += cnt;
    }

    /**
     * Write a unique pointer: a new referent id, or zero for a null pointer. The data the pointer
     * refers to is written later, in NDR order.
     *
     * @param notNull boolean
     */
    public final void putPointer(boolean notNull) {
        if (notNull) {
            putInt(m_referentId);
            m_referentId += 4;
        }
        else
            putInt(0);
    }

    /**
     * Write a conformant varying string of 16 bit characters, with a null terminator that is
     * counted in the maximum and actual counts
     *
     * @param str String
     */
    public final void putString(String str) {
        byte[] chars = str.getBytes(StandardCharsets.UTF_16LE);
        int cnt = chars.length / 2 + 1;

        putInt(cnt);        // maximum count
        putInt(0);          // offset
        putInt(cnt);        // actual count
        putBytes(chars, 0, chars.length);
        putZeros(2);        // null terminator
    }

    /**
     * Return the PDU details as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[DCE type=");
        str.append(getHeaderValue(HDR_PDUTYPE));
        str.append(",flags=0x").append(Integer.toHexString(getHeaderValue(HDR_FLAGS)));
        str.append(",fragLen=").append(getHeaderValue(HDR_FRAGLEN));
        str.append(",callId=").append(getHeaderValue(HDR_CALLID));
        str.append(",pos=").append(getPosition());
        str.append(",avail=").append(getAvailableLength());
        str.append("]");
        return str.toString();
    }

    /**
     * Check that bytes can be read at the read position
     *
     * @param len int
     * @exception DCEBufferException Fewer bytes are available than requested
     */
    private void checkRead(int len) throws DCEBufferException {
        if (len < 0 || len > m_endpos - m_rdpos)
            throw new DCEBufferException("Read of " + len + " bytes at " + getPosition() + ", available " + getAvailableLength());
    }

    /**
     * Make room for more bytes at the end of the data of an output buffer
     *
     * @param len int
     */
    private void growBuffer(int len) {
        int need = m_endpos + len;
        if (need <= m_buffer.length)
            return;

        byte[] newBuf = new byte[Math.max(need, m_buffer.length * 2)];
        System.arraycopy(m_buffer, 0, newBuf, 0, m_buffer.length);
        m_buffer = newBuf;
    }

    /**
     * Return the padding that aligns an offset to a multiple of the given size
     *
     * @param off int
     * @param size int
     * @return int
     */
    private static int padding(int off, int size) {
        int rem = off % size;
        return rem == 0 ? 0 : size - rem;
    }
}
