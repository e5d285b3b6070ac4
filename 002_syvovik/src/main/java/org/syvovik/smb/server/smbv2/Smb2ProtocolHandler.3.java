package org.syvovik.smb.server.smbv2;
import java.io.IOException;
import java.sql.Time;
import org.syvovik.audit.AuditType;
import org.syvovik.locking.LockConflictException;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.ShareType;
import org.syvovik.server.filesys.AccessDeniedException;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.DiskOfflineException;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.FileOfflineException;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.NotifyAction;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.postprocess.PostCloseProcessor;
import org.syvovik.server.locking.FileLockingInterface;
import org.syvovik.server.locking.LockManager;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.server.OpLockHelper;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.postprocess.CloseSMBFilePostProcessor;
import org.syvovik.util.MemorySize;

/**
 * This class implements the SMB v2 protocol logic to handle packets received from the CIFS server.
 *
 */
public class Smb2ProtocolHandler extends ProtocolHandler {

    //	Instance count
    private static int instanceCount;

    // Bytes for an int of value one
    private final static byte[] intOneBytes = {0,0,0,1};
    private final static byte[] zeroByte    = {0};

    /**
     * Process a close request
     *
     * @param smbPkt SMBSrvPacket
     * @param reqParser SMBv2Parser
     * @param ctx RequestContext
     * @return SMBSrvPacket
     * @exception SMBSrvException If an SMB error occurs
     * @exception IOException If an I/O error occurs
     */
    private SMBSrvPacket processClose(SMBSrvPacket smbPkt, SMBv2Parser reqParser, RequestContext ctx)
            throws SMBSrvException, IOException {

        // Check that the received packet looks like a valid close request
        if ( reqParser.getReceivedLength() < 88 || reqParser.unpackWord() != 24)
            return buildErrorPacket( PacketTypeV2.Close, -1073741811, smbPkt, ctx);

        // Unpack the close details
        int sessId = -1;
        // sessId stays -1 when a request context is given. Otherwise it takes the tree id from the
        // header. Either way it is passed into the response header.
        TreeConnection tree = null;

        // The flags are echoed back in the response. Bit 0x0001 selects whether post close
        // attributes are returned.
        int closeFlags  = reqParser.unpackWord();
        // These four bytes sit between the flags and the file id and are not used.
        reqParser.skipInt();

        FileIdentifier fileId = reqParser.readFileId();

        // Validate the user and tree id

        if ( ctx != null) {

            // Get the tree connection details
            tree = ctx.getTreeConnection();
        }
        else {

            // Get the tree connection details
            sessId = reqParser.getTreeId();

            try {
                tree = getTreeConnection( sessId, reqParser);
            }
            catch ( SMBSrvException ex) {
                return buildErrorPacket( PacketTypeV2.Close, ex.getNTErrorCode(), smbPkt, ctx);
            }
        }

        // Get the file id
        int fid = fileId.isAllBits() && ctx != null ? ctx.getFid() : fileId.getId();

        // Find the file information
        NetworkFile netFile = tree.findFile(fid);

        if ( netFile == null) {

            // DEBUG
            if ( m_sess.hasDebug(SMBSrvSession.Dbg.FILE))
                m_sess.debugPrintln("File close fid=" + fid + " - failed to find open file");
            // An unknown fid returns an error before anything is released or removed.
            return buildErrorPacket( PacketTypeV2.Close, -1073741528, smbPkt, ctx);
        }

        // DEBUG
        if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILE))
            m_sess.debugPrintln( "File close [" + reqParser.getTreeId() + "] fid=" + fid + ", fileId=" + netFile.getFileId()
                    + ", name=" + netFile.getFullName());

        // delayClose is only set when the disk interface marks the file for a delayed close. It
        // decides both setClosed and removal from the tree.
        boolean delayClose = false;
        // finfo stays null unless the attribute flag is set and the lookup completes. A null value
        // makes the response carry zeros.
        FileInfo finfo = null;
        // This is declared outside the try block because the post close processor check below
        // needs the same interface.
        DiskInterface diskInterface = null;

        // Only the interface and access exceptions produce an error response; any other Throwable
        // is printed, and the close then goes on to remove the file and build a normal response.
        try {

            // Get the disk interface
            diskInterface = (DiskInterface) tree.getSharedDevice().getInterface();

            // Check if the file has been indicated as delete on close, if so then capture the time now so
            // we can calculate a duration once the file is deleted
            if ( diskInterface != null) {

                // A zero start time suppresses the delete benchmark message, so it is only set for
                // delete-on-close files with benchmark debug enabled.
                long startTime = 0L;

                if ( netFile.hasDeleteOnClose() && m_sess.hasDebug(SMBSrvSession.Dbg.BENCHMARK))
                    startTime = System.currentTimeMillis();

                // Check if the file has an oplock
                if ( netFile.hasOpLock()) {

                    // Release the oplock
                    OpLockHelper.releaseOpLock(m_sess, smbPkt, diskInterface, tree, netFile);
                }

                // Check if there are search(s) using this directory fid, close them
                if (netFile.isDirectory() && netFile.getSearchCount() > 0) {

                    // DEBUG
                    if (m_sess.hasDebug(SMBSrvSession.Dbg.TREE))
                        m_sess.debugPrintln("Closing handle based searches=" + netFile.getSearchCount());

                    // Close the active searches
                    netFile.closeSearches();
                }

                // Close the file via the disk interface
                diskInterface.closeFile(m_sess, tree, netFile);

                // Check if there are locks on the file, release all locks
                if ( netFile.hasLocks() && diskInterface instanceof FileLockingInterface) {

                    // Get the lock manger
                    FileLockingInterface fileLockingInterface = (FileLockingInterface) diskInterface;
                    // Locks are released only after the disk interface close, and only when the
                    // interface provides a lock manager.
                    LockManager lockingManager = fileLockingInterface.getLockManager(m_sess, tree);

                    // DEBUG
                    if (m_sess.hasDebug(SMBSrvSession.Dbg.LOCK))
                        m_sess.debugPrintln("Releasing locks for closed file, file=" + netFile.getFullName() + ", locks=" + netFile.numberOfLocks());

                    // Release all locks owned by this session for the file
                    lockingManager.releaseLocksForFile(m_sess, tree, netFile);
                }

                // Check if file close is delayed
                if ( netFile.hasDelayedClose()) {

                    // Flag that the file was not closed, and clear the delayed close flag
                    delayClose = true;
                    // Clearing the flag stops it from carrying over to a later close of this same
                    // handle, which stays open in the tree.
                    netFile.setDelayedClose(false);

                    // DEBUG
                    if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILE))
                        m_sess.debugPrintln( "File close delayed [" + reqParser.getTreeId() + "] fid=" + fid
                                + ", path=" + netFile.getFullName());
                }

                // Check if there is an end of delete benchmark
                if (startTime != 0L && m_sess.hasDebug(SMBSrvSession.Dbg.BENCHMARK))
                    m_sess.debugPrintln("Benchmark: Delete on close " + netFile.getName() + " took " + (System.currentTimeMillis() - startTime) + "ms");
            }

            // If the file close is not delayed then flag that the file has been closed
            if ( delayClose == false)
                netFile.setClosed( true);

            // DEBUG
            if ( m_sess.hasDebug(SMBSrvSession.Dbg.BENCHMARK)) {

                if ( ! netFile.isDirectory()) {

                    // Check if the file was created and written to
                    if ( netFile.wasCreated() && netFile.getWriteCount() > 0) {
                        // The write time is measured from the file creation date up to this close.
                        m_sess.debugPrintln("Benchmark: File=" + netFile.getFullName() + ", Size=" + MemorySize.asScaledString( netFile.getFileSize()) +
                                ", Write Time=" + (System.currentTimeMillis() - netFile.getCreationDate()) + "ms, ClosedAt=" + new Time(System.currentTimeMillis()));
                    }
                }
                else {

                    // Check if there is a creation time
                    if ( netFile.getCreationDate() != 0L) {
                        m_sess.debugPrintln("Benchmark: Dir=" + netFile.getFullName() + ", Write Time=" + (System.currentTimeMillis() - netFile.getCreationDate())
                                + "ms, CreatedAt=" + new Time(netFile.getCreationDate()));
                    }
                    else
                        m_sess.debugPrintln("Benchmark: Dir=" + netFile.getFullName() + ", ClosedAt=" + new Time( System.currentTimeMillis()));
                }
            }

            // DEBUG
            if ( netFile.isDirectory() == false && m_sess.hasDebug( SMBSrvSession.Dbg.AUDIT) &&
                    (netFile.getReadCount() > 0 || netFile.getWriteCount() > 0)) {

                // Output an audit log entry for the file close
                VirtualCircuit vc = reqParser.getVirtualCircuit();

                // The audit text is the path, then Read and/or Write depending on the counts, then
                // Size= with the scaled file size.
                StringBuilder str = new StringBuilder();
                str.append( netFile.getFullName());

                if ( netFile.getReadCount() > 0)
                    str.append( " Read");

                if ( netFile.getWriteCount() > 0)
                    str.append( " Write");

                str.append( " Size=");
                str.append( MemorySize.asScaledString( netFile.getFileSize()));

                auditPrintln( AuditType.FileClose, vc.getClientInformation(), str.toString());

                // Check if the file was deleted
                if ( netFile.hasDeleteOnClose())
                    auditPrintln( AuditType.FileDelete, vc.getClientInformation(), netFile.getFullName());
            }

            // Check if the file close returns the latest file attributes
            if ( (closeFlags & 0x0001) != 0) {

                // Get the file attributes
                finfo = diskInterface.getFileInformation( getSession(), tree, netFile.getFullName());

                // DEBUG
                if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILE))
                    m_sess.debugPrintln( "Post close attributes=" + finfo);
            }
        }
        catch ( InvalidDeviceInterfaceException ex) {
            // Returning here skips the removeFile call below, so after an interface or access
            // error the handle stays in the tree's open file list.
            return buildErrorPacket( PacketTypeV2.Close, -1073741811, smbPkt, ctx);
        }
        catch ( AccessDeniedException ex) {
            return buildErrorPacket( PacketTypeV2.Close, -1073741790, smbPkt, ctx);
        }
        catch ( Throwable ex) {
            ex.printStackTrace();
        }

        // Only remove the file from the active list if not doing a delayed file close
        if ( delayClose == false)
            tree.removeFile(fid, getSession());

        // Build the close response
        SMBv2Parser parser = reqParser;

        // Check if we are allocating a new packet for the response or reusing the request packet
        if ( ctx != null) {

            // Use the request context parser and clear its file id
            parser  = ctx.getParser();
            // The context fid is reset so that a later compounded request with an all-bits file id
            // cannot resolve to the handle that was just closed.
            ctx.setFid(-1);
        }
        else if ( netFile.requiresPostCloseProcessing() && diskInterface  instanceof PostCloseProcessor) {

            // Create a post close processor
            PostCloseProcessor postProc = (PostCloseProcessor) diskInterface;

            // Queue the post close processing
            parser.setPostProcessor( new CloseSMBFilePostProcessor( getSession(), tree, netFile, postProc));

            // Post close processing is only queued when there is no request context, that is, for
            // a request answered in its own packet.
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILE))
                m_sess.debugPrintln("Post close processor queued");
        }

        // Build the close SMBv2 response
        parser.initHeader(PacketTypeV2.Close, 0L, sessId, 0L);

        // Set the request/response parser offset marker
        parser.setPosition( 64);

        // Pack the response structure size and flags
        parser.packWord( 60);
        // The request flags are echoed unchanged.
        parser.packWord( closeFlags);
        parser.packZeroInt();

        // Access the file information attributes
        if ( finfo != null) {

            // Set the file information
            if ( finfo.getFileAttributes() == 0) {
                finfo.setFileAttributes( 128);
            }

            // Pack the file information
            parser.packNTTime(finfo.getCreationDateTime());

            // When no access time is held, the modify time is sent in its place.
            if ( finfo.hasAccessDateTime())
                parser.packNTTime(finfo.getAccessDateTime());
            else
                parser.packNTTime(finfo.getModifyDateTime());

            // The field order, creation, access, write and change times and then the two sizes, is
            // fixed by the response layout.
            parser.packNTTime(finfo.getModifyDateTime());
            parser.packNTTime(finfo.getChangeDateTime());

            parser.packLong(finfo.getAllocationSize());
            parser.packLong(finfo.getSize());

            parser.packInt( finfo.getFileAttributes());
        }
        else {

            // Pad the file information
            parser.packZeroLong();
            // With the long above, six zero longs and a zero int make 52 bytes, the same as four
            // times, two sizes and the attributes. The body is therefore 2 + 2 + 4 + 52 = 60
            // bytes, matching the structure size, whether or not attributes are returned.
            parser.packZeroLong();
            parser.packZeroLong();
            parser.packZeroLong();
            parser.packZeroLong();
            parser.packZeroLong();
            parser.packZeroInt();
        }

        // Inform any file server change listeners that the file size may have changed
        DiskDeviceContext diskCtx = (DiskDeviceContext) tree.getContext();

        // Both notifications can fire for one close: a size change when the handle was written,
        // and a removal when it was delete on close.
        if ( diskCtx != null && diskCtx.hasFileServerNotifications()) {

            // If there is write activity on the file then update the file size
            if ( netFile.getWriteCount() > 0)
                diskCtx.getChangeHandler().notifyFileSizeChanged(netFile.getFullName());

            // If the file is deleted notify file deleted
            if ( netFile.hasDeleteOnClose())
                diskCtx.getChangeHandler().notifyFileChanged(NotifyAction.Removed, netFile.getFullName());
        }

        // Return the response SMB
        return smbPkt;
    }

    /**
     * Process a flush request
     *
     * @param smbPkt SMBSrvPacket
     * @param reqParser SMBv2Parser
     * @param ctx RequestContext
     * @return SMBSrvPacket
     * @exception SMBSrvException If an SMB error occurs
     * @exception IOException If an I/O error occurs
     */
    private SMBSrvPacket processFlush(SMBSrvPacket smbPkt, SMBv2Parser reqParser, RequestContext ctx)
            throws SMBSrvException, IOException {

        // Check that the received packet looks like a valid flush request
        if ( reqParser.getReceivedLength() < 88 || reqParser.unpackWord() != 24)
            return buildErrorPacket( PacketTypeV2.Flush, -1073741811, smbPkt, ctx);

        // Unpack the flush details
        int sessId = -1;
        TreeConnection tree = null;

        // The six bytes between the structure size and the file id are not used.
        reqParser.skipBytes( 6);
        FileIdentifier fileId = reqParser.readFileId();

        // Validate the user and tree id

        if ( ctx != null) {

            // Get the tree connection details
            tree = ctx.getTreeConnection();
        }
        else {

            // Get the tree connection details
            sessId = reqParser.getTreeId();

            try {
                tree = getTreeConnection( sessId, reqParser);
            }
            catch ( SMBSrvException ex) {
                return buildErrorPacket( PacketTypeV2.Flush, ex.getNTErrorCode(), smbPkt, ctx);
            }
        }

        // Get the file id
        int fid = fileId.isAllBits() && ctx != null ? ctx.getFid() : fileId.getId();

        // Find the file information
        NetworkFile netFile = tree.findFile(fid);

        if ( netFile == null) {
            return buildErrorPacket( PacketTypeV2.Flush, -1073741811, smbPkt, ctx);
        }

        // DEBUG
        if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILEIO))
            m_sess.debugPrintln( "File flush [" + reqParser.getTreeId() + "] fid=" + fid + ", fileId=" + netFile.getFileId());

        // Flush the file data
        try {

            // Flush the file
            if ( netFile.getWriteCount() > 0) {
                // The disk interface is only asked to flush when this handle has written data.
                // Otherwise a success response is built without touching the disk.
                DiskInterface diskInterface = (DiskInterface) tree.getSharedDevice().getInterface();
                diskInterface.flushFile(m_sess, tree, netFile);
            }
        }
        catch ( InvalidDeviceInterfaceException ex) {
            return buildErrorPacket( PacketTypeV2.Flush, -1073741811, smbPkt, ctx);
        }
        catch ( IOException ex) {

            // DEBUG
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILE))
                m_sess.debugPrintln( "File Flush Error [" + netFile.getFileId() + "] : " + ex.toString());
            return buildErrorPacket( PacketTypeV2.Flush, -1073741762, smbPkt, ctx);
        }

        // Build the flush SMBv2 response
        SMBv2Parser parser = reqParser;

        // Check if we are allocating a new packet for the response or reusing the request packet
        if ( ctx != null) {

            // Use the request context parser and clear its file id
            parser  = ctx.getParser();
            // The fid is reset for the same reason as in close, so a later all-bits file id cannot
            // reuse it.
            ctx.setFid(-1);
        }

        // Build the flush SMBv2 response
        parser.initHeader(PacketTypeV2.Flush, 0L, sessId, 0L);

        // Set the request/response parser offset marker
        parser.setPosition( 64);

        // Pack the response structure size
        parser.packWord( 4);
        // The flush response body is four bytes: the structure size word and a zero word.
        parser.packZeroWord();

        // Return the response SMB
        return smbPkt;
    }

    /**
     * Process a read request
     *
     * @param smbPkt SMBSrvPacket
     * @param reqParser SMBv2Parser
     * @param ctx RequestContext
     * @return SMBSrvPacket
     * @exception SMBSrvException If an SMB error occurs
     * @exception IOException If an I/O error occurs
     */
    private SMBSrvPacket processRead(SMBSrvPacket smbPkt, SMBv2Parser reqParser, RequestContext ctx)
            throws SMBSrvException, IOException {

        // Check that the received packet looks like a valid read request
        if ( reqParser.getReceivedLength() < 113 || reqParser.unpackWord() != 49)
            return buildErrorPacket( PacketTypeV2.Read, -1073741811, smbPkt, ctx);

        // Unpack the read details
        int sessId = -1;
        TreeConnection tree = null;

        // This skips the padding byte that precedes the flags.
        reqParser.skipByte();   // default padding
        int readFlags = reqParser.unpackByte();
        // The size is unpacked as a signed int, so a value above Integer.MAX_VALUE arrives
        // negative and is rejected by the check below.
        int readSize = reqParser.unpackInt();
        long readOff = reqParser.unpackLong();

        FileIdentifier fileId = reqParser.readFileId();

        // minSize and remSize are only used in the debug output below.
        int minSize = reqParser.unpackInt();
        // Both branches advance the parser by four bytes, so the field positions that follow are
        // the same for every dialect. The value read is discarded.
        if ( isDialectV3())
            reqParser.unpackInt();
        else
            reqParser.skipInt();

        int remSize = reqParser.unpackInt();
        // A word plus an int is six bytes, the same as the skip in the other branch, so the parser
        // ends at the same place for every dialect.
        if ( isDialectV3()) {
            reqParser.readWord();
            reqParser.unpackInt();
        }
        else
            reqParser.skipBytes(6);

        // Check that the requested read length is valid
        if ( readSize < 0)
            return buildErrorPacket( PacketTypeV2.Read, -1073741811, smbPkt, ctx);

        if ( getSession().hasDebug(SMBSrvSession.Dbg.FILEIO))
            getSession().debugPrintln("Read len=" + readSize + ", offset=" + readOff + ", minRead=" + minSize +
                    ", remaining=" + remSize + ", flags=0x" + Integer.toHexString(readFlags) +
                    ", fileId=" + fileId);

        // Validate the user and tree id

        if ( ctx != null) {

            // Get the tree connection details
            tree = ctx.getTreeConnection();
        }
        else {

            // Get the tree connection details
            sessId = reqParser.getTreeId();

            try {
                tree = getTreeConnection( sessId, reqParser);
            }
            catch ( SMBSrvException ex) {
                return buildErrorPacket( PacketTypeV2.Read, ex.getNTErrorCode(), smbPkt, ctx);
            }
        }

        // Get the file id
        int fid = fileId.isAllBits() && ctx != null ? ctx.getFid() : fileId.getId();

        // Find the file information
        NetworkFile netFile = tree.findFile(fid);

        if ( netFile == null) {
            return buildErrorPacket( PacketTypeV2.Read, -1073741528, smbPkt, ctx);
        }

        // Use the in-memory pipe handler if the pipe has been opened via the ipc$ share
        if ( tree.getSharedDevice().getType() == ShareType.ADMINPIPE) {

            // Queue the I/O request to the requested pipe
            try {
                // Pipe reads on the admin pipe share go to the pipe handler, bypassing the disk
                // interface and the buffer sizing below.
                return IpcRequest.readPipe(getSession(), smbPkt, reqParser, ctx, tree, netFile, readSize);
            }
            catch ( SMBSrvException ex) {
                return buildErrorPacket( PacketTypeV2.Read, ex.getNTErrorCode(), smbPkt, ctx);
            }
        }

        // Start building the read response, the request context may supply the response packet
        int savPos;
        // By default the request packet is reused for the response.
        SMBSrvPacket respPkt = smbPkt;
        SMBv2Parser parser = (SMBv2Parser) respPkt.getParser();

        // A compounded request supplies its own response packet, which is not enlarged here. The
        // buffer length check after the header is then the only bound on readSize.
        if (ctx != null) {
            respPkt = ctx.getPacket();
            parser = ctx.getParser();
        }
        else {

            // Reset the parser pointer to the start of the request body
            parser.resetToBodyStart();

            // Check if we need to allocate a larger buffer for the response
            if ( parser.getRemainingLength() - 17 < readSize) {

                // Check that the response length fits in a packet buffer
                if ( (long) parser.getAbsolutePosition() + 17L + (long) readSize > (long) Integer.MAX_VALUE)
                    return buildErrorPacket( PacketTypeV2.Read, -1073741811, smbPkt, ctx);

                // Allocate a response packet to hold the read data
                respPkt = allocateResponsePacket( parser.getAbsolutePosition() + 17 + readSize, smbPkt);
                // The new packet is sized from the body start plus 17 plus readSize. For example,
                // a 65536 byte read needs body start + 65553 bytes. The long arithmetic in the
                // check above stops a large readSize from wrapping to a small int size.
                parser  = (SMBv2Parser) respPkt.getParser();

                // Copy the received packet to the response packet
                parser.copyFrom( reqParser);
            }
        }

        // Get the response buffer
        byte[] buf = respPkt.getBuffer();

        // Read data from the file
        try {

            // Get the disk interface
            DiskInterface diskInterface = (DiskInterface) tree.getSharedDevice().getInterface();

            // Setup a response
            parser.initHeader(PacketTypeV2.Read, 0L, sessId, 0L);
            // The body is 64 header bytes followed by 16 fixed response bytes, so the data starts
            // at offset 64 + 16 = 80.
            parser.packWord( 17);
            parser.packByte( 80);    // data offset
            parser.packZeroByte();

            // The data length is not known until the read completes, so this position is saved and
            // the length is packed here afterwards.
            savPos = parser.getPosition();

            // Set the buffer position to start writing the file data
            int rdlen;

            // File data is written at offset 80, after the fixed response fields.
            parser.setPosition(80);

            // Check that the response buffer can hold the requested data
            if ( readSize > buf.length - parser.getAbsolutePosition())
                return buildErrorPacket( PacketTypeV2.Read, -1073741811, smbPkt, ctx);

            // Reads on the same open file are serialised through this lock.
            synchronized (netFile) {

                // Access the disk interface to read the file data
                rdlen = diskInterface.readFile(m_sess, tree, netFile, buf, parser.getAbsolutePosition(), readSize, readOff);
            }

            // Increment the file read count
            netFile.incrementReadCount();
            // The parser returns to the saved position to fill in the length of the data actually
            // read.
            parser.setPosition(savPos);

            // Set the length of the read data
            parser.packInt(rdlen);
            // These eight zero bytes complete the 16 fixed response bytes, so the fixed part ends
            // exactly at the data offset of 80.
            parser.packZeroLong();

            // Check for an empty read at or beyond the end of file
            if ( rdlen == 0 && readOff >= netFile.getFileSize())
                parser.setStatus(-1073741807);

            // Position the parser at the end of the data
            parser.setPosition( rdlen + 80);
        }
        catch ( InvalidDeviceInterfaceException ex) {
            return buildErrorPacket( PacketTypeV2.Read, -1073741811, smbPkt, ctx);
        }
        catch(FileOfflineException ex) {

            // Return a file offline error status
            return buildErrorPacket( PacketTypeV2.Read, -1073741209, smbPkt, ctx);
        }
        catch( LockConflictException ex) {

            // DEBUG
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.LOCK))
                m_sess.debugPrintln( "Read Lock Error [" + netFile.getFileId() + "] : Size=" + readSize + " ," + "Pos=" + readOff);

            // Return a file locking conflict error status
            return buildErrorPacket( PacketTypeV2.Read, -1073741740, smbPkt, ctx);
        }
        catch ( AccessDeniedException ex) {
            return buildErrorPacket( PacketTypeV2.Read, -1073741790, smbPkt, ctx);
        }
        catch (DiskOfflineException ex) {

            // DEBUG
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILEIO))
                m_sess.debugPrintln("Filesystem Offline Error [" + netFile.getFileId() + "] Read File");

            // Return an error status
            return buildErrorPacket( PacketTypeV2.Read, -1073741766, smbPkt, ctx);
        }
        catch ( IOException ex) {

            // DEBUG
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.FILEIO)) {

                // Dump a few details about the file
                m_sess.debugPrintln( "File Read Error [" + netFile.getFileId() + "] : " + ex.toString());
                m_sess.debugPrintln( ex);
                m_sess.debugPrintln("  NetworkFile name=" + netFile.getName() + "/" + netFile.getFullName());
                m_sess.debugPrintln("  attr=0x" + Integer.toHexString( netFile.getFileAttributes()) + ", size=" + netFile.getFileSize());
                m_sess.debugPrintln("  fid=" + netFile.getFileId() + ", cdate=" + netFile.getCreationDate() + ", mdate=" + netFile.getModifyDate());
                m_sess.debugPrintln("Offset = " + readOff + " (0x" + Long.toHexString( readOff) + ")");
            }

            // Return an error status
            return buildErrorPacket( PacketTypeV2.Read, -1073741209, smbPkt, ctx);
        }

        // Send the read response
        return respPkt;
    }
}
