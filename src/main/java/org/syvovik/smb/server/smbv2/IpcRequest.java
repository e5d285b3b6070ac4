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
import org.syvovik.smb.server.smbv2.createctx.CreateContextType;
import org.syvovik.smb.server.smbv2.createctx.CreateContext;
import org.syvovik.smb.server.smbv2.createctx.MaximalAccessContext;

/**
 * IPC Request Class
 *
 */
public final class IpcRequest {

    //	I/O control code
    private IOCtl ioControl;

    //	File identifier
    private FileIdentifier fileId;

    //	Associated file
    private NetworkFile file;

    //	Input data for the I/O control command
    private byte[] inputBuffer;

    //	Offset of input data and actual length of the buffer data
    private int inputOffset;
    private int inputLength;

    //	Maximum output data length for the I/O control
    private int maxOutput;

    //	FSCTL/IOCTL flag
    private boolean fsctl;

    //	Tree connection
    private TreeConnection treeConnection;

    /**
     * Create a new IOCTL request.
     *
     * @param code       IOCtl
     * @param fid        FileIdentifier
     * @param tree       TreeConnection
     * @param buf        byte[]
     * @param off        int
     * @param len        int
     * @param maxLen     int
     * @param isFSCTL    boolean
     */
    public IpcRequest(final IOCtl code, final FileIdentifier fid, TreeConnection tree, byte[] buf, int off, int len, int maxLen, boolean isFSCTL) {
        // Values are stored as given, with no checks. The input buffer is kept by reference, and
        // only inputLength bytes from inputOffset are meant as valid data.
        ioControl = code;
        fileId = fid;
        treeConnection = tree;
        inputBuffer = buf;
        inputOffset = off;
        inputLength = len;
        maxOutput = maxLen;
        fsctl = isFSCTL;
    }

    /**
     * Return the I/O control command code.
     *
     * @return IOCtl
     */
    public final IOCtl getIOControl() {
        return ioControl;
    }

    /**
     * Return the file id used for the I/O control.
     *
     * @return FileIdentifier
     */
    public final FileIdentifier getFileId() {
        return fileId;
    }

    /**
     * Determine if the I/O control has an associated open file.
     *
     * @return boolean
     */
    public final boolean hasFile() {
        // This is true only after setFile has been called with a non-null file.
        return file != null ? true : false;
    }

    /**
     * Return the associated file details, else null.
     *
     * @return NetworkFile
     */
    public final NetworkFile getFile() {
        return file;
    }

    /**
     * Return the tree connection used by the I/O control command.
     *
     * @return TreeConnection
     */
    public final TreeConnection getTreeConnection() {
        return treeConnection;
    }

    /**
     * Determine if there is an input data buffer for the I/O control.
     *
     * @return boolean
     */
    public final boolean hasInputBuffer() {
        return inputBuffer != null ? true : false;
    }

    /**
     * Return the input data buffer for the I/O control.
     *
     * @return byte[]
     */
    public final byte[] getInputBuffer() {
        return inputBuffer;
    }

    /**
     * Return the input data offset
     *
     * @return int
     */
    public final int getInputOffset() {
        return inputOffset;
    }

    /**
     * Return the length of the valid input data buffer
     *
     * @return int
     */
    public final int getInputLength() {
        return inputLength;
    }

    /**
     * Return the maximum length of output data to be returned.
     *
     * @return int
     */
    public final int getMaxOutput() {
        return maxOutput;
    }

    /**
     * Set the associated file details for the I/O control.
     *
     * @param f NetworkFile
     */
    public final void setFile(NetworkFile f) {
        file = f;
    }

    /**
     * Create a named pipe file.
     *
     * @param sess SMBSrvSession
     * @param smbPkt SMBSrvPacket
     * @param smbParser SMBv2Parser
     * @param reqCtx RequestContext
     * @param params SmbFileOpenParams
     * @param tree TreeConnection
     * @return SMBSrvPacket
     * @exception SMBSrvException SMB error
     */
    public static final SMBSrvPacket createPipe(SMBSrvSession sess, SMBSrvPacket smbPkt, SMBv2Parser smbParser,
                                                RequestContext reqCtx, SmbFileOpenParams params, TreeConnection tree)
            throws SMBSrvException {

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.FILE)) {
            sess.debugPrintln("Create IPC$ params=" + params);
        }

        // Make sure the pipe name is correct
        String pipeName = params.getPath();

        // A path without the "\PIPE" prefix gets it prepended, so "\srvsvc" becomes
        // "\PIPE\srvsvc". The check is case-sensitive.
        if (pipeName.startsWith( "\\PIPE" ) == false) {
            pipeName = "\\PIPE" + pipeName;
        }

        // Validate the pipe name
        DCEPipeType pipeTyp = DCEPipeType.getNameAsType( pipeName );

        // The name is checked before the handler, so an unknown name reports object not found,
        // while a known pipe with no handler reports access denied.
        if ( pipeTyp == DCEPipeType.PIPE_INVALID)
            throw new SMBSrvException(0xC0000034);      // object name not found
        if ( DCEPipeHandler.getHandlerForType( pipeTyp) == null)
            throw new SMBSrvException(0xC0000022);      // access denied

        //  Allocate a file id for the new file
        DCEPipeFile pipeFile = new DCEPipeFile( pipeTyp);
        // Pipes always get read/write access, whatever access the create request asked for.
        pipeFile.setGrantedAccess(NetworkFile.Access.READ_WRITE);

        //  Allocate a file handle slot for the new file.
        int fid;

        // The file id must be allocated before the response is packed, because the response
        // returns it to the client.
        try {

            // Allocate an id for the new file
            fid = tree.addFile( pipeFile, sess);
        }
        catch (TooManyFilesException ex) {
            //  Too many files are open on this connection, cannot open any more files.
            throw new SMBSrvException(0xC000011F);      // too many opened files
        }

        // Check if we are using the request context parser
        SMBv2Parser v2Parser = smbParser;
        // With a request context, the response goes through the context's parser, and the new file
        // id is recorded on the context.
        if ( reqCtx != null) {

            // Get the request context parser
            v2Parser = reqCtx.getParser();

            // Set the file id for the file being created
            reqCtx.setFileId( fid);
        }

        // Check if there are any create contexts
        if ( params.hasCreateContexts()) {

            // Get a maximal access context, if present
            CreateContext maxAccessCtx = params.getCreateContexts().findContext( CreateContextType.MxAc);
            if ( maxAccessCtx != null) {

                // Check if the context was passed the request, if so then we can reuse and pass back to the client
                MaximalAccessContext maxCtx = (MaximalAccessContext) maxAccessCtx;
                // The client's own maximal access context is reused. It is reset and filled with
                // default access, then packed back into the response.
                maxCtx.reset();

                // Set the maximal access flags
                maxCtx.setDefaultMaxAccess();
            }

            // Remove any durable handle context, we do not support the context for named pipes
            params.getCreateContexts().removeContext( CreateContextType.DHnQ);
        }

        //	Build the create named pipe response
        v2Parser.initHeader(PacketTypeV2.Create, 0, params.getTreeId(), sess.getSessionId());
        // The body starts after the 64-byte SMB2 header, and 89 is the create response structure
        // size.
        v2Parser.setPosition(64);
        v2Parser.packWord(89);
        // Named pipes are never granted an oplock. The zero byte after it is the flags field.
        v2Parser.packByte(OpLockType.LEVEL_NONE.intValue());
        v2Parser.packZeroes( 1 );
        v2Parser.packInt( CreateAction.OPENED.intValue());  // Response flag, OPENED

        //	Pack the file timestamp values
        if ( pipeFile.hasCreationDate())
            v2Parser.packNTTime( pipeFile.getCreationDate());
        else
            v2Parser.packZeroLong();
        if ( pipeFile.hasAccessDate())
            v2Parser.packNTTime( pipeFile.getAccessDate());
        else
            v2Parser.packZeroLong();
        // The last write time and the change time are both taken from the modify date. Without a
        // modify date, both are zero.
        if ( pipeFile.hasModifyDate()) {
            v2Parser.packNTTime( pipeFile.getModifyDate());
            v2Parser.packNTTime( pipeFile.getModifyDate());
        }
        else {
            v2Parser.packZeroLong();
            v2Parser.packZeroLong();
        }

        //	Pack the file sizes
        v2Parser.packLong(0); // Allocation size
        v2Parser.packLong(0); // Actual size

        //	Return NTFS file attributes
        v2Parser.packInt(FileAttribute.Normal);
        v2Parser.packZeroInt(); // reserved

        //	Pack the file id
        v2Parser.packFileId( new FileIdentifier( fid));

        //  Pack any create context(s)
        v2Parser.packCreateContexts( params.getCreateContexts());

        //	Return the response packet
        return smbPkt;
    }

    /**
     * Process a write to a named pipe.
     *
     * @param sess SMBSrvSession
     * @param smbPkt SMBSrvPacket
     * @param smbParser SMBv2Parser
     * @param reqCtx RequestContext
     * @param tree TreeConnection
     * @param pipeFile NetworkFile
     * @param wrLen int
     * @return SMBSrvPacket
     * @exception SMBSrvException SMB error
     */
    public static final SMBSrvPacket writePipe(SMBSrvSession sess, SMBSrvPacket smbPkt, SMBv2Parser smbParser,
                                               RequestContext reqCtx, TreeConnection tree, NetworkFile pipeFile, int wrLen)
            throws SMBSrvException {

        // Access the pipe file details
        DCEPipeFile dcePipe = (DCEPipeFile) pipeFile;

        //	Get the DCE/RPC buffer details
        DCEBuffer dceBuf = new DCEBuffer(smbParser.getBuffer(), smbParser.getAbsolutePosition());

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.IPC)) {
            sess.debugPrintln("Write pipeFile=" + dcePipe.getName() + ", fileId=" + dcePipe.getFileId() +
                    ", len=" + wrLen + ", dceCmd=0x" + Integer.toHexString(dceBuf.getHeaderValue(DCEBuffer.HDR_PDUTYPE)));   // PDU type
        }

        //	Process the DCE/RPC request
        try {
            // The DCE/RPC data is read in place from the request buffer at the parser's current
            // position. Any IOException is reported as access denied, and no write response is
            // built in that case.
            DCERPCHandler.processDCEBuffer(sess, dceBuf, dcePipe, smbPkt);
        } catch (IOException ex) {

            //	Could not process the DCE/RPC request
            throw new SMBSrvException(0xC0000022);      // access denied
        }

        //  Check if we are using the request context parser
        SMBv2Parser v2Parser = smbParser;
        // With a request context, the write response goes through the context's parser, not the
        // request parser.
        if ( reqCtx != null)
            v2Parser = reqCtx.getParser();

        //	Return, write pipe success
        v2Parser.initHeader(PacketTypeV2.Write, 0, tree.getId(), sess.getSessionId());
        // 17 is the write response structure size. The count returned is always the full wrLen
        // passed in.
        v2Parser.packWord( 17);
        v2Parser.packZeroWord();        // reserved
        v2Parser.packInt( wrLen);
        v2Parser.packZeroLong();        // remaining length

        //	Return the response packet
        return smbPkt;
    }

    /**
     * Process a read from a named pipe.
     *
     * @param sess SMBSrvSession
     * @param smbPkt SMBSrvPacket
     * @param smbParser SMBv2Parser
     * @param reqCtx RequestContext
     * @param tree TreeConnection
     * @param pipeFile NetworkFile
     * @param rdLen int
     * @return SMBSrvPacket
     * @exception SMBSrvException SMB error
     */
    public static final SMBSrvPacket readPipe(SMBSrvSession sess, SMBSrvPacket smbPkt, SMBv2Parser smbParser,
                                              RequestContext reqCtx, TreeConnection tree, NetworkFile pipeFile, int rdLen)
            throws SMBSrvException {

        // Access the pipe file details
        DCEPipeFile dcePipe = (DCEPipeFile) pipeFile;

        // DEBUG
        if (sess.hasDebug(SMBSrvSession.Dbg.IPC)) {
            sess.debugPrintln("Read pipeFile=" + dcePipe.getName() + ", rdLen=" + rdLen);
        }

        //  Check if we are using the request context packet/parser
        SMBv2Parser v2Parser = smbParser;
        // With a request context, the context's packet is returned and its parser is used.
        // Otherwise the request packet is reused.
        SMBSrvPacket rspPkt  = smbPkt;

        if ( reqCtx != null) {
            rspPkt  = reqCtx.getResponsePacket();
            v2Parser = reqCtx.getParser();
        }

        // Check if there are buffered data blocks for the pipe
        if ( dcePipe.hasBufferedData()) {

            // Get the buffered data output block
            DCEBuffer dceBuf = dcePipe.getBufferedData();
            // The buffered length is read once here and drives the space check, the packet size
            // and the clamp on rdLen.
            int buflen   = dceBuf.getLength();

            // Update the DCE/RPC header with the correct fragment details
            dceBuf.setHeaderValue( DCEBuffer.HDR_FLAGS, DCEBuffer.FLG_ONLYFRAG);                       // packet flags
            // Flags value 3 marks the buffered data as a single first-and-last fragment, so the
            // fragment length is the whole buffer length.
            dceBuf.setHeaderValue( DCEBuffer.HDR_FRAGLEN, dceBuf.getLength());      // fragment length

            // Reset the parser ready for the response
            v2Parser.resetToBodyStart();
            // The fixed part of the read response takes 17 bytes of the body, and the rest must
            // hold the data.

            // Make sure there is enough space for the buffered data
            if ( v2Parser.bytesRemaining() - 17 < buflen && reqCtx == null) {

                // Allocate a new response packet
                try {

                    // Allocate a new packet/parser for the read reply
                    rspPkt = sess.getPacketPool().allocatePacket( v2Parser.getAbsolutePosition() + 17 + buflen, smbPkt);
                    // This branch is taken only without a request context. The new packet is sized
                    // as body start + 17 + buflen; for example, with the body at 64 and 300
                    // buffered bytes, it is 381. It needs its own V2 parser, and the header is
                    // copied from the request parser.
                    rspPkt.setParser( SMBSrvPacket.Version.V2);
                    v2Parser = (SMBv2Parser) rspPkt.getParser();

                    // Populate the SMB header/parser
                    v2Parser.copyFrom( smbParser);
                } catch (NoPooledMemoryException ex) {

                    // Failed to allocate a response packet
                    throw new SMBSrvException(0xC0000023);      // buffer too small
                }
            }

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.IPC)) {
                sess.debugPrintln("  Buffered data available=" + buflen);
            }

            //  Copy the buffered data to the response packet, limit the size to the requested read length
            if ( rdLen > buflen)
                rdLen = buflen;

            // The buffer is fetched after any reallocation, so the data lands in the packet that
            // is returned.
            byte[] respBuf = rspPkt.getBuffer();

            v2Parser.initHeader(PacketTypeV2.Read, 0, tree.getId(), sess.getSessionId());
            // 17 is the read response structure size. 80 is the data offset, made up of the
            // 64-byte header plus the 16-byte fixed part.
            v2Parser.packWord( 17);
            v2Parser.packByte( 80);
            v2Parser.packZeroByte();

            //	Copy the data from the buffered output buffer to the response packet
            int pos = v2Parser.getPosition();
            // The data is copied raw at body offset 80 using the absolute position. The parser
            // then moves back to pack the length fields. Finally it moves to 80 + rdLen so the
            // packet length covers the data.
            v2Parser.setPosition( 80);

            // rdLen is already clamped to buflen. A read of 4096 against 100 buffered bytes
            // returns 100. The pipe drops its buffer only once no data is left, so a shorter read
            // leaves the rest for the next read.
            try {

                // Copy the buffered data to the read response packet
                dceBuf.copyData( respBuf, v2Parser.getAbsolutePosition(), rdLen);
            }
            catch (DCEBufferException ex) {
                Debug.println( ex);
                throw new SMBSrvException(0xC000014B);      // pipe broken
            }

            // Reset the parser position
            v2Parser.setPosition( pos);

            //	Set the response parser
            v2Parser.packInt( rdLen);
            v2Parser.packZeroLong();        // remaining length

            // Update the parse position past the buffered data
            v2Parser.setPosition( 80 + rdLen);

            // Check if there is any buffered data remaining
            if ( dceBuf.getAvailableLength() == 0)
                dcePipe.setBufferedData( null);
        }
        else {

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.IPC)) {
                sess.debugPrintln("  No buffered data available");
            }


            //	Return an empty read response as there is no buffered data at the current time
            v2Parser.initHeader(PacketTypeV2.Read, 0, tree.getId(), sess.getSessionId());
            // With no data buffered, the read succeeds with a zero data length and the same 80
            // data offset.
            v2Parser.packWord( 17);
            v2Parser.packByte( 80);
            v2Parser.packZeroByte();
            v2Parser.packZeroInt();
            v2Parser.packZeroLong();        // remaining length
        }

        //	Return the response packet
        return rspPkt;
    }

    /**
     * Return the request as a string.
     *
     * @return String
     */
    @Override
    public final String toString() {

        //	Create a string to build the flag details into
        StringBuffer str = new StringBuffer();

        // ioControl and fileId must be non-null here. The file name is added only when a file is
        // set.
        str.append("[IOCtl code=");
        str.append(ioControl.name());

        str.append(", fileId=");
        str.append(fileId.toString());

        if (hasFile()) {
            str.append(", file=");
            str.append(file.getFullName());
        }

        str.append(", input=");
        if (hasInputBuffer()) {
            str.append(inputOffset);
            str.append("/");
            str.append(inputLength);
        } else
            str.append("None");

        str.append(", maxOutput=");
        str.append(maxOutput);

        if (fsctl)
            str.append(" FSCTL");

        str.append("]");

        return str.toString();
    }
}
