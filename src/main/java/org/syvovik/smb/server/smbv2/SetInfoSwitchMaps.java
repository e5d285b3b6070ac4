package org.syvovik.smb.server.smbv2;

/**
 * Set Information Switch Maps Class
 *
 * <p>Contains the switch maps for the set information levels and the query information level types.
 *
 */
final class SetInfoSwitchMaps {
    /**
     * Assigned in the static block below, after the InfoLevel entries are filled.
     */
    static final int[] queryInfoLevelTypeCases;
    /**
     * Indexed by InfoLevel ordinal. An entry left at zero means that level has no case. The array
     * is sized from getAll(), so it always matches the enum's length.
     */
    static final int[] infoLevelCases = new int[InfoLevel.getAll().length];

    // Map the enum ordinals to the switch case indexes, skipping any missing enum values
    static {
        // Each entry has its own try, so a missing constant drops only its own case and the rest
        // still fill.
        try {
            infoLevelCases[InfoLevel.EndOfFile.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            infoLevelCases[InfoLevel.Allocation.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            infoLevelCases[InfoLevel.Disposition.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            infoLevelCases[InfoLevel.Basic.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            infoLevelCases[InfoLevel.Rename.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Quota maps to 3 and Security to 4, the reverse of their wire codes; these are case
        // indexes, not codes.
        queryInfoLevelTypeCases = new int[QueryInfoLevelType.getAll().length];
        try {
            queryInfoLevelTypeCases[QueryInfoLevelType.File.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            queryInfoLevelTypeCases[QueryInfoLevelType.Filesystem.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            queryInfoLevelTypeCases[QueryInfoLevelType.Quota.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            queryInfoLevelTypeCases[QueryInfoLevelType.Security.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
