package org.syvovik.smb.server.smbv2;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;

import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.ShareType;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.version.FileVersionInfo;
import org.syvovik.server.filesys.version.VersionInterface;
import org.syvovik.smb.Dialect;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.dcerpc.DCEBuffer;
import org.syvovik.smb.dcerpc.DCEBufferException;
import org.syvovik.smb.dcerpc.UUID;
import org.syvovik.smb.dcerpc.server.DCEPipeFile;
import org.syvovik.smb.server.DCERPCHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.smbv2.licence.GmtTimestamp;
import org.syvovik.smb.server.smbv2.config.SMBV2ConfigSection;
import org.syvovik.util.DataBuffer;
import org.syvovik.util.HexDump;

/**
 * IOCTL Processing Handler Class
 */
public final class RequestContext {

    // Response packet
    private SMBSrvPacket respPacket;

    // Tree connection and file id referenced by the packet
    private TreeConnection treeConnection;
    private int fileId;

    // Credits to return to the client
    private int credits;

    // Command of the last request processed in the context
    private int lastCommand = -1;

    /**
     * Process an IOCtl
     *
     * @param sess      SMBSrvSession
     * @param ctlReq    IpcRequest
     * @param smb2Parser SMBv2Parser
     */
    public static final void processIOControl(SMBSrvSession sess, IpcRequest ctlReq, SMBv2Parser smb2Parser) throws SMBSrvException {

        // Determine which IOCTL request is being requested
        IOCtl ctlCode = ctlReq.getIOControl();

        switch (ctlCode) {

            /**
             * Determine which pipe the IOCTL is being issued against
             */
            case PipeTransceive:
                if (ctlReq.hasInputBuffer() && ctlReq.getInputLength() != 0) {

                    // Determine if there is a valid file id to process the IO control for
                    if ( ctlReq.hasFile() && ctlReq.getTreeConnection().getSharedDevice().getType() == ShareType.ADMINPIPE) {

                        // Get the pipe request header and build the response header
                        DCEPipeFile pipeFile = (DCEPipeFile) ctlReq.getFile();
                        DCEBuffer dceBuf = new DCEBuffer(ctlReq.getInputBuffer(), ctlReq.getInputOffset());

                        // Debug
                        if (sess.hasDebug(SMBSrvSession.Dbg.IPC))
                            sess.debugPrintln("IOCtl pipe transceive pipeFile=" + pipeFile.getName() + ", fileId=" + pipeFile.getFileId()
                                    + ", len=" + ctlReq.getInputLength() + ", dceCmd=0x"
                                    + Integer.toHexString(dceBuf.getHeaderValue(DCEBuffer.HDR_PDUTYPE)));

                        // Read/process the pipe socket
                        try {

                            // Access the DCE/RPC handler
                            DCERPCHandler.processDCEBuffer(sess, dceBuf, pipeFile, null);
                        }
                        catch (IOException ex) {
                            throw new SMBSrvException( 0xC0000022);     // access denied
                        }

                        // Check if there is response data to return
                        SMBv2Parser respParser = smb2Parser;

                        // Generate the response
                        respParser.initHeader(PacketTypeV2.IOCtl, 0L, ctlReq.getTreeConnection().getId(), sess.getSessionId());
                        respParser.packWord(49);
                        respParser.packZeroWord();
                        respParser.packInt(ctlReq.getIOControl().intValue());
                        respParser.packFileId(ctlReq.getFileId());
                        respParser.packInt(112);
                        respParser.packZeroInt();
                        respParser.packInt(112);

                        if (pipeFile.hasBufferedData()) {

                            // Pack the available response data
                            DCEBuffer dceOut = pipeFile.getBufferedData();
                            int outLen = dceOut.getLength();

                            // Set the DCE/RPC packet flags (first and last fragment) and the fragment length
                            dceOut.setHeaderValue(DCEBuffer.HDR_FLAGS, DCEBuffer.FLG_ONLYFRAG);
                            dceOut.setHeaderValue(DCEBuffer.HDR_FRAGLEN, dceOut.getLength());

                            // Pack the output length
                            respParser.packInt(outLen);

                            // Pack the reserved longword
                            respParser.packZeroLong();

                            // Pack the DCE/RPC response
                            try {

                                // Copy the response data to the output buffer
                                dceOut.copyData(respParser.getBuffer(), respParser.getAbsolutePosition(), outLen);
                                respParser.skipBytes( outLen);
                            }
                            catch (DCEBufferException ex) {

                                // Return an error status
                                setErrorStatus( respParser, 0xC000014B);    // pipe broken
                            }
                        }
                        else {

                            // No output data
                            respParser.packZeroInt();
                            respParser.packZeroLong();
                        }
                    }
                    else
                        setErrorStatus( smb2Parser, 0xC000000D);    // invalid parameter
                }
                else
                    setErrorStatus( smb2Parser, 0xC000000D);        // invalid parameter
                break;

            /**
             * Determine if the named pipe is available
             */
            case PipeWait:
                if (!ctlReq.hasInputBuffer()) {
                    setErrorStatus( smb2Parser, 0xC000000D);        // invalid parameter
                    return;
                }

                // Unpack the pipe wait request
                FsctlPipeWaitRequest waitReq = new FsctlPipeWaitRequest();

                DataBuffer pktBuf = new DataBuffer(ctlReq.getInputBuffer(), ctlReq.getInputOffset(), ctlReq.getInputLength());
                waitReq.readFrom(pktBuf);

                // Return an error as named pipe wait is not supported
                setErrorStatus( smb2Parser, 0xC000019C);
                break;

            /**
             * Validate the negotiate information
             */
            case ValidateNegotiateInfo:

                // Get the client capabilities, client GUID, security mode and dialect array from the input buffer
                DataBuffer reqBuf = new DataBuffer(ctlReq.getInputBuffer(), ctlReq.getInputOffset(), ctlReq.getInputLength());

                int clientCaps = reqBuf.getInt();
                UUID clientGUID = new UUID(reqBuf.getBuffer(), reqBuf.getPosition());
                reqBuf.skipBytes( 16);
                int secMode = reqBuf.getShort();

                int dialectCnt = reqBuf.getShort();
                int[] dialects = new int[dialectCnt];

                for (int i = 0; i < dialectCnt; i++)
                    dialects[i] = reqBuf.getShort();

                // Debug
                if (sess.hasDebug(SMBSrvSession.Dbg.IPC))
                    sess.debugPrintln("IOCtl validate negotiate info capabs=0x" + Integer.toHexString(clientCaps) + ", clientGUID=" + clientGUID + ", secMode=0x"
                            + Integer.toHexString(secMode) + ", dialects=" + dialectCnt);

                // Write the validate negotiate info response to return our negotiate information
                SMBv2Parser respParser = smb2Parser;

                respParser.initHeader(PacketTypeV2.IOCtl, 0L, ctlReq.getTreeConnection().getId(), sess.getSessionId());

                // SMB2 IOCTL response format
                respParser.packWord(0x31);              // structure size
                respParser.packZeroWord();             // reserved
                respParser.packInt(ctlReq.getIOControl().intValue());    // control code
                respParser.packMaxGuid();              // not used
                respParser.packInt(0x70);               // data offset
                respParser.packZeroInt();              // input count
                respParser.packInt(0x70);               // output offset
                respParser.packInt(24);                 // output count
                respParser.packZeroLong();             // flags

                // VALIDATE_NEGOTIATE_INFO response data
                respParser.packInt(sess.getProtocolHandler().getServerCapabilities());                      // capabilities
                respParser.packBytes(sess.getSMBServer().getServerGUID().getBytes());                       // server GUID

                // Get the security mode, add the signing required bit if signing is required
                SMBV2ConfigSection v2Config = (SMBV2ConfigSection) sess.getSMBServer().getConfiguration().getConfigSection( "SMBv2");

                int svrSecurity = 1;

                if (( v2Config != null && v2Config.isPacketSigningRequired()) || ( secMode & 2) != 0) {

                    // Turn on the signing required flag
                    svrSecurity += 2;
                }
                respParser.packByte(svrSecurity);
                respParser.packZeroByte();

                respParser.packWord(Dialect.SMB2IdToDialect(sess.getProtocolHandler().getDialect()));    // negotiated dialect
                break;

            /**
             * Get the previous versions of a file
             */
            case SrvEnumerateSnapshots:
                enumerateSnapshots( sess, ctlReq, smb2Parser);
                break;

            /**
             * Create/query/delete an object id
             */
            case GetOrCreateObjectId:
            case DeleteObjectId:
                setErrorStatus( smb2Parser, 0xC0000010);    // invalid device request
                break;

            // Get an object id
            case GetObjectId:

                // Return an invalid device request error
                setErrorStatus( smb2Parser, 0xC0000010);
                break;

            // Get the DFS referrals for a path
            case DFSGetReferrals:

                // DFS is not supported
                setErrorStatus( smb2Parser, 0xC000019C);
                break;

            // Get a reparse point
            case GetReparsePoint:
                setErrorStatus( smb2Parser, 0xC0000010);
                break;

            // Read file USN data
            case ReadFileUSNData:
                setErrorStatus( smb2Parser, 0xC0000010);
                break;

            // Write USN close record
            case WriteUSNCloseRecord:
                setErrorStatus( smb2Parser, 0xC0000010);
                break;

            // Offload read/write
            case OffloadRead:
            case OffloadWrite:
                setErrorStatus( smb2Parser, 0xC0000010);
                break;

            // Unsupported IOCtl requests
            default:

                // Return an error status
                setErrorStatus( smb2Parser, 0xC00000BB);    // not supported
                break;
        }
    }

    /**
     * Enumerate previous versions/snapshots of a file
     *
     * @param sess      SMBSrvSession
     * @param ctlReq    IpcRequest
     * @param smb2Parser SMBv2Parser
     */
    private static final void enumerateSnapshots(SMBSrvSession sess, IpcRequest ctlReq, SMBv2Parser smb2Parser) {

        // Make sure there is a file id
        if ( ctlReq.hasFile() == false) {
            setErrorStatus( smb2Parser, 0xC000000D);    // invalid parameter
            return;
        }

        // Debug
        if (sess.hasDebug(SMBSrvSession.Dbg.IPC))
            sess.debugPrintln("IOCtl enumerate snapshots, path=" + ctlReq.getFile().getFullName());

        // Access the disk interface, check if it supports file snapshots/previous versions
        DiskInterface disk;

        try {
            disk = (DiskInterface) ctlReq.getTreeConnection().getSharedDevice().getInterface();
        }
        catch (InvalidDeviceInterfaceException ex) {

            // Invalid device interface
            setErrorStatus( smb2Parser, 0xC000000D);
            return;
        }

        // Check if the disk interface supports previous versions/snapshots
        if (disk instanceof VersionInterface) {

            // Get the list of old file versions/snapshots
            VersionInterface verDisk = (VersionInterface) disk;
            List<FileVersionInfo> verList = null;

            try {

                // Get the old file version details
                verList = verDisk.getPreviousVersions(sess, ctlReq.getTreeConnection(), ctlReq.getFile());
            }
            catch (IOException ex) {

                // DEBUG
                if (sess.hasDebug(SMBSrvSession.Dbg.ERROR))
                    sess.debugPrintln("IOCtl error getting previous version list, ex=" + ex.toString());
            }

            // Determine how many version details can be returned
            int verSize = 0;
            int verCnt = 0;

            if (verList != null && verList.size() > 0) {

                // Calculate the size of the data buffer for the response
                verSize = 2;
                verCnt = verList.size();
                verSize += (verList.size() * 50);

                // Check if we can return the previous version list
                if ((verSize + 12) > ctlReq.getMaxOutput()) {

                    // Cannot return the previous version list
                    verCnt = 0;
                }
            }

            // Pack the IOCTL response
            smb2Parser.initHeader(PacketTypeV2.IOCtl, 0L, ctlReq.getTreeConnection().getId(), sess.getSessionId());
            smb2Parser.packWord(0x31);
            smb2Parser.packZeroWord();
            smb2Parser.packInt(ctlReq.getIOControl().intValue());
            smb2Parser.packFileId(ctlReq.getFileId());
            smb2Parser.packInt(112);
            smb2Parser.packZeroInt();
            smb2Parser.packInt(112);

            // Calculate, and pack, the data length
            if (verCnt > 0)
                smb2Parser.packInt((4 + 4 + 4 + verSize));
            else
                smb2Parser.packInt(16);

            // Write the reserved longword
            smb2Parser.packZeroLong();

            // Write the snapshot count, if there are snapshots available
            smb2Parser.packInt(verList != null ? verList.size() : 0);

            // Write the snapshots returned count and the required snapshot buffer size
            smb2Parser.packInt(verCnt);
            smb2Parser.packInt(verSize);

            // Pack the snapshot string array
            if (verCnt > 0) {

                // Sort the version/snapshot list
                if ( verList.size() > 1)
                    Collections.sort(verList);

                // Pack the version details
                for (FileVersionInfo verInfo : verList) {

                    // Format the version/snapshot tokens
                    String token = GmtTimestamp.formatTimestamp(verInfo.getTimestamp());
                    if (token != null && token.length() > 0)
                        smb2Parser.packString(token, true, true);
                }

                // Add an additional null terminator
                smb2Parser.packZeroWord();
            }
            else {

                // Write the array length
                smb2Parser.packZeroInt();
            }
        }
        else {

            // Do not support previous version enumeration
            setErrorStatus( smb2Parser, 0xC00000BB);    // not supported
        }
    }

    /**
     * Set the error status in the response packet
     *
     * @param smb2Parser SMBv2Parser
     * @param status int
     */
    private static final void setErrorStatus( SMBv2Parser smb2Parser, int status) {
        smb2Parser.setStatus( status);
        smb2Parser.packErrorBody();
    }

    /**
     * Construct an IOCTL processing handler
     *
     * @param treeConn  TreeConnection
     * @param respPkt   SMBSrvPacket
     */
    public RequestContext(TreeConnection treeConn, SMBSrvPacket respPkt) {

        // Save the response packet
        respPacket = respPkt;

        // Save the tree connection
        treeConnection = treeConn;

        // Clear the file id
        fileId = -1;
    }

    /**
     * Return the response packet
     *
     * @return SMBSrvPacket
     */
    public final SMBSrvPacket getResponsePacket() {
        return respPacket;
    }

    /**
     * Return the packet parser
     *
     * @return SMBv2Parser
     */
    public final SMBv2Parser getParser() {
        return (SMBv2Parser) respPacket.getParser();
    }

    /**
     * Return the tree connection
     *
     * @return TreeConnection
     */
    public final TreeConnection getTreeConnection() {
        return treeConnection;
    }

    /**
     * Determine if the file id is valid
     *
     * @return boolean
     */
    public final boolean hasFileId() {
        return fileId != -1 ? true : false;
    }

    /**
     * Return the file id specified in the original request
     *
     * @return int
     */
    public final int getFileId() {
        return fileId;
    }

    /**
     * Set the file id in the original request
     *
     * @param fid int
     */
    public final void setFileId(int fid) {
        fileId = fid;
    }

    /**
     * Check if the request is related to the previous request of the compound, that is a file
     * id from an earlier part is available for it
     *
     * @return boolean
     */
    public final boolean isRelated() {
        return hasFileId();
    }

    /**
     * Check if the response is an async response
     *
     * @return boolean
     */
    public final boolean isAsync() {
        return (getParser().getFlags() & 0x02) != 0;
    }

    /**
     * Set the command of the last request processed in the context, -1 clears it
     *
     * @param cmd int
     */
    public final void setLastCommand(int cmd) {
        lastCommand = cmd;
    }

    /**
     * Add to the credits returned to the client
     *
     * @param cred int
     */
    public final void addCredits(int cred) {
        credits += cred;
    }

    /**
     * Return the number of credits to return to the client for the current request
     *
     * @return int
     */
    public final int getCredits() {
        return credits;
    }

    /**
     * Return the IOCTL handler as a string
     *
     * @return String
     */
    @Override
    public final String toString() {
        StringBuffer str = new StringBuffer();

        str.append("[Compound respPkt=");
        str.append(respPacket.toString());
        str.append(", tree=");
        str.append(treeConnection);
        str.append(", file=");

        if (hasFileId())
            str.append(fileId);
        else
            str.append("none");

        str.append(", reqCredits=");
        str.append(credits);
        str.append("]");
        return str.toString();
    }

    /**
     * Verify the signature in the received packet
     *
     * @param sess      SMBSrvSession
     * @param rxBuffer  byte[]
     * @param rxOffset  int
     * @param rxLen     int
     * @param smb2Parser SMBv2Parser
     * @param vc        SMBVirtualCircuit
     * @return boolean
     */
    public static boolean verifySignature(SMBSrvSession sess, byte[] rxBuffer, int rxOffset, int rxLen, SMBv2Parser smb2Parser, SMBVirtualCircuit vc) {

        // Access the signing context
        Mac signContext = (Mac) vc.getAttribute("SMBV2SigningContext");
        if ( signContext == null) {
            if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                sess.debugPrintln("No signing context (verify)");
            return false;
        }

        // Extract the received signature, and zero out the signature field
        byte[] rxSignature = smb2Parser.getSignature();
        smb2Parser.setSignature(null);

        try {

            // Use the MAC to create a signature using the supplied input
            byte[] calcSignature = null;

            synchronized (signContext) {
                signContext.update(rxBuffer, rxOffset, rxLen);
                calcSignature = signContext.doFinal();
            }

            // Compare the calculated signature to the received signature
            int idx = 0;

            while (idx < 16 && rxSignature[idx] == calcSignature[idx])
                idx++;

            if (idx < 16) {
                if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING)) {
                    sess.debugPrintln("Verify signature mismatch:");
                    sess.debugPrintln("Received length=" + rxLen + ", offset=" + rxOffset);
                    sess.debugPrintln("Virtual circuit=" + vc);
                    sess.debugPrintln("  Received sig: " + HexDump.hexString(rxSignature));
                    sess.debugPrintln("Calculated sig: " + HexDump.hexString(calcSignature, 16, ""));
                }

                return false;
            }
        }
        catch (Exception ex) {

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                sess.debugPrintln("Verify signing error: " + ex);
            return false;
        }

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
            sess.debugPrintln("Verified signature");

        // Signature verified okay
        return true;
    }

    /**
     * Generate a signature for the response packet
     *
     * @param sess      SMBSrvSession
     * @param txBuffer  byte[]
     * @param txOffset  int
     * @param txLen     int
     * @param smb2Parser SMBv2Parser
     * @param vc        SMBVirtualCircuit
     */
    public static void generateSignature(SMBSrvSession sess, byte[] txBuffer, int txOffset, int txLen, SMBv2Parser smb2Parser, SMBVirtualCircuit vc) {

        // Get the signing context and generate the signature
        Mac signContext = (Mac) vc.getAttribute("SMBV2SigningContext");

        if ( signContext == null) {
            if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                sess.debugPrintln("No signing context (generate)");
            return;
        }

        try {

            // Zero out the signature field in the response packet
            smb2Parser.setSignature(null);

            // Set the signed packet status bit
            smb2Parser.setFlags(smb2Parser.getFlags() | 8);

            // Use the MAC to create a signature using the supplied output buffer
            if ( sess.hasDebug( SMBSrvSession.Dbg.SIGNING))
                sess.debugPrintln("Response length=" + txLen);

            byte[] txSignature = null;

            synchronized (signContext) {
                signContext.update(txBuffer, txOffset, txLen);
                txSignature = signContext.doFinal();
            }

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                sess.debugPrintln("Generated signature: " + HexDump.hexString(txSignature, 16, "") + ", len=" + txLen);

            smb2Parser.setSignature(txSignature);
        }
        catch (Exception ex) {

            // Debug
            if (sess.hasDebug(SMBSrvSession.Dbg.SIGNING))
                sess.debugPrintln("Generate signature error: " + ex);
        }
    }
}
