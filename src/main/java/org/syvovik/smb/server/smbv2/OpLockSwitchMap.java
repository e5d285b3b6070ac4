package org.syvovik.smb.server.smbv2;

import org.syvovik.smb.OpLockType;

/**
 * Oplock Switch Map Class
 *
 * <p>Contains the switch map for the oplock types.</p>
 *
 */
final class OpLockSwitchMap {
    /**
     * Indexed by OpLockType ordinal; zero means no case. Sized from values(), so every constant
     * has a slot.
     */
    static final int[] opLockTypeCases = new int[OpLockType.values().length];

    // Map the enum ordinals to the switch case indexes, skipping any missing enum values
    static {
        // Each assignment is guarded on its own, so a missing constant skips only its case.
        try {
            opLockTypeCases[OpLockType.LEVEL_II.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            opLockTypeCases[OpLockType.LEVEL_BATCH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            opLockTypeCases[OpLockType.LEVEL_EXCLUSIVE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
