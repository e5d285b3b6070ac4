package org.syvovik.smb.server.smbv2.licence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * GMT timestamp formatting helper
 */
public final class GmtTimestamp {

    // Formatter for GMT timestamps
    private static SimpleDateFormat formatter  = new SimpleDateFormat("'@GMT-'yyyy.MM.dd-HH.mm.ss");

    // Snapshot tokens are in GMT
    static {
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Format a timestamp in GMT format
     *
     * @param timestamp long
     * @return String
     */
    public static final synchronized String formatTimestamp(long timestamp) {

        // Create a date from the timestamp
        Date dt = new Date( timestamp);
        // The quoted prefix is literal, so every result starts with @GMT- followed by
        // dot-separated date and time fields.
        return formatter.format( dt);
    }
}
