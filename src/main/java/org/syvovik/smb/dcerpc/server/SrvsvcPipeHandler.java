package org.syvovik.smb.dcerpc.server;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.syvovik.server.core.SharedDevice;
import org.syvovik.smb.dcerpc.DCEBuffer;
import org.syvovik.smb.dcerpc.DCEBufferException;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Server Service Pipe Handler Class
 *
 * <p>Runs the server service (srvsvc) operations that list the shares of the server and return
 * the server details: NetrShareEnum, NetrShareGetInfo and NetrServerGetInfo.
 */
final class SrvsvcPipeHandler extends DCEPipeHandler {

    // Operation numbers
    private static final int NetrShareEnum       = 15;
    private static final int NetrShareGetInfo    = 16;
    private static final int NetrServerGetInfo   = 21;

    // Share types
    private static final int STypeDiskTree       = 0x00000000;
    private static final int STypePrintQueue     = 0x00000001;
    private static final int STypeDevice         = 0x00000002;
    private static final int STypeIPC            = 0x00000003;
    private static final int STypeSpecial        = 0x80000000;

    // No limit on the number of connections to a share
    private static final int ShareUsesUnlimited  = 0xFFFFFFFF;

    // Server type: workstation, server, potential browser and NT server
    private static final int ServerType          = 0x00000001 | 0x00000002 | 0x00001000 | 0x00008000;

    /**
     * Process a server service operation
     *
     * @param sess SMBSrvSession
     * @param opNum int
     * @param inBuf DCEBuffer
     * @param outBuf DCEBuffer
     * @return int, 0 if the response stub data was written, else the status for a FAULT PDU
     * @exception DCEBufferException The request stub data cannot be decoded
     */
    @Override
    public int processRequest(SMBSrvSession sess, int opNum, DCEBuffer inBuf, DCEBuffer outBuf)
            throws DCEBufferException {

        switch (opNum) {
            case NetrShareEnum:
                return netrShareEnum(sess, inBuf, outBuf);
            case NetrShareGetInfo:
                return netrShareGetInfo(sess, inBuf, outBuf);
            case NetrServerGetInfo:
                return netrServerGetInfo(sess, inBuf, outBuf);
            default:
                return FaultOpRangeError;
        }
    }

    /**
     * Return the name of an operation, for debug output
     *
     * @param opNum int
     * @return String
     */
    @Override
    public String getOperationName(int opNum) {
        switch (opNum) {
            case NetrShareEnum:
                return "NetrShareEnum";
            case NetrShareGetInfo:
                return "NetrShareGetInfo";
            case NetrServerGetInfo:
                return "NetrServerGetInfo";
            default:
                return "srvsvc opnum " + opNum;
        }
    }

    /**
     * NetrShareEnum: list the shares of the server at info level 0, 1, 2 or 501
     *
     * @param sess SMBSrvSession
     * @param inBuf DCEBuffer
     * @param outBuf DCEBuffer
     * @return int
     * @exception DCEBufferException Invalid request
     */
    private int netrShareEnum(SMBSrvSession sess, DCEBuffer inBuf, DCEBuffer outBuf) throws DCEBufferException {

        // Server name, then the SHARE_ENUM_STRUCT: level, union discriminant, container pointer
        getUniqueString(inBuf);

        int level = inBuf.getInt();
        int unionLevel = inBuf.getInt();
        if (unionLevel != level)
            throw new DCEBufferException("Share enum level " + level + " does not match union level " + unionLevel);

        // Skip the container sent by the client, normally empty
        if (inBuf.getPointer()) {
            inBuf.getInt();                     // entries read
            if (inBuf.getPointer())
                skipShareInfoArray(inBuf, level);
        }

        // The preferred maximum length is advisory, all entries are returned
        inBuf.getInt();

        // Resume handle, the index of the first share to return
        boolean hasResume = inBuf.getPointer();
        int resumeIdx = hasResume ? inBuf.getInt() : 0;

        // Check the info level
        if (isSupportedLevel(level, false) == false) {

            // Return the level with no container
            outBuf.putInt(level);
            outBuf.putInt(level);
            outBuf.putPointer(false);
            outBuf.putInt(0);                   // total entries
            outBuf.putPointer(hasResume);
            if (hasResume)
                outBuf.putInt(resumeIdx);
            outBuf.putInt(StsInvalidLevel);
            return 0;
        }

        // Get the shares from the resume position on
        List<SharedDevice> shares = new ArrayList<>();
        Enumeration<SharedDevice> enm = sess.getSMBServer().getShareList().enumerateShares();
        int idx = 0;

        while (enm.hasMoreElements()) {
            SharedDevice share = enm.nextElement();
            if (idx++ >= resumeIdx)
                shares.add(share);
        }

        // Pack the SHARE_ENUM_STRUCT: level, union discriminant and the container
        outBuf.putInt(level);
        outBuf.putInt(level);
        outBuf.putPointer(true);

        outBuf.putInt(shares.size());           // entries read
        outBuf.putPointer(shares.isEmpty() == false);

        if (shares.isEmpty() == false) {

            // Conformant array: the count, the fixed part of each entry, then the strings of each
            // entry in order
            outBuf.putInt(shares.size());
            for (SharedDevice share : shares)
                packShareInfo(outBuf, level, share);
            for (SharedDevice share : shares)
                packShareStrings(outBuf, level, share);
        }

        // Total entries, the resume handle, 0 as all entries were returned, and the status
        outBuf.putInt(shares.size());
        outBuf.putPointer(hasResume);
        if (hasResume)
            outBuf.putInt(0);
        outBuf.putInt(StsSuccess);
        return 0;
    }

    /**
     * NetrShareGetInfo: return the details of one share at info level 0, 1, 2, 501 or 1005
     *
     * @param sess SMBSrvSession
     * @param inBuf DCEBuffer
     * @param outBuf DCEBuffer
     * @return int
     * @exception DCEBufferException Invalid request
     */
    private int netrShareGetInfo(SMBSrvSession sess, DCEBuffer inBuf, DCEBuffer outBuf) throws DCEBufferException {

        // Server name, share name and info level
        getUniqueString(inBuf);
        String shareName = inBuf.getString();
        int level = inBuf.getInt();

        // Find the share
        SharedDevice share = sess.getSMBServer().getShareList().findShare(shareName);

        // Union discriminant, then a pointer to the share information
        outBuf.putInt(level);

        if (share == null) {
            outBuf.putPointer(false);
            outBuf.putInt(StsNetNameNotFound);
        }
        else if (isSupportedLevel(level, true) == false) {
            outBuf.putPointer(false);
            outBuf.putInt(StsInvalidLevel);
        }
        else {
            outBuf.putPointer(true);
            packShareInfo(outBuf, level, share);
            packShareStrings(outBuf, level, share);
            outBuf.putInt(StsSuccess);
        }
        return 0;
    }

    /**
     * NetrServerGetInfo: return the server details at info level 100 or 101
     *
     * @param sess SMBSrvSession
     * @param inBuf DCEBuffer
     * @param outBuf DCEBuffer
     * @return int
     * @exception DCEBufferException Invalid request
     */
    private int netrServerGetInfo(SMBSrvSession sess, DCEBuffer inBuf, DCEBuffer outBuf) throws DCEBufferException {

        // Server name and info level
        getUniqueString(inBuf);
        int level = inBuf.getInt();

        String srvName = getServerName(sess);

        // Union discriminant, then a pointer to the server information
        outBuf.putInt(level);

        switch (level) {

            // SERVER_INFO_100: platform id and name
            case 100:
                outBuf.putPointer(true);
                outBuf.putInt(PlatformIdNT);
                outBuf.putPointer(true);
                outBuf.putString(srvName);
                break;

            // SERVER_INFO_101: platform id, name, version, type and comment
            case 101:
                outBuf.putPointer(true);
                outBuf.putInt(PlatformIdNT);
                outBuf.putPointer(true);
                outBuf.putInt(VersionMajor);
                outBuf.putInt(VersionMinor);
                outBuf.putInt(ServerType);
                outBuf.putPointer(true);
                outBuf.putString(srvName);
                outBuf.putString("");           // no server comment is configured
                break;

            default:
                outBuf.putPointer(false);
                outBuf.putInt(StsInvalidLevel);
                return 0;
        }

        outBuf.putInt(StsSuccess);
        return 0;
    }

    /**
     * Check if a share info level is supported
     *
     * @param level int
     * @param getInfo boolean, true for NetrShareGetInfo, which also has level 1005
     * @return boolean
     */
    private static boolean isSupportedLevel(int level, boolean getInfo) {
        return level == 0 || level == 1 || level == 2 || level == 501 || (getInfo && level == 1005);
    }

    /**
     * Pack the fixed part of a share information structure, the strings follow later
     *
     * @param buf DCEBuffer
     * @param level int
     * @param share SharedDevice
     */
    private static void packShareInfo(DCEBuffer buf, int level, SharedDevice share) {

        // SHARE_INFO_1005 holds only the share flags, no client side caching flags are set
        if (level == 1005) {
            buf.putInt(0);
            return;
        }

        // All other levels start with the share name
        buf.putPointer(true);
        if (level == 0)
            return;

        // Type and remark
        buf.putInt(getShareType(share));
        buf.putPointer(true);

        if (level == 2) {

            // Permissions, maximum and current uses, path and password. The local path of the
            // share is not disclosed and there is no share password.
            buf.putInt(0);
            buf.putInt(ShareUsesUnlimited);
            buf.putInt(0);
            buf.putPointer(true);
            buf.putPointer(false);
        }
        else if (level == 501) {

            // Share flags, no client side caching flags are set
            buf.putInt(0);
        }
    }

    /**
     * Pack the strings of a share information structure, in the order of their pointers
     *
     * @param buf DCEBuffer
     * @param level int
     * @param share SharedDevice
     */
    private static void packShareStrings(DCEBuffer buf, int level, SharedDevice share) {

        if (level == 1005)
            return;

        buf.putString(share.getName());
        if (level == 0)
            return;

        buf.putString(share.getComment() != null ? share.getComment() : "");
        if (level == 2)
            buf.putString("");
    }

    /**
     * Return the share type value for a share, a name ending with '$' adds the special flag
     *
     * @param share SharedDevice
     * @return int
     */
    private static int getShareType(SharedDevice share) {

        int typ;
        switch (share.getType()) {
            case DISK:
                typ = STypeDiskTree;
                break;
            case PRINTER:
                typ = STypePrintQueue;
                break;
            case NAMEDPIPE:
            case ADMINPIPE:
                typ = STypeIPC;
                break;
            default:
                typ = STypeDevice;
                break;
        }

        if (share.isHidden())
            typ |= STypeSpecial;
        return typ;
    }

    /**
     * Skip a conformant array of share information structures sent by a client, with the
     * strings that follow it
     *
     * @param buf DCEBuffer
     * @param level int
     * @exception DCEBufferException Invalid data, or a level that cannot be skipped
     */
    private static void skipShareInfoArray(DCEBuffer buf, int level) throws DCEBufferException {

        // Number of pointers in each entry, and the number of values that are not pointers
        int ptrs;
        int vals;

        switch (level) {
            case 0:
                ptrs = 1;
                vals = 0;
                break;
            case 1:
                ptrs = 2;
                vals = 1;
                break;
            case 2:
                ptrs = 4;
                vals = 4;
                break;
            case 501:
                ptrs = 2;
                vals = 2;
                break;
            default:
                throw new DCEBufferException("Cannot skip share info array at level " + level);
        }

        // Read the fixed parts, counting the strings that follow
        int cnt = buf.getInt();
        if (cnt < 0 || cnt > buf.getAvailableLength() / 4)
            throw new DCEBufferException("Invalid share info array count " + cnt);

        int strings = 0;
        for (int i = 0; i < cnt; i++) {
            for (int j = 0; j < ptrs + vals; j++) {
                int val = buf.getInt();

                // The pointers are the name, the remark and, at level 2, the path and password.
                // The other values are the type, permissions, uses and flags.
                boolean isPtr = j == 0 || j == 2 || (level == 2 && j >= 6);
                if (isPtr && val != 0)
                    strings++;
            }
        }

        // Skip the strings
        for (int i = 0; i < strings; i++)
            buf.getString();
    }
}
