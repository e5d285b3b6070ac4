package org.syvovik.smb.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.syvovik.smb.dcerpc.DCEBuffer;
import org.syvovik.smb.dcerpc.DCEBufferException;
import org.syvovik.smb.dcerpc.DCEPipeType;
import org.syvovik.smb.dcerpc.UUID;
import org.syvovik.smb.dcerpc.server.DCEPipeFile;
import org.syvovik.smb.dcerpc.server.DCEPipeHandler;

/**
 * DCE/RPC Handler Class
 *
 * <p>Processes a connection-oriented DCE/RPC PDU written to a named pipe and leaves the reply PDU
 * as the buffered data of the pipe, for the client to read. A bind or alter context is answered
 * with the presentation context results, a request is passed to the handler of the pipe's
 * interface and answered with a response or a fault. Replies are always a single fragment.
 */
public final class DCERPCHandler {

    // NDR transfer syntax, version 2
    private static final UUID NDRTransferSyntax = new UUID("8a885d04-1ceb-11c9-9fe8-08002b104860");
    private static final int NDRVersion = 2;

    // Bind time feature negotiation transfer syntax: the first eight bytes of the UUID are fixed,
    // the next two hold the feature bits
    private static final byte[] BindTimeFeaturePrefix = new UUID("6cb71c2c-9812-4540-0000-000000000000").getBytes();

    // Bind time features the server supports, none
    private static final int BindTimeFeatures = 0;

    // Presentation context results
    private static final int ResultAcceptance          = 0;
    private static final int ResultProviderRejection   = 2;
    private static final int ResultNegotiateAck        = 3;

    // Provider rejection reasons
    private static final int ReasonNotSpecified        = 0;
    private static final int ReasonAbstractSyntax      = 1;
    private static final int ReasonTransferSyntaxes    = 2;

    // Length of the response header
    private static final int ResponseHeaderLength = 24;

    // Largest fragment length that the 16 bit length field holds
    private static final int MaxFragmentLength = 0xFFFF;

    // Next association group id for a bind that does not join a group
    private static final AtomicInteger m_nextAssocGroup = new AtomicInteger(0x1000);

    /**
     * Class constructor, only static methods
     */
    private DCERPCHandler() {
    }

    /**
     * Process a DCE/RPC PDU written to a named pipe, the reply is left as the buffered data of
     * the pipe. PDUs that get no reply (AUTH3, CO_CANCEL, ORPHANED) leave the buffered data as it
     * is.
     *
     * @param sess SMBSrvSession
     * @param buf DCEBuffer
     * @param pipeFile DCEPipeFile
     * @param smbPkt SMBSrvPacket, the request packet, not used
     * @exception IOException The PDU is invalid or of an unsupported type
     */
    public static void processDCEBuffer(SMBSrvSession sess, DCEBuffer buf, DCEPipeFile pipeFile, SMBSrvPacket smbPkt)
            throws IOException {

        // Check the PDU header
        int fragLen = buf.getHeaderValue(DCEBuffer.HDR_FRAGLEN);
        if (fragLen < DCEBuffer.HEADER_LENGTH || fragLen > buf.getLength())
            throw new IOException("Invalid DCE/RPC fragment length " + fragLen + ", data length " + buf.getLength());

        if (buf.getHeaderValue(DCEBuffer.HDR_VERSIONMAJOR) != DCEBuffer.VERSION_MAJOR
                || buf.getHeaderValue(DCEBuffer.HDR_VERSIONMINOR) != DCEBuffer.VERSION_MINOR)
            throw new IOException("Unsupported DCE/RPC version " + buf.getHeaderValue(DCEBuffer.HDR_VERSIONMAJOR) + "."
                    + buf.getHeaderValue(DCEBuffer.HDR_VERSIONMINOR));

        // Only little-endian integers are supported
        if ((buf.getHeaderValue(DCEBuffer.HDR_DATAREP) & 0xF0) != (DCEBuffer.DATAREP_INTEL & 0xF0))
            throw new IOException("Unsupported DCE/RPC data representation 0x"
                    + Integer.toHexString(buf.getHeaderValue(DCEBuffer.HDR_DATAREP)));

        int pduType = buf.getHeaderValue(DCEBuffer.HDR_PDUTYPE);

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.DCERPC))
            sess.debugPrintln("DCE/RPC pipe=" + pipeFile.getName() + ", pdu=" + buf);

        try {

            switch (pduType) {

                // Bind or alter context, set up presentation contexts
                case DCEBuffer.PDU_BIND:
                case DCEBuffer.PDU_ALTCONTEXT:
                    processBind(sess, buf, pipeFile, pduType == DCEBuffer.PDU_ALTCONTEXT);
                    break;

                // Request, run an operation
                case DCEBuffer.PDU_REQUEST:
                    processRequest(sess, buf, pipeFile);
                    break;

                // PDUs that get no reply
                case DCEBuffer.PDU_AUTH3:
                case DCEBuffer.PDU_CANCEL:
                case DCEBuffer.PDU_ORPHANED:
                    break;

                default:
                    throw new IOException("Unsupported DCE/RPC PDU type " + pduType);
            }
        }
        catch (DCEBufferException ex) {
            throw new IOException("Invalid DCE/RPC PDU, " + ex.getMessage());
        }
    }

    /**
     * Process a bind or alter context PDU, reply with a bind ack or alter context response. Each
     * presentation context is accepted if it is for the pipe's interface with the NDR transfer
     * syntax; a bind time feature negotiation context gets a negotiate ack.
     *
     * @param sess SMBSrvSession
     * @param buf DCEBuffer
     * @param pipeFile DCEPipeFile
     * @param alter boolean, true for an alter context
     * @exception DCEBufferException Invalid PDU
     */
    private static void processBind(SMBSrvSession sess, DCEBuffer buf, DCEPipeFile pipeFile, boolean alter)
            throws DCEBufferException {

        DCEPipeType pipeType = pipeFile.getPipeType();

        // Unpack the fragment sizes, association group and number of presentation contexts
        buf.setPosition(DCEBuffer.HEADER_LENGTH);

        int maxXmit = buf.getShort();
        int maxRecv = buf.getShort();
        int assocGroup = buf.getInt();

        int numCtx = buf.getByte();
        buf.skipBytes(3);

        // Choose the association group, a new one unless the client joins an existing group
        if (assocGroup == 0)
            assocGroup = alter && pipeFile.getAssociationGroupId() != 0 ? pipeFile.getAssociationGroupId()
                    : m_nextAssocGroup.getAndIncrement();
        pipeFile.setAssociationGroupId(assocGroup);

        // Build the reply. The server sends fragments up to the size the client can receive and
        // takes fragments up to the size the client sends.
        DCEBuffer outBuf = new DCEBuffer();
        outBuf.putHeader(alter ? DCEBuffer.PDU_ALTCONTEXTRESP : DCEBuffer.PDU_BINDACK, DCEBuffer.FLG_ONLYFRAG,
                buf.getHeaderValue(DCEBuffer.HDR_CALLID));
        outBuf.putShort(maxRecv);
        outBuf.putShort(maxXmit);
        outBuf.putInt(assocGroup);

        // Secondary address, the pipe name for a bind ack, empty for an alter context response
        if (alter)
            outBuf.putShort(0);
        else {
            byte[] addr = (pipeType.getPipeName() + "\0").getBytes(StandardCharsets.US_ASCII);
            outBuf.putShort(addr.length);
            outBuf.putBytes(addr, 0, addr.length);
        }
        outBuf.alignWrite(4);

        // Result list
        outBuf.putByte(numCtx);
        outBuf.putByte(0);
        outBuf.putShort(0);

        for (int i = 0; i < numCtx; i++) {

            // Unpack the presentation context
            int ctxId = buf.getShort();
            int numTransfer = buf.getByte();
            buf.skipBytes(1);

            UUID absSyntax = buf.getUUID();
            int absVersion = buf.getInt();

            boolean hasNDR = false;
            boolean hasFeatures = false;

            for (int j = 0; j < numTransfer; j++) {
                UUID xferSyntax = buf.getUUID();
                int xferVersion = buf.getInt();

                if (sameUUID(xferSyntax, NDRTransferSyntax) && xferVersion == NDRVersion)
                    hasNDR = true;
                else if (isBindTimeFeatures(xferSyntax))
                    hasFeatures = true;
            }

            // The version holds the major version in the low 16 bits and the minor version in
            // the high 16 bits, a lower minor version is compatible
            boolean ifMatch = sameUUID(absSyntax, pipeType.getInterfaceUUID())
                    && (absVersion & 0xFFFF) == pipeType.getInterfaceMajorVersion()
                    && (absVersion >>> 16) <= pipeType.getInterfaceMinorVersion();

            int result;
            int reason;

            if (hasFeatures && hasNDR == false) {

                // Bind time feature negotiation, the reason holds the supported features
                result = ResultNegotiateAck;
                reason = BindTimeFeatures;
            }
            else if (ifMatch == false) {
                result = ResultProviderRejection;
                reason = ReasonAbstractSyntax;
            }
            else if (hasNDR == false) {
                result = ResultProviderRejection;
                reason = ReasonTransferSyntaxes;
            }
            else {
                result = ResultAcceptance;
                reason = ReasonNotSpecified;
                pipeFile.addContextId(ctxId);
            }

            // Pack the result, with the NDR transfer syntax if accepted
            outBuf.putShort(result);
            outBuf.putShort(reason);

            if (result == ResultAcceptance) {
                outBuf.putUUID(NDRTransferSyntax);
                outBuf.putInt(NDRVersion);
            }
            else
                outBuf.putZeros(20);

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.DCERPC))
                sess.debugPrintln("  " + (alter ? "Alter context" : "Bind") + " ctx=" + ctxId + ", if=" + absSyntax
                        + " v" + (absVersion & 0xFFFF) + "." + (absVersion >>> 16) + ", result=" + result + ", reason=" + reason);
        }

        // Set the fragment length and queue the reply
        outBuf.setHeaderValue(DCEBuffer.HDR_FRAGLEN, outBuf.getLength());
        pipeFile.setBufferedData(outBuf);
    }

    /**
     * Process a request PDU, reply with a response holding the output of the operation, or with
     * a fault
     *
     * @param sess SMBSrvSession
     * @param buf DCEBuffer
     * @param pipeFile DCEPipeFile
     * @exception DCEBufferException Invalid PDU header
     */
    private static void processRequest(SMBSrvSession sess, DCEBuffer buf, DCEPipeFile pipeFile)
            throws DCEBufferException {

        int callId = buf.getHeaderValue(DCEBuffer.HDR_CALLID);
        int flags = buf.getHeaderValue(DCEBuffer.HDR_FLAGS);

        // Unpack the request header, skip any object UUID to leave the position at the stub data
        buf.setPosition(DCEBuffer.HEADER_LENGTH);

        buf.getInt();                           // allocation hint
        int ctxId = buf.getShort();
        int opNum = buf.getShort();

        if ((flags & DCEBuffer.FLG_OBJECTUUID) != 0)
            buf.getUUID();

        // Check the request is a single fragment on a bound presentation context
        DCEPipeHandler handler = DCEPipeHandler.getHandlerForType(pipeFile.getPipeType());
        int status = 0;

        if ((flags & DCEBuffer.FLG_ONLYFRAG) != DCEBuffer.FLG_ONLYFRAG)
            status = DCEPipeHandler.FaultProtocolError;
        else if (pipeFile.hasContextId(ctxId) == false || handler == null)
            status = DCEPipeHandler.FaultUnknownIf;

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.DCERPC))
            sess.debugPrintln("  Request ctx=" + ctxId + ", op=" + (handler != null ? handler.getOperationName(opNum) : opNum)
                    + ", callId=" + callId);

        // Build the response header, the allocation hint is set once the stub data is known
        DCEBuffer outBuf = new DCEBuffer();
        outBuf.putHeader(DCEBuffer.PDU_RESPONSE, DCEBuffer.FLG_ONLYFRAG, callId);
        outBuf.putInt(0);                       // allocation hint
        outBuf.putShort(ctxId);
        outBuf.putByte(0);                      // cancel count
        outBuf.putByte(0);

        // Run the operation
        if (status == 0) {
            try {
                status = handler.processRequest(sess, opNum, buf, outBuf);
            }
            catch (DCEBufferException ex) {

                // DEBUG
                if (sess.hasDebug(SMBSrvSession.Dbg.DCERPC))
                    sess.debugPrintln("  Bad stub data, " + ex.getMessage());

                status = DCEPipeHandler.FaultBadStubData;
            }
        }

        // The reply must fit in one fragment
        if (status == 0 && outBuf.getLength() > MaxFragmentLength)
            status = DCEPipeHandler.FaultOutArgsTooBig;

        if (status == 0) {

            // Set the allocation hint to the stub data length
            outBuf.putIntAt(16, outBuf.getLength() - ResponseHeaderLength);
        }
        else {

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.DCERPC))
                sess.debugPrintln("  Fault status=0x" + Integer.toHexString(status));

            // Build a fault PDU
            outBuf = new DCEBuffer();
            outBuf.putHeader(DCEBuffer.PDU_FAULT, DCEBuffer.FLG_ONLYFRAG, callId);
            outBuf.putInt(0);                   // allocation hint
            outBuf.putShort(ctxId);
            outBuf.putByte(0);                  // cancel count
            outBuf.putByte(0);
            outBuf.putInt(status);
            outBuf.putInt(0);
        }

        // Set the fragment length and queue the reply
        outBuf.setHeaderValue(DCEBuffer.HDR_FRAGLEN, outBuf.getLength());
        pipeFile.setBufferedData(outBuf);
    }

    /**
     * Check if two UUIDs hold the same value
     *
     * @param uuid1 UUID
     * @param uuid2 UUID
     * @return boolean
     */
    private static boolean sameUUID(UUID uuid1, UUID uuid2) {
        return Arrays.equals(uuid1.getBytes(), uuid2.getBytes());
    }

    /**
     * Check if a transfer syntax is the bind time feature negotiation syntax
     *
     * @param uuid UUID
     * @return boolean
     */
    private static boolean isBindTimeFeatures(UUID uuid) {
        byte[] bytes = uuid.getBytes();
        for (int i = 0; i < 8; i++)
            if (bytes[i] != BindTimeFeaturePrefix[i])
                return false;
        return true;
    }
}
