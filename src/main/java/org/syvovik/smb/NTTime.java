package org.syvovik.smb;

/**
 * NT Time Class
 *
 * <p>Converts between Java times (milliseconds since 1970) and NT times (100 nanosecond units since
 * 1601). Zero stays zero.
 */
public final class NTTime {

    // Milliseconds between 1601 and 1970
    public static final long TIME_CONVERSION = 11644473600000L;

    private NTTime() {
    }

    public static long toNTTime(long javaTime) {
        if (javaTime == 0L)
            return 0L;
        return (javaTime + TIME_CONVERSION) * 10000L;
    }

    public static long toJavaDate(long ntTime) {
        if (ntTime == 0L)
            return 0L;
        return ntTime / 10000L - TIME_CONVERSION;
    }
}
