package org.syvovik.smb.server.smbv2;

/**
 * Find Information Switch Maps Class
 *
 * <p>Contains the switch map for the directory search info levels.</p>
 *
 */
final class FindInfoSwitchMaps {
    /**
     * Only the four directory search levels get an entry. All other levels stay zero and hit no
     * case.
     */
    static final int[] infoLevelCases = new int[InfoLevel.getAll().length];

    // Map the enum ordinals to the switch case indexes, skipping any missing enum values
    static {
        // Guarded per constant, so a missing level drops only its own entry.
        try {
            infoLevelCases[InfoLevel.IdBothDirectory.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            infoLevelCases[InfoLevel.BothDirectory.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            infoLevelCases[InfoLevel.Names.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            infoLevelCases[InfoLevel.FullDirectory.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
