/*
 * Names every combination of the read (1), write (2) and delete (4) share bits.
 */
package org.syvovik.smb;

/**
 * File Sharing Modes, the SMB2 share access bits
 */
public enum SharingMode {
    NOSHARING(0),
    READ(1),
    WRITE(2),
    READ_WRITE(3),
    DELETE(4),
    READ_DELETE(5),
    WRITE_DELETE(6),
    ALL(7);

    private final int mode;

    SharingMode(int mod) {
        mode = mod;
    }

    public final int intValue() {
        return mode;
    }

    public static SharingMode fromInt(int mod) {
        // Works because the constants are declared in value order; for example, 13 & 7 = 5 gives
        // READ_DELETE.
        return values()[mod & 7];
    }
}
