package org.syvovik.smb;

/**
 * Oplock Types, with their SMB2 oplock level values
 */
public enum OpLockType {
    LEVEL_NONE(0),
    LEVEL_II(1),
    LEVEL_EXCLUSIVE(8),
    LEVEL_BATCH(9);

    private final int level;

    OpLockType(int lev) {
        level = lev;
    }

    public final int intValue() {
        return level;
    }

    /**
     * Return the oplock type for an SMB2 oplock level, LEVEL_NONE for other values
     *
     * @param lev int
     * @return OpLockType
     */
    public static OpLockType fromInt(int lev) {
        for (OpLockType typ : values())
            if (typ.level == lev)
                return typ;
        return LEVEL_NONE;
    }
}
