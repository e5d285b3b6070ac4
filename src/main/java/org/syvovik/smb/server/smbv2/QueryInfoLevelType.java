package org.syvovik.smb.server.smbv2;

/**
 * Query Information Level Type Class
 *
 * <p>Defines the query file/filesystem info levels.
 */
public enum QueryInfoLevelType {

    /**
     * These are wire codes. The switch maps index by ordinal instead, so reordering changes the
     * ordinals but not fromCode.
     */
    File         (0x01),
    Filesystem   (0x02),
    Security     (0x03),
    Quota        (0x04),

    Invalid      (-1);

    // Info level type code
    private final int code;

    /**
     * Return all enum values
     *
     * @return QueryInfoLevelType[]
     */
    public static QueryInfoLevelType[] getAll() {
        return values().clone();
    }

    /**
     * Constructor
     *
     * @param code int
     */
    private QueryInfoLevelType(int code) {
        this.code = code;
    }

    /**
     * Find the info level for the specified code
     *
     * @param code int
     * @return QueryInfoLevelType
     */
    public final static QueryInfoLevelType fromCode(int code) {

        // Check the code
        QueryInfoLevelType typ = Invalid;

        // Any code outside 1 to 4, including -1, falls through to the Invalid default.
        switch (code) {

            // Query file information
            case 0x01:
                typ = File;
                break;

            // Query filesystem information
            case 0x02:
                typ = Filesystem;
                break;

            // Query security information
            case 0x03:
                typ = Security;
                break;

            // Query quota information
            case 0x04:
                typ = Quota;
                break;
        }

        // Return the info level type
        return typ;
    }
}
