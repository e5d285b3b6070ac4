package org.syvovik.smb.dcerpc;

import org.syvovik.util.DataPacker;

/**
 * UUID Class
 *
 * <p>A 16 byte DCE/RPC UUID, held in its wire (little-endian) byte order.
 */
public class UUID {

    // UUID bytes, in wire order
    private final byte[] m_uuid = new byte[16];

    /**
     * Class constructor for an empty UUID
     */
    protected UUID() {
    }

    /**
     * Class constructor
     *
     * @param buf byte[]
     * @param off int
     */
    public UUID(byte[] buf, int off) {
        System.arraycopy(buf, off, m_uuid, 0, 16);
    }

    /**
     * Class constructor from the text form, xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
     *
     * @param str String
     */
    public UUID(String str) {
        String hex = str.replace("-", "");
        if (hex.length() != 32)
            throw new IllegalArgumentException("Invalid UUID " + str);
        byte[] raw = new byte[16];
        for (int i = 0; i < 16; i++)
            raw[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

        // The first three fields are little-endian on the wire
        int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
        for (int i = 0; i < 16; i++)
            m_uuid[i] = raw[order[i]];
    }

    /**
     * Set the UUID from two longs, the low long first in the buffer
     *
     * @param low long
     * @param high long
     */
    protected final void setUsingLongs(long low, long high) {
        DataPacker.putIntelLong(low, m_uuid, 0);
        DataPacker.putIntelLong(high, m_uuid, 8);
    }

    protected final long getLowLong() {
        return DataPacker.getIntelLong(m_uuid, 0);
    }

    /**
     * Check if the UUID holds a value, an all ones UUID does not
     *
     * @return boolean
     */
    public final boolean isValid() {
        for (byte b : m_uuid)
            if (b != (byte) 0xFF)
                return true;
        return false;
    }

    /**
     * Return a copy of the UUID bytes, in wire order
     *
     * @return byte[]
     */
    public final byte[] getBytes() {
        return m_uuid.clone();
    }

    @Override
    public String toString() {
        int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
        StringBuilder str = new StringBuilder(36);
        for (int idx : order) {
            if (idx == -1)
                str.append('-');
            else
                str.append(String.format("%02x", m_uuid[idx] & 0xFF));
        }
        return str.toString();
    }
}
