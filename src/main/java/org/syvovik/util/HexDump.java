package org.syvovik.util;

/**
 * Hex Dump Class
 *
 * <p>Formats binary data as hex for debug output.
 */
public final class HexDump {

    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    private HexDump() {
    }

    /**
     * Return the whole buffer as a hex string
     *
     * @param buf byte[]
     * @return String
     */
    public static String hexString(byte[] buf) {
        if (buf == null)
            return "";
        return hexString(buf, 0, buf.length, "");
    }

    /**
     * Return the start of the buffer as a hex string
     *
     * @param buf byte[]
     * @param len int
     * @param sep String
     * @return String
     */
    public static String hexString(byte[] buf, int len, String sep) {
        return hexString(buf, 0, len, sep);
    }

    /**
     * Return part of a buffer as a hex string, the bytes separated by the given string
     *
     * @param buf byte[]
     * @param off int
     * @param len int
     * @param sep String
     * @return String
     */
    public static String hexString(byte[] buf, int off, int len, String sep) {
        StringBuilder str = new StringBuilder(len * (2 + sep.length()));
        int end = Math.min(buf.length, off + len);
        for (int i = off; i < end; i++) {
            if (i > off)
                str.append(sep);
            str.append(hexChars[(buf[i] >> 4) & 0x0F]);
            str.append(hexChars[buf[i] & 0x0F]);
        }
        return str.toString();
    }

    /**
     * Dump a buffer to the console, sixteen bytes a line
     *
     * @param buf byte[]
     * @param len int
     * @param offset int
     */
    public static void Dump(byte[] buf, int len, int offset) {
        int end = Math.min(buf.length, offset + len);
        for (int pos = offset; pos < end; pos += 16) {
            StringBuilder line = new StringBuilder();
            line.append(String.format("%04X: ", pos - offset));
            line.append(hexString(buf, pos, Math.min(16, end - pos), " "));
            System.out.println(line);
        }
    }
}
