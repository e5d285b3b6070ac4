package org.syvovik.smb.dcerpc.server;

import org.syvovik.smb.dcerpc.DCEBuffer;
import org.syvovik.smb.dcerpc.DCEBufferException;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Workstation Service Pipe Handler Class
 *
 * <p>Runs the workstation service (wkssvc) operation that returns the computer name, domain and
 * version of the server: NetrWkstaGetInfo.
 */
final class WkssvcPipeHandler extends DCEPipeHandler {

    // Operation numbers
    private static final int NetrWkstaGetInfo = 0;

    /**
     * Process a workstation service operation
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

        if (opNum == NetrWkstaGetInfo)
            return netrWkstaGetInfo(sess, inBuf, outBuf);
        return FaultOpRangeError;
    }

    /**
     * Return the name of an operation, for debug output
     *
     * @param opNum int
     * @return String
     */
    @Override
    public String getOperationName(int opNum) {
        return opNum == NetrWkstaGetInfo ? "NetrWkstaGetInfo" : "wkssvc opnum " + opNum;
    }

    /**
     * NetrWkstaGetInfo: return the workstation details at info level 100
     *
     * @param sess SMBSrvSession
     * @param inBuf DCEBuffer
     * @param outBuf DCEBuffer
     * @return int
     * @exception DCEBufferException Invalid request
     */
    private int netrWkstaGetInfo(SMBSrvSession sess, DCEBuffer inBuf, DCEBuffer outBuf) throws DCEBufferException {

        // Server name and info level
        getUniqueString(inBuf);
        int level = inBuf.getInt();

        // Union discriminant, then a pointer to the workstation information
        outBuf.putInt(level);

        if (level != 100) {
            outBuf.putPointer(false);
            outBuf.putInt(StsInvalidLevel);
            return 0;
        }

        // WKSTA_INFO_100: platform id, computer name, domain, version
        String domain = sess.getSMBServer().getSMBConfiguration().getDomainName();

        outBuf.putPointer(true);
        outBuf.putInt(PlatformIdNT);
        outBuf.putPointer(true);
        outBuf.putPointer(true);
        outBuf.putInt(VersionMajor);
        outBuf.putInt(VersionMinor);
        outBuf.putString(getServerName(sess));
        outBuf.putString(domain != null ? domain : "");

        outBuf.putInt(StsSuccess);
        return 0;
    }
}
