package org.syvovik.util;

import java.nio.charset.StandardCharsets;

/**
 * Data Buffer Class
 *
 * <p>Reads and writes little-endian values at a moving position in a region of a byte array. The
 * position is an absolute offset in the array; the region starts at the offset given to the
 * constructor.
 */
public class DataBuffer {

    // Buffer, start offset, current position and end of the region
    private byte[] m_data;
    private int m_offset;
    private int m_pos;
    private int m_endpos;

    // Align strings to two bytes when packing Unicode
    private boolean m_alignRequired;

    /**
     * Class constructor
     *
     * @param buf byte[]
     * @param off int
     * @param len int
     */
    public DataBuffer(byte[] buf, int off, int len) {
        m_data = buf;
        m_offset = off;
        m_pos = off;
        m_endpos = off + len;
    }

    /**
     * Class constructor for a new buffer of the given size
     *
     * @param size int
     */
    public DataBuffer(int size) {
        this(new byte[size], 0, size);
    }

    public final byte[] getBuffer() {
        return m_data;
    }

    public final int getOffset() {
        return m_offset;
    }

    public final int getPosition() {
        return m_pos;
    }

    public final void setPosition(int pos) {
        m_pos = pos;
    }

    public final int getAvailableLength() {
        return m_endpos - m_pos;
    }

    public final int getUsedLength() {
        return m_pos - m_offset;
    }

    public final void setAlignmentRequired(boolean align) {
        m_alignRequired = align;
    }

    public final void skipBytes(int cnt) {
        m_pos += cnt;
    }

    public final int getByte() {
        return m_data[m_pos++] & 0xFF;
    }

    public final int getShort() {
        int val = DataPacker.getIntelShort(m_data, m_pos);
        m_pos += 2;
        return val;
    }

    public final int getInt() {
        int val = DataPacker.getIntelInt(m_data, m_pos);
        m_pos += 4;
        return val;
    }

    public final long getLong() {
        long val = DataPacker.getIntelLong(m_data, m_pos);
        m_pos += 8;
        return val;
    }

    /**
     * Return a string of the given number of characters
     *
     * @param numChars int
     * @param unicode boolean
     * @return String
     */
    public final String getString(int numChars, boolean unicode) {
        String str;
        if (unicode) {
            str = new String(m_data, m_pos, numChars * 2, StandardCharsets.UTF_16LE);
            m_pos += numChars * 2;
        }
        else {
            str = new String(m_data, m_pos, numChars, StandardCharsets.ISO_8859_1);
            m_pos += numChars;
        }
        int nul = str.indexOf('\0');
        return nul == -1 ? str : str.substring(0, nul);
    }

    public final void putByte(int val) {
        m_data[m_pos++] = (byte) val;
    }

    public final void putShort(int val) {
        DataPacker.putIntelShort(val, m_data, m_pos);
        m_pos += 2;
    }

    public final void putInt(int val) {
        DataPacker.putIntelInt(val, m_data, m_pos);
        m_pos += 4;
    }

    public final void putLong(long val) {
        DataPacker.putIntelLong(val, m_data, m_pos);
        m_pos += 8;
    }

    public final void putIntAtPosition(int pos, int val) {
        DataPacker.putIntelInt(val, m_data, pos);
    }

    public final void putZeros(int cnt) {
        DataPacker.putZeros(m_data, m_pos, cnt);
        m_pos += cnt;
    }

    public final void appendData(byte[] data) {
        appendData(data, 0, data.length);
    }

    public final void appendData(byte[] data, int off, int len) {
        System.arraycopy(data, off, m_data, m_pos, len);
        m_pos += len;
    }

    /**
     * Pack a string
     *
     * @param str String
     * @param unicode boolean
     * @param nulTerm boolean
     */
    public final void putString(String str, boolean unicode, boolean nulTerm) {
        if (unicode && m_alignRequired && ((m_pos - m_offset) & 1) != 0)
            putByte(0);
        byte[] bytes = str.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
        appendData(bytes);
        if (nulTerm)
            putZeros(unicode ? 2 : 1);
    }

    /**
     * Align the position to a four byte boundary relative to the start of the region
     */
    public final void longwordAlign() {
        int used = getUsedLength();
        putZeros(DataPacker.longwordAlign(used) - used);
    }
}
