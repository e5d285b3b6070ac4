package org.syvovik.smb.server.smbv2;

import org.syvovik.smb.server.SMBSrvSession;

/**
 * Virtual circuit/session id packing/unpacking utility class.
 */
public final class CircuitKeys {

    // Factors used to pack/unpack virtual circuit id and session id
    private static int shiftBits = 48;
    /**
     * The top 16 bits hold the circuit id and the low 48 bits hold the session id; both masks must
     * stay in step with shiftBits.
     */
    private static long highMask = 0xFFFF000000000000L;
    private static long lowMask = 0x0000FFFFFFFFFFFFL;

    /**
     * Pack the virtual circuit and session ids
     *
     * @param vcId int
     * @param sessId int
     * @return long
     */
    public static final long packKey(int vcId, int sessId) {
        // Only the low 16 bits of vcId survive the shift. For example, packKey(3, 5) gives
        // 0x0003000000000005.
        return ((long) vcId << shiftBits) + sessId;
    }

    /**
     * Pack the virtual circuit and session ids
     *
     * @param vc SMBVirtualCircuit
     * @param sess SMBSrvSession
     * @return long
     */
    public static final long packKey(SMBVirtualCircuit vc, SMBSrvSession sess) {

        // Check the session and virtual circuit
        if (vc == null || sess == null)
            return 0L;

        // Pack the ids into a single long value
        return packKey(vc.getId(), sess.getSessionId());
    }

    /**
     * Extract the virtual circuit id from a packed id/session id combined id
     *
     * @param id long
     * @return int
     */
    public static final int extractCircuitId(long id) {
        // For 0x0003000000000005 the mask leaves 0x0003000000000000, and the shift then gives 3.
        long vcId = id & highMask;
        vcId >>= shiftBits;

        return (int) vcId;
    }

    /**
     * Extract the session id from a packed id/session id combined id
     *
     * @param id long
     * @return int
     */
    public static final int extractSessionId(long id) {
        // The low 48 bits are masked, then the int cast keeps the low 32 bits. For
        // 0x0003000000000005 this gives 5.
        return (int) (id & lowMask);
    }

}
