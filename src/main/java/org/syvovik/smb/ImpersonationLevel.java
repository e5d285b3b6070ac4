/*
 * Maps the four impersonation levels to their integer codes 0 to 3; fromInt returns INVALID (-1)
 * for any code that matches no level.
 */
package org.syvovik.smb;

/**
 * Impersonation Levels
 */
public enum ImpersonationLevel {
    ANONYMOUS(0),
    IDENTIFY(1),
    IMPERSONATE(2),
    DELEGATE(3),
    INVALID(-1);

    private final int level;

    ImpersonationLevel(int lev) {
        level = lev;
    }

    public final int intValue() {
        return level;
    }

    public static ImpersonationLevel fromInt(int lev) {
        for (ImpersonationLevel typ : values())
            if (typ.level == lev)
                return typ;
        return INVALID;
    }
}
