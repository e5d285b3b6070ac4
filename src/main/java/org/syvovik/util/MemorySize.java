package org.syvovik.util;

/**
 * Memory Size Class
 *
 * <p>Parses and formats byte counts with K, M, G and T suffixes.
 */
public final class MemorySize {

    public static final long KILOBYTE = 1024L;
    public static final long MEGABYTE = KILOBYTE * 1024L;
    public static final long GIGABYTE = MEGABYTE * 1024L;
    public static final long TERABYTE = GIGABYTE * 1024L;

    // Allocation unit that file sizes are rounded up to
    private static final long AllocationUnit = 512L;

    private MemorySize() {
    }

    /**
     * Parse a size string, a number with an optional K, M, G or T suffix
     *
     * @param val String
     * @return long
     * @exception NumberFormatException Invalid size string
     */
    public static long getByteValue(String val) {
        if (val == null || val.trim().length() == 0)
            throw new NumberFormatException("Empty size value");

        String str = val.trim().toUpperCase();
        if (str.endsWith("B") && str.length() > 1 && Character.isLetter(str.charAt(str.length() - 2)))
            str = str.substring(0, str.length() - 1);

        long mult = 1L;
        switch (str.charAt(str.length() - 1)) {
            case 'K':
                mult = KILOBYTE;
                break;
            case 'M':
                mult = MEGABYTE;
                break;
            case 'G':
                mult = GIGABYTE;
                break;
            case 'T':
                mult = TERABYTE;
                break;
            default:
                break;
        }
        if (mult != 1L)
            str = str.substring(0, str.length() - 1).trim();
        return Long.parseLong(str) * mult;
    }

    /**
     * Return a size in the largest whole unit, for example 64K or 8M
     *
     * @param size long
     * @return String
     */
    public static String asScaledString(long size) {
        if (size >= TERABYTE && size % TERABYTE == 0)
            return (size / TERABYTE) + "T";
        if (size >= GIGABYTE && size % GIGABYTE == 0)
            return (size / GIGABYTE) + "G";
        if (size >= MEGABYTE && size % MEGABYTE == 0)
            return (size / MEGABYTE) + "M";
        if (size >= KILOBYTE && size % KILOBYTE == 0)
            return (size / KILOBYTE) + "K";
        return Long.toString(size);
    }

    /**
     * Round a file size up to the allocation unit
     *
     * @param size long
     * @return long
     */
    public static long roundupLongSize(long size) {
        return (size + AllocationUnit - 1) & ~(AllocationUnit - 1);
    }
}
