package org.syvovik.smb.server.smbv2;

import java.util.HashMap;
import java.util.Map;

/**
 * File Info Level Enum
 *
 * <p>Defines the query/set file info levels.
 */
public enum InfoLevel {

    /**
     * Constants are alphabetical, not in code order. Codes must stay distinct, since byCode keeps
     * only the last constant for each code.
     */
    Access          (0x08),
    Alignment       (0x11),
    All             (0x12),
    Allocation      (0x13),
    AlternateName   (0x15),
    AttributeTag    (0x23),
    Basic           (0x04),
    BothDirectory   (0x03),
    Compression     (0x1c),
    Directory       (0x01),
    Disposition     (0x0d),
    EA              (0x07),
    EndOfFile       (0x14),
    FullDirectory   (0x02),
    FullEA          (0x0f),
    HardLink        (0x2e),
    IdBothDirectory (0x25),
    IdFullDirectory (0x26),
    IdGlobalTxDirectory (0x32),
    Internal        (0x06),
    Link            (0x0b),
    MailslotQuery   (0x1a),
    MailslotSet     (0x1b),
    Mode            (0x10),
    MoveCluster     (0x1f),
    Name            (0x09),
    Names           (0x0c),
    NetworkOpen     (0x22),
    NormalizedName  (0x30),
    ObjectId        (0x1d),
    Pipe            (0x17),
    PipeLocal       (0x18),
    PipeRemote      (0x19),
    Position        (0x0e),
    Quota           (0x20),
    Rename          (0x0a),
    ReparsePoint    (0x21),
    SfioReserve     (0x2c),
    SfioVolume      (0x2d),
    ShortName       (0x28),
    Standard        (0x05),
    StandardLink    (0x36),
    Stream          (0x16),
    Tracking        (0x24),
    ValidDataLength (0x27),

    /**
     * Invalid is entered under -1 and is also the result for any unknown code.
     */
    Invalid         (-1);       // Invalid info level

    // Info level code
    private final int code;

    // Info level code to enum map
    private static Map<Integer, InfoLevel> byCode;

    /**
     * Return all enum values
     *
     * @return InfoLevel[]
     */
    public static InfoLevel[] getAll() {
        // A copy is returned, so changing it does not affect the enum or lookups.
        return values().clone();
    }

    // Info level code map
    static {
        byCode = new HashMap<Integer, InfoLevel>();

        // Every constant, including Invalid, is entered. This runs after all constants exist.
        for (InfoLevel lev : InfoLevel.getAll())
            byCode.put(lev.code, lev);
    }

    /**
     * Constructor
     *
     * @param code int
     */
    private InfoLevel(int code) {
        this.code = code;
    }

    /**
     * Return the info level code offset by 1000
     *
     * @return int
     */
    public final int getWireCode() {
        // Adds 1000 to the code, e.g. Basic 0x04 gives 1004 and EndOfFile 0x14 gives 1020.
        return code + 1000;
    }

    /**
     * Find the info level for the specified code
     *
     * @param code int
     * @return InfoLevel
     */
    public final static InfoLevel fromCode(int code) {

        // Check if the code is valid
        if (byCode.containsKey(code))
            return byCode.get(code);

        // Code not found in the map
        return Invalid;
    }
}
