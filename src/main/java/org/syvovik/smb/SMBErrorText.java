/*
 * Looks up readable text for NT status codes in a fixed table that the static block fills once.
 * ErrorString looks in the table only for error class 6. For any other class, or for a code that
 * is not in the table, it builds hex fallback text instead.
 */
package org.syvovik.smb;

import java.util.HashMap;
import java.util.Map;

/**
 * SMB Error Text Class
 *
 * <p>Returns the text for an SMB error. Error class 6 is an NT status code.
 */
public final class SMBErrorText {

    // NT status error class
    public static final int NTErr = 6;

    /**
     * Keyed by the 32-bit status as a Java int. The map is private and is filled only in the
     * static block below, so later calls only read it.
     */
    private static final Map<Integer, String> ntStatusText = new HashMap<>();

    static {
        ntStatusText.put(0, "Success");
        ntStatusText.put(0x00000103, "Pending");
        ntStatusText.put(0x0000010C, "Notify enum directory");
        // Literals from 0x80000000 up are negative ints in Java. They still match because callers
        // pass errCode as an int too; for example, 0xC0000022 is stored as -1073741790.
        ntStatusText.put(0x80000005, "Buffer overflow");
        ntStatusText.put(0x80000006, "No more files");
        ntStatusText.put(0xC0000002, "Not implemented");
        ntStatusText.put(0xC0000004, "Info length mismatch");
        ntStatusText.put(0xC000000D, "Invalid parameter");
        ntStatusText.put(0xC000000F, "No such file");
        ntStatusText.put(0xC0000010, "Invalid device request");
        ntStatusText.put(0xC0000011, "End of file");
        ntStatusText.put(0xC0000016, "More processing required");
        ntStatusText.put(0xC0000022, "Access denied");
        ntStatusText.put(0xC0000023, "Buffer too small");
        ntStatusText.put(0xC0000033, "Object name invalid");
        ntStatusText.put(0xC0000034, "Object name not found");
        ntStatusText.put(0xC0000035, "Object name collision");
        ntStatusText.put(0xC000003A, "Object path not found");
        ntStatusText.put(0xC000003E, "Data error");
        ntStatusText.put(0xC0000043, "Sharing violation");
        ntStatusText.put(0xC0000054, "File lock conflict");
        ntStatusText.put(0xC0000055, "Lock not granted");
        ntStatusText.put(0xC000006D, "Logon failure");
        ntStatusText.put(0xC000007E, "Range not locked");
        ntStatusText.put(0xC000007F, "Disk full");
        ntStatusText.put(0xC0000080, "Server disabled");
        ntStatusText.put(0xC00000BA, "File is a directory");
        ntStatusText.put(0xC00000BB, "Not supported");
        ntStatusText.put(0xC00000CC, "Bad network name");
        ntStatusText.put(0xC00000CE, "Too many sessions");
        ntStatusText.put(0xC0000101, "Directory not empty");
        ntStatusText.put(0xC000011F, "Too many opened files");
        ntStatusText.put(0xC0000120, "Cancelled");
        ntStatusText.put(0xC0000128, "File closed");
        ntStatusText.put(0xC0000148, "Invalid level");
        ntStatusText.put(0xC000014B, "Pipe broken");
        ntStatusText.put(0xC000019C, "FS driver required");
        ntStatusText.put(0xC0000267, "File is offline");
    }

    private SMBErrorText() {
    }

    /**
     * Return the error text for an error class and code
     *
     * @param errClass int
     * @param errCode int
     * @return String
     */
    public static String ErrorString(int errClass, int errCode) {
        String text = null;
        // Any class other than NTErr skips the table, so a code that is in the table still gets
        // the unknown-error text under another class.
        if (errClass == NTErr)
            text = ntStatusText.get(errCode);
        // Integer.toHexString prints the unsigned form without zero padding, so 0xC0000999 gives
        // "Unknown error 0xc0000999" and 5 gives "Unknown error 0x5".
        if (text == null)
            text = "Unknown error 0x" + Integer.toHexString(errCode);
        return text;
    }
}
