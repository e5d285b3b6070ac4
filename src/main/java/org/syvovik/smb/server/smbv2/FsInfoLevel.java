package org.syvovik.smb.server.smbv2;

import java.util.HashMap;
import java.util.Map;

/**
 * File System Info Level Enum
 *
 * <p>Defines the query/set file system info levels.
 *
 */
public enum FsInfoLevel {

    /**
     * Constants are not in code order. Lookups go through byCode, so the order only affects
     * ordinals.
     */
    Attribute    (0x05),
    Control      (0x06),
    Device       (0x04),
    FullSize     (0x07),
    ObjectId     (0x08),
    SectorSize   (0x0B),
    Size         (0x03),
    Volume       (0x01),

    /**
     * Invalid is also entered in byCode under -1. fromCode returns it for -1 and for any unknown
     * code.
     */
    Invalid      (-1);            // Invalid

    // Info level code to enum map
    private static Map<Integer, FsInfoLevel> byCode;

    // Info level code map
    static {
        byCode = new HashMap<Integer, FsInfoLevel>();

        // Codes must be distinct; with a duplicate, byCode keeps only the later constant.
        for (FsInfoLevel lev : FsInfoLevel.getAll())
            byCode.put(lev.code, lev);
    }

    // Info level code
    private final int code;

    /**
     * Return all enum values
     *
     * @return FsInfoLevel[]
     */
    public static FsInfoLevel[] getAll() {
        return values().clone();
    }

    /**
     * Constructor
     *
     * @param code int
     */
    private FsInfoLevel(int code) {
        this.code = code;
    }

    /**
     * Find the info level for the specified code
     *
     * @param code int
     * @return FsInfoLevel
     */
    public final static FsInfoLevel fromCode(int code) {

        // Check if the code is valid
        if (byCode.containsKey(code))
            return byCode.get(code);

        // Code not found in the map
        return Invalid;
    }

}
