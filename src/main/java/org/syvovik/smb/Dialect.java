package org.syvovik.smb;

/**
 * SMB Dialect Class
 *
 * <p>Internal dialect ids: 0 to 7 are the SMB1 dialects, 8 to 10 SMB 2.0.2, 2.1 and the SMB2
 * wildcard (2.???), 11 to 13 SMB 3.0, 3.0.2 and 3.1.1.
 */
public final class Dialect {

    // Dialect ids
    public static final int Core        = 0;
    public static final int CorePlus    = 1;
    public static final int DOSLanMan1  = 2;
    public static final int LanMan1     = 3;
    public static final int DOSLanMan2  = 4;
    public static final int LanMan2     = 5;
    public static final int LanMan2_1   = 6;
    public static final int NT          = 7;
    public static final int SMB2_202    = 8;
    public static final int SMB2_210    = 9;
    public static final int SMB2_Any    = 10;
    public static final int SMB3_300    = 11;
    public static final int SMB3_302    = 12;
    public static final int SMB3_311    = 13;

    // Number of dialect ids
    public static final int Max         = 14;

    // SMB1 negotiate dialect strings, by id
    private static final String[] dialectStrings = { "PC NETWORK PROGRAM 1.0", "MICROSOFT NETWORKS 1.03",
            "MICROSOFT NETWORKS 3.0", "LANMAN1.0", "DOS LM1.2X002", "LM1.2X002", "LANMAN2.1", "NT LM 0.12",
            "SMB 2.002", null, "SMB 2.???", null, null, null };

    // Dialect names, by id
    private static final String[] dialectNames = { "Core", "CorePlus", "DOS LANMAN 1.0", "LANMAN1.0",
            "DOS LANMAN 2.1", "LM1.2X002", "LANMAN2.1", "NT LM 0.12", "SMB 2.0.2", "SMB 2.1", "SMB 2.???",
            "SMB 3.0", "SMB 3.0.2", "SMB 3.1.1" };

    // SMB2 wire dialect values, by id from 8
    private static final int[] smb2Dialects = { 0x0202, 0x0210, 0x02FF, 0x0300, 0x0302, 0x0311 };

    private Dialect() {
    }

    /**
     * Return the dialect name
     *
     * @param id int
     * @return String
     */
    public static String DialectTypeString(int id) {
        if (id < 0 || id >= Max)
            return "Unknown";
        return dialectNames[id];
    }

    /**
     * Map an SMB1 negotiate dialect string to a dialect id, -1 if unknown
     *
     * @param dialect String
     * @return int
     */
    public static int DialectStringToId(String dialect) {
        for (int i = 0; i < dialectStrings.length; i++)
            if (dialect.equals(dialectStrings[i]))
                return i;
        return -1;
    }

    /**
     * Return the major SMB version of a dialect
     *
     * @param id int
     * @return int
     */
    public static int getMajorSMBVersion(int id) {
        if (id >= SMB3_300)
            return 3;
        if (id >= SMB2_202)
            return 2;
        return 1;
    }

    /**
     * Check if a dialect is an SMB2 or SMB3 dialect
     *
     * @param id int
     * @return boolean
     */
    public static boolean isSMB2(int id) {
        return id >= SMB2_202 && id < Max;
    }

    /**
     * Map an SMB2 wire dialect to a dialect id, -1 if unknown
     *
     * @param wireDialect int
     * @return int
     */
    public static int SMB2DialectToId(int wireDialect) {
        for (int i = 0; i < smb2Dialects.length; i++)
            if (smb2Dialects[i] == wireDialect)
                return SMB2_202 + i;
        return -1;
    }

    /**
     * Map a dialect id to the SMB2 wire dialect, -1 if it is not an SMB2 dialect
     *
     * @param id int
     * @return int
     */
    public static int SMB2IdToDialect(int id) {
        if (isSMB2(id) == false)
            return -1;
        return smb2Dialects[id - SMB2_202];
    }
}
