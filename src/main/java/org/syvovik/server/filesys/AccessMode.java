package org.syvovik.server.filesys;

/**
 * Access Mode Class
 *
 * <p>NT access mask bits (MS-DTYP ACCESS_MASK, MS-SMB2 file access) and tests on them.
 */
public final class AccessMode {

    // Specific file rights
    public static final int NTReadData        = 0x00000001;
    public static final int NTWriteData       = 0x00000002;
    public static final int NTAppendData      = 0x00000004;
    public static final int NTReadEA          = 0x00000008;
    public static final int NTWriteEA         = 0x00000010;
    public static final int NTExecute         = 0x00000020;
    public static final int NTDeleteChild     = 0x00000040;
    public static final int NTReadAttributes  = 0x00000080;
    public static final int NTWriteAttributes = 0x00000100;

    // Standard rights
    public static final int NTDelete          = 0x00010000;
    public static final int NTReadControl     = 0x00020000;
    public static final int NTWriteDAC        = 0x00040000;
    public static final int NTWriteOwner      = 0x00080000;
    public static final int NTSynchronize     = 0x00100000;

    // Special and generic rights
    public static final int NTSystemSecurity  = 0x01000000;
    public static final int NTMaximumAllowed  = 0x02000000;
    public static final int NTGenericAll      = 0x10000000;
    public static final int NTGenericExecute  = 0x20000000;
    public static final int NTGenericWrite    = 0x40000000;
    public static final int NTGenericRead     = 0x80000000;

    // The generic rights mapped to file rights
    public static final int NTFileGenericRead    = 0x00120089;
    public static final int NTFileGenericWrite   = 0x00120116;
    public static final int NTFileGenericExecute = 0x001200A0;
    public static final int NTFileAllAccess      = 0x001F01FF;

    // Rights that change the file data or name
    public static final int NTWriteAccess = NTWriteData | NTAppendData | NTDelete;

    private AccessMode() {
    }

    /**
     * Map the generic and maximum allowed bits of an access mask to the file rights they stand for
     *
     * @param mask int
     * @return int
     */
    public static int mapGenericAccess(int mask) {

        // Maximum allowed and generic all stand for every file right
        if ((mask & (NTGenericAll | NTMaximumAllowed)) != 0)
            mask |= NTFileAllAccess;
        if ((mask & NTGenericRead) != 0)
            mask |= NTFileGenericRead;
        if ((mask & NTGenericWrite) != 0)
            mask |= NTFileGenericWrite;
        if ((mask & NTGenericExecute) != 0)
            mask |= NTFileGenericExecute;

        // Keep the specific, standard and system security bits
        return mask & (NTFileAllAccess | NTSystemSecurity);
    }

    /**
     * Check if an access mask grants all of the given NT access rights, generic rights counting
     * for the file rights they map to
     *
     * @param mask int
     * @param mode int
     * @return boolean
     */
    public static boolean hasNTAccessMode(int mask, int mode) {
        return (mapGenericAccess(mask) & mode) == mode;
    }
}
