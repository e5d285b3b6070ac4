package org.syvovik.smb.server.smbv2;

import java.io.IOException;

import org.syvovik.debug.Debug;
import org.syvovik.server.core.NoPooledMemoryException;
import org.syvovik.server.filesys.FileAttribute;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TooManyFilesException;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.dcerpc.DCEBuffer;
import org.syvovik.smb.dcerpc.DCEBufferException;
import org.syvovik.smb.dcerpc.DCEPipeType;
import org.syvovik.smb.dcerpc.server.DCEPipeFile;
import org.syvovik.smb.dcerpc.server.DCEPipeHandler;
import org.syvovik.smb.server.DCERPCHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.smbv2.createctx.CreateContext;
import org.syvovik.smb.server.smbv2.createctx.MaximalAccessContext;

/**
 * IOCTL Pipe Request Handler Class
 */
public final class PipeRequestHandler {

    // IOCtl details
    private IoctlCode code;
    private FileIdentifier fileId;

    private NetworkFile file;

    // Input buffer
    private byte[] inputBuffer;
    private int inputOffset;
    private int inputLength;

    // Maximum output length
    private int maxOutput;

    private boolean isFsctl;

    // Tree connection
    private TreeConnection treeConnection;

    /**
     * Create a pipe for the named pipe create request
     *
     * @param sess      SMBSrvSession
     * @param pkt       SMBSrvPacket
     * @param smb2      SMBv2Parser
     * @param ioReq     RequestContext
     * @param params    CreateContextType
     * @param treeConn  TreeConnection
     * @return SMBSrvPacket
     */
    public final static SMBSrvPacket createPipe(SMBSrvSession sess, SMBSrvPacket pkt, SMBv2Parser smb2, RequestContext ioReq, CreateContextType params, TreeConnection treeConn) throws SMBSrvException {

        // Debug
        if ( sess.hasDebug( SMBSrvSession.Dbg.FILE))
            sess.debugPrintln( "Create IPC$ params=" + params);

        // Check if the pipe name is valid
        String pipeName = params.getPath();

        if (pipeName.startsWith("\\PIPE") == false)
            pipeName = "\\PIPE" + pipeName;

        DCEPipeType pipeType = DCEPipeType.getNameAsType(pipeName);

        if (pipeType == DCEPipeType.PIPE_INVALID)
            throw new SMBSrvException(0xC0000034);      // object name not found

        // Check if the pipe is supported
        if (DCEPipeHandler.getHandlerForType(pipeType) == null)
            throw new SMBSrvException(0xC0000022);      // access denied

        // Create the pipe file
        DCEPipeFile pipeFile = new DCEPipeFile(pipeType);
        pipeFile.setGrantedAccess(NetworkFile.Access.READ_WRITE);

        int fid = -1;

        try {

            // Add the file to the tree connection
            fid = treeConn.addFile(pipeFile, sess);
        }
        catch (TooManyFilesException ex) {

            // Too many files are open on this connection, cannot open any more files.
            throw new SMBSrvException(0xC000011F);
        }

        // Determine the parser to use for the response
        SMBv2Parser respParser = smb2;

        if (ioReq != null) {
            respParser = ioReq.getParser();
            ioReq.setFileId( fid);
        }

        // Update the create contexts returned for the pipe
        if ( params.hasLease()) {

            // Check if there is a maximal access context
            CreateContext pctx = params.getLease().findContext( org.syvovik.smb.server.smbv2.createctx.CreateContextType.MxAc);
            if ( pctx != null) {

                // Reset the context
                MaximalAccessContext dctx = (MaximalAccessContext) pctx;
                dctx.reset();
                dctx.setDefaultMaxAccess();
            }

            // Remove the durable open context, named pipes do not support durable opens
            params.getLease().removeContext( org.syvovik.smb.server.smbv2.createctx.CreateContextType.DHnQ);
        }

        // Pack the create file response
        respParser.initHeader(PacketTypeV2.Create, 0L, params.getTreeId(), sess.getSessionId());

        respParser.setPosition(64);

        respParser.packWord(89);    // structure size
        respParser.packByte(OpLockType.LEVEL_NONE.intValue());
        respParser.packZeroes( 1);  // reserved
        respParser.packInt(CreateOpenResult.OPENED.getValue());

        // Pack the file times
        if ( pipeFile.hasCreationDate())
            respParser.packNTTime(pipeFile.getCreationDate());
        else
            respParser.packZeroLong();

        if (pipeFile.hasAccessDate())
            respParser.packNTTime(pipeFile.getAccessDate());
        else
            respParser.packZeroLong();

        if (pipeFile.hasModifyDate()) {

            respParser.packNTTime(pipeFile.getModifyDate());
            respParser.packNTTime(pipeFile.getModifyDate()); // change date/time
        }
        else {
            respParser.packZeroLong();
            respParser.packZeroLong();
        }

        // Pack the file size and allocation size
        respParser.packLong(0L);    // file size

        respParser.packLong(0L);    // allocation size

        // Pack the file attributes, reparse point tag
        respParser.packInt(FileAttribute.Normal);    // normal file attribute

        respParser.packZeroInt();  // reparse point tag

        // Pack the file id
        respParser.packFileId(new FileIdentifier( fid));

        // Return the create data contexts, if available
        respParser.packCreateContexts( params.getLease());

        // Return the response packet
        return pkt;
    }

    /**
     * Write a message to a pipe
     *
     * @param sess      SMBSrvSession
     * @param pkt       SMBSrvPacket
     * @param smb2      SMBv2Parser
     * @param ioReq     RequestContext
     * @param treeConn  TreeConnection
     * @param file      NetworkFile
     * @param dataLen   int
     * @return SMBSrvPacket
     */
    public final static SMBSrvPacket writePipe(SMBSrvSession sess, SMBSrvPacket pkt, SMBv2Parser smb2, RequestContext ioReq, TreeConnection treeConn, NetworkFile file, int dataLen) throws SMBSrvException {

        // Get the pipe request header and build the response header
        DCEPipeFile pipeFile = (DCEPipeFile) file;
        DCEBuffer dceBuf = new DCEBuffer(smb2.getBuffer(), smb2.getAbsolutePosition());

        // Debug
        if ( sess.hasDebug( SMBSrvSession.Dbg.IPC))
            sess.debugPrintln( "Write pipeFile=" + pipeFile.getName() + ", fileId=" + pipeFile.getFileId()
                    + ", len=" + dataLen + ", dceCmd=0x" + Integer.toHexString(dceBuf.getHeaderValue(DCEBuffer.HDR_PDUTYPE)));

        // Read/process the pipe socket
        try {

            // Access the DCE/RPC handler
            DCERPCHandler.processDCEBuffer(sess, dceBuf, pipeFile, pkt);
        }
        catch (IOException ex) {
            throw new SMBSrvException(0xC0000022);      // access denied
        }

        // Pack the write response
        SMBv2Parser respParser = smb2;

        if (ioReq != null)
            respParser = ioReq.getParser();

        respParser.initHeader(PacketTypeV2.Write, 0L, treeConn.getId(), sess.getSessionId());

        respParser.packWord(17);
        respParser.packZeroWord();
        respParser.packInt(dataLen);
        respParser.packZeroLong();

        // Return the packet
        return pkt;
    }

    /**
     * Read a message from a pipe
     *
     * @param sess      SMBSrvSession
     * @param pkt       SMBSrvPacket
     * @param smb2      SMBv2Parser
     * @param ioReq     RequestContext
     * @param treeConn  TreeConnection
     * @param file      NetworkFile
     * @param readLen   int
     * @return SMBSrvPacket
     */
    public final static SMBSrvPacket readPipe(SMBSrvSession sess, SMBSrvPacket pkt, SMBv2Parser smb2, RequestContext ioReq, TreeConnection treeConn, NetworkFile file, int readLen) throws SMBSrvException {

        // Use the optional file access request or the packet direct
        DCEPipeFile pipeFile = (DCEPipeFile) file;

        // Debug
        if ( sess.hasDebug( SMBSrvSession.Dbg.IPC))
            sess.debugPrintln( "Read pipeFile=" + pipeFile.getName() + ", rdLen=" + readLen);

        // Determine the parser to use to build the response
        SMBSrvPacket respPkt = pkt;
        SMBv2Parser respParser = smb2;

        if (ioReq != null) {
            respPkt = ioReq.getResponsePacket();
            respParser = ioReq.getParser();
        }

        // Return any buffered data from the last pipe transaction
        if (pipeFile.hasBufferedData()) {

            // Pack the available response data
            DCEBuffer dceOut = pipeFile.getBufferedData();
            int outLen = dceOut.getLength();

            // Set the DCE/RPC packet flags (first and last fragment) and the fragment length
            dceOut.setHeaderValue(DCEBuffer.HDR_FLAGS, DCEBuffer.FLG_ONLYFRAG);
            dceOut.setHeaderValue(DCEBuffer.HDR_FRAGLEN, dceOut.getLength());

            // Check if the SMB reply packet buffer is large enough, if not then allocate a temporary buffer
            respParser.resetBodyPosition();
            int bodyLen = respParser.bytesRemaining();

            if ((bodyLen - 17) < outLen && ioReq == null) {

                // Allocate a temporary response packet using the received packet buffer
                try {
                    respPkt = sess.getPacketPool().allocatePacket((respParser.getAbsolutePosition() + 17 + outLen), pkt);
                    respPkt.setParser( SMBSrvPacket.Version.V2);
                    respParser = (SMBv2Parser) respPkt.getParser();
                }
                catch ( NoPooledMemoryException ex) {
                    throw new SMBSrvException(0xC0000023);  // buffer too small
                }
            }

            // Debug
            if ( sess.hasDebug( SMBSrvSession.Dbg.IPC))
                sess.debugPrintln( "  Buffered data available=" + outLen);

            // Copy the buffered response data
            if ( readLen > outLen)
                readLen = outLen;

            // Build the read response
            byte[] buf = respPkt.getBuffer();

            respParser.initHeader(PacketTypeV2.Read, 0L, treeConn.getId(), sess.getSessionId());

            respParser.packWord(17);    // 17 bytes of data with structure

            respParser.packByte(80);  // data offset to start of return data
            respParser.packZeroByte(); // flags

            // Save the position of the data length field
            int dataBlockPos = respParser.getPosition();
            respParser.setPosition(80);

            try {
                dceOut.copyData(buf, respParser.getAbsolutePosition(), readLen);
            }
            catch ( DCEBufferException ex) {
                Debug.println(ex);
                throw new SMBSrvException(0xC000014B);      // pipe broken
            }

            // Reset the position to set the data length
            respParser.setPosition(dataBlockPos);

            respParser.packInt(readLen);
            respParser.packZeroLong();

            // Update the response buffer pointer
            respParser.setPosition( 80 + readLen);

            // Clear the buffered data
            if ( dceOut.getAvailableLength() == 0)
                pipeFile.setBufferedData(null);
        }
        else {

            // Debug
            if ( sess.hasDebug( SMBSrvSession.Dbg.IPC))
                sess.debugPrintln("  No buffered data available");

            // Build the read response
            respParser.initHeader(PacketTypeV2.Read, 0L, treeConn.getId(), sess.getSessionId());

            respParser.packWord(17);    // 17 bytes of data with structure
            respParser.packByte(80);  // data offset to start of data
            respParser.packZeroByte(); // flags
            respParser.packZeroInt();  // no data returned
            respParser.packZeroLong(); // reserved
        }

        // Return the response packet
        return respPkt;
    }

    /**
     * Construct a pipe request handler
     *
     * @param code IoctlCode
     * @param fid FileIdentifier
     * @param treeConn TreeConnection
     * @param inBuf byte[]
     * @param inOff int
     * @param inLen int
     * @param maxOut int
     * @param fs boolean
     */
    public PipeRequestHandler( IoctlCode code, FileIdentifier fid, TreeConnection treeConn, byte[] inBuf, int inOff, int inLen, int maxOut, boolean fs) {
        this.code = code;
        fileId = fid;
        treeConnection = treeConn;
        inputBuffer = inBuf;
        inputOffset = inOff;
        inputLength = inLen;
        maxOutput  = maxOut;
        isFsctl = fs;
    }

    /**
     * Return the request code
     *
     * @return IoctlCode
     */
    public final IoctlCode getCode() { return code; }

    /**
     * Return the file id
     *
     * @return FileIdentifier
     */
    public final FileIdentifier getFileId() { return fileId; }

    /**
     * Check if there is an open file specified in the request
     *
     * @return boolean
     */
    public final boolean hasFile() { return file != null ? true : false; }

    /**
     * Return the open file specified in the request
     *
     * @return NetworkFile
     */
    public final NetworkFile getFile() { return file; }

    /**
     * Return the tree connection
     *
     * @return TreeConnection
     */
    public final TreeConnection getTreeConnection() { return treeConnection; }

    /**
     * Check if there is input data
     *
     * @return boolean
     */
    public final boolean hasInput() { return inputBuffer != null ? true : false; }

    /**
     * Return the input buffer
     *
     * @return byte[]
     */
    public final byte[] getInputBuffer() { return inputBuffer; }

    /**
     * Return the input offset
     *
     * @return int
     */
    public final int getInputOffset() { return inputOffset; }

    /**
     * Return the input data length
     *
     * @return int
     */
    public final int getInputLength() { return inputLength; }

    /**
     * Return the maximum output length
     *
     * @return int
     */
    public final int getMaxOutput() { return maxOutput; }

    /**
     * Set the file to the open file specified in the request
     *
     * @param file NetworkFile
     */
    public final void setFile( NetworkFile file) { this.file = file; }

    /**
     * Return the IOCTLRequest as a string
     *
     * @return String
     */
    @Override
    public final String toString() {
        StringBuffer str = new StringBuffer();

        str.append("[IOCtl code=");
        str.append(code.name());

        str.append(", fileId=");
        str.append(fileId.toString());

        if ( hasFile()) {
            str.append(", file=");
            str.append(file.getFullName());
        }

        str.append(", input=");
        if ( hasInput()) {
            str.append(inputOffset);
            str.append("/");
            str.append(inputLength);
        }
        else
            str.append("None");

        str.append(", maxOutput=");
        str.append(maxOutput);

        if ( isFsctl)
            str.append(" FSCTL");

        str.append("]");

        return str.toString();
    }
}
