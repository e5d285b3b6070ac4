package org.syvovik.smb.dcerpc.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.syvovik.smb.dcerpc.DCEBuffer;
import org.syvovik.smb.dcerpc.DCEBufferException;
import org.syvovik.smb.dcerpc.DCEPipeType;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * DCE Pipe Handler Class
 *
 * <p>Base class of the handlers that run the operations of the DCE/RPC interface served by a
 * named pipe. A handler reads the NDR request stub data of an operation and writes the NDR
 * response stub data; the PDU headers are handled by the caller.
 */
public abstract class DCEPipeHandler {

    // Fault status codes of a FAULT PDU
    public static final int FaultOpRangeError    = 0x1C010002;  // nca_s_op_rng_error, unknown opnum
    public static final int FaultUnknownIf       = 0x1C010003;  // nca_s_unk_if, interface not bound
    public static final int FaultProtocolError   = 0x1C01000B;  // nca_s_proto_error
    public static final int FaultOutArgsTooBig   = 0x1C010013;  // nca_s_out_args_too_big
    public static final int FaultBadStubData     = 0x000006F7;  // nca_s_fault_ndr, stub data cannot be decoded

    // Status values returned by the operations
    public static final int StsSuccess           = 0;
    public static final int StsInvalidLevel      = 124;         // ERROR_INVALID_LEVEL
    public static final int StsNetNameNotFound   = 2310;        // NERR_NetNameNotFound

    // Platform id of the server, PLATFORM_ID_NT, and the operating system version reported
    public static final int PlatformIdNT         = 500;
    public static final int VersionMajor         = 6;
    public static final int VersionMinor         = 1;

    // Handlers of the supported pipes, they hold no state
    private static final DCEPipeHandler m_srvsvcHandler = new SrvsvcPipeHandler();
    private static final DCEPipeHandler m_wkssvcHandler = new WkssvcPipeHandler();

    /**
     * Return the handler for a pipe type
     *
     * @param pipeType DCEPipeType
     * @return DCEPipeHandler, or null if the pipe is not supported
     */
    public static DCEPipeHandler getHandlerForType(DCEPipeType pipeType) {
        if (pipeType == DCEPipeType.PIPE_SRVSVC)
            return m_srvsvcHandler;
        if (pipeType == DCEPipeType.PIPE_WKSSVC)
            return m_wkssvcHandler;
        return null;
    }

    /**
     * Process an operation of the interface. The input buffer is positioned at the request stub
     * data, the response stub data is appended to the output buffer.
     *
     * @param sess SMBSrvSession
     * @param opNum int
     * @param inBuf DCEBuffer
     * @param outBuf DCEBuffer
     * @return int, 0 if the response stub data was written, else the status for a FAULT PDU
     * @exception DCEBufferException The request stub data cannot be decoded
     */
    public abstract int processRequest(SMBSrvSession sess, int opNum, DCEBuffer inBuf, DCEBuffer outBuf)
            throws DCEBufferException;

    /**
     * Return the name of an operation, for debug output
     *
     * @param opNum int
     * @return String
     */
    public abstract String getOperationName(int opNum);

    /**
     * Read a unique pointer to a string, as used for the server name handle of an operation
     *
     * @param buf DCEBuffer
     * @return String, or null for a null pointer
     * @exception DCEBufferException Invalid data
     */
    protected static String getUniqueString(DCEBuffer buf) throws DCEBufferException {
        if (buf.getPointer())
            return buf.getString();
        return null;
    }

    /**
     * Return the server name, the configured name or else the local host name
     *
     * @param sess SMBSrvSession
     * @return String
     */
    protected static String getServerName(SMBSrvSession sess) {

        // Use the configured server name
        String name = sess.getSMBServer().getServerName();
        if (name != null && name.length() > 0)
            return name;

        // Use the local host name, without any domain part
        try {
            name = InetAddress.getLocalHost().getHostName();
            int dot = name.indexOf('.');
            if (dot > 0)
                name = name.substring(0, dot);
            return name.toUpperCase(Locale.ROOT);
        }
        catch (UnknownHostException ex) {
            return "";
        }
    }
}
