package org.syvovik.smb.server.smbv2;

import java.util.HashMap;
import java.util.Map;

/**
 * Ioctl Code Enum
 *
 * <p>Defines the I/O control request codes.
 *
 *
 */
public enum IoctlCode {

    /**
     * fromCode matches these values exactly; declaration order does not matter for lookup.
     * DeleteObjectId's lower-case hex is the same kind of value as the rest.
     */
    DFSGetReferrals        (0x60194),
    PipePeek               (0x11400C),
    PipeWait               (0x110018),
    PipeTransceive         (0x11C017),
    SrvCopyChunk           (0x1440F2),
    SrvEnumerateSnapshots  (0x144064),
    SrvRequestResumeKey    (0x140078),
    SrvReadHash            (0x1441BB),
    SrvCopyChunkWrite      (0x1480F2),
    LmrRequestResiliency   (0x1401D4),
    QueryNetInferfaceInfo  (0x1401FC),
    SetReparsePoint        (0x900A4),
    DFSGetReferralsEx      (0x601B0),
    FileLevelTrim          (0x98208),
    ValidateNegotiateInfo  (0x140204),
    GetOrCreateObjectId    (0x900C0),
    GetReparsePoint        (0x900A8),
    GetObjectId            (0x9009C),
    DeleteObjectId         (0x900a0),
    ReadFileUSNData        (0x900EB),
    WriteUSNCloseRecord    (0x900EF),
    OffloadRead            (0x94264),
    OffloadWrite           (0x98268),

    /**
     * Invalid is entered under -1. fromCode returns it for -1 and for any code not listed.
     */
    Invalid                (-1);        // Invalid IOCTL code

    // Ioctl code to enum map
    private static Map<Integer, IoctlCode> byCode;

    // IOCtl code map
    static {
        byCode = new HashMap<Integer, IoctlCode>();

        // A duplicate code would leave only the later constant in byCode.
        for (IoctlCode lev : IoctlCode.getAll())
            byCode.put(lev.getCode(), lev);
    }

    // IOCtl code
    private final int code;

    /**
     * Return all enum values
     *
     * @return IoctlCode[]
     */
    public static IoctlCode[] getAll() {
        return values().clone();
    }

    /**
     * Constructor
     *
     * @param code int
     */
    private IoctlCode(int code) {
        this.code = code;
    }

    /**
     * Return the IOCtl code
     *
     * @return int
     */
    public final int getCode() {
        // Invalid returns -1.
        return code;
    }

    /**
     * Find the IOCtl code that matches the code
     *
     * @param code int
     * @return IoctlCode
     */
    public final static IoctlCode fromCode(int code) {

        // Check if the code is valid
        if (byCode.containsKey(code))
            return byCode.get(code);

        // Code not found in the map
        return Invalid;
    }

}
