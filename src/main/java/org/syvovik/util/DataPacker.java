package org.syvovik.util;

/**
 * Data Packer Class
 *
 * <p>Static helpers to pack and unpack little-endian (Intel byte order) values in a byte buffer.
 */
public final class DataPacker {

    private DataPacker() {
    }

    /**
     * Unpack a 16 bit value
     *
     * @param buf byte[]
     * @param pos int
     * @return int
     */
    public static int getIntelShort(byte[] buf, int pos) {
        return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
    }

    /**
     * Unpack a 32 bit value
     *
     * @param buf byte[]
     * @param pos int
     * @return int
     */
    public static int getIntelInt(byte[] buf, int pos) {
        return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8) | ((buf[pos + 2] & 0xFF) << 16) | ((buf[pos + 3] & 0xFF) << 24);
    }

    /**
     * Unpack a 64 bit value
     *
     * @param buf byte[]
     * @param pos int
     * @return long
     */
    public static long getIntelLong(byte[] buf, int pos) {
        return (getIntelInt(buf, pos) & 0xFFFFFFFFL) | ((long) getIntelInt(buf, pos + 4) << 32);
    }

    /**
     * Pack a 16 bit value
     *
     * @param val int
     * @param buf byte[]
     * @param pos int
     */
    public static void putIntelShort(int val, byte[] buf, int pos) {
        buf[pos] = (byte) val;
        buf[pos + 1] = (byte) (val >> 8);
    }

    /**
     * Pack a 32 bit value
     *
     * @param val int
     * @param buf byte[]
     * @param pos int
     */
    public static void putIntelInt(int val, byte[] buf, int pos) {
        buf[pos] = (byte) val;
        buf[pos + 1] = (byte) (val >> 8);
        buf[pos + 2] = (byte) (val >> 16);
        buf[pos + 3] = (byte) (val >> 24);
    }

    /**
     * Pack a 64 bit value
     *
     * @param val long
     * @param buf byte[]
     * @param pos int
     */
    public static void putIntelLong(long val, byte[] buf, int pos) {
        putIntelInt((int) val, buf, pos);
        putIntelInt((int) (val >> 32), buf, pos + 4);
    }

    /**
     * Zero a range of the buffer
     *
     * @param buf byte[]
     * @param pos int
     * @param len int
     */
    public static void putZeros(byte[] buf, int pos, int len) {
        for (int i = 0; i < len; i++)
            buf[pos + i] = 0;
    }

    /**
     * Round a length up to a multiple of four
     *
     * @param len int
     * @return int
     */
    public static int longwordAlign(int len) {
        return (len + 3) & 0xFFFFFFFC;
    }
}
