package org.syvovik.smb;

/**
 * SMB v2 Packet Types (command codes)
 */
public enum PacketTypeV2 {
    Negotiate(0),
    SessionSetup(1),
    Logoff(2),
    TreeConnect(3),
    TreeDisconnect(4),
    Create(5),
    Close(6),
    Flush(7),
    Read(8),
    Write(9),
    Lock(10),
    IOCtl(11),
    Cancel(12),
    Echo(13),
    QueryDirectory(14),
    ChangeNotify(15),
    QueryInfo(16),
    SetInfo(17),
    OplockBreak(18),

    Invalid(0xFFFF);

    private final int pktType;

    PacketTypeV2(int typ) {
        pktType = typ;
    }

    public final int intValue() {
        return pktType;
    }

    /**
     * Return the packet type for a command code, Invalid for an unknown code
     *
     * @param typ int
     * @return PacketTypeV2
     */
    public static PacketTypeV2 fromInt(int typ) {
        if (typ >= 0 && typ <= OplockBreak.pktType)
            return values()[typ];
        return Invalid;
    }
}
