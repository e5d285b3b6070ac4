package org.syvovik.smb.server.smbv2;
import java.io.IOException;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.ShareType;
import org.syvovik.server.filesys.AccessMode;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.FileName;
import org.syvovik.server.filesys.FileStatus;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.SearchContext;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.UnsupportedInfoLevelException;
import org.syvovik.smb.NTTime;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.QueryInfoPacker;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.notify.NotifyChangeHandler;
import org.syvovik.smb.server.ntfs.NTFSStreamsInterface;
import org.syvovik.util.DataBuffer;

/**
 * <p>The Smb2ProtocolHandler class is used to process SMB V2 packets.
 */
public class Smb2ProtocolHandler extends ProtocolHandler {

    private static int instanceCount = 0;

    private long lastActivityTime;

    /**
     * Process a query info request
     *
     * @param smbPkt SMBSrvPacket
     * @param smb2Parser SMBv2Parser
     * @param reqCtx RequestContext
     * @return SMBSrvPacket
     * @exception IOException If an I/O error occurs
     * @exception SMBSrvException If an SMB protocol error occurs
     */
    private SMBSrvPacket queryInfo(SMBSrvPacket smbPkt, SMBv2Parser smb2Parser, RequestContext reqCtx)
            throws IOException, SMBSrvException {

        // Get the buffer length from the SMB data
        int bufLen = smb2Parser.getReceivedLength();
        // The minimum is the 64-byte header plus the 41-byte query info structure, 64 + 41 = 105.
        if ( bufLen < 105) {

            // Build an invalid parameter error response
            return buildErrorPacket(PacketTypeV2.QueryInfo, -1073741811, smbPkt, reqCtx);
        }

        // Check the structure size
        if (smb2Parser.unpackWord() != 41) {

            // Build an invalid parameter error response
            return buildErrorPacket(PacketTypeV2.QueryInfo, -1073741811, smbPkt, reqCtx);
        }

        // Unpack the query info parameters
        FileInfoClass fileInfoClass = FileInfoClass.fromInt(smb2Parser.unpackByte());
        int infoLevel = smb2Parser.unpackByte();
        int maxOut = smb2Parser.unpackInt();
        int inPos = smb2Parser.readWord();
        smb2Parser.skipWord();
        int inLen = smb2Parser.unpackInt();
        int addInfo = smb2Parser.unpackInt();
        int eaFlags = smb2Parser.unpackInt();
        FileIdentifier fid = smb2Parser.readFileId();

        // Get the tree id from the packet
        int treeId = smb2Parser.getTreeId();

        // If this is a related batch request check the tree connection status
        TreeConnection tree = null;

        if (reqCtx != null) {

            // Get the request context tree connection
            tree = reqCtx.getTreeConnection();

            // Check if the request is valid
            if ( reqCtx.isRelated() == false && fid.isAllBits()) {

                // Send an error response
                return buildErrorPacket( PacketTypeV2.QueryInfo, -1073741528, smbPkt, reqCtx);
            }
        }
        else {

            // Validate the tree id
            try {
                // Outside a compound request the tree comes from the packet's tree id, and an
                // unknown id yields that exception's status.
                tree = getTreeConnection(treeId, smb2Parser);
            }
            catch ( SMBSrvException ex) {

                // Build an error response
                return buildErrorPacket( PacketTypeV2.QueryInfo, ex.getNTErrorCode(), smbPkt, reqCtx);
            }

            // Check if the request is valid
            if ( fid.isAllBits()) {

                // Send an error response
                return buildErrorPacket( PacketTypeV2.QueryInfo, -1073741528, smbPkt, reqCtx);
            }
        }

        // Get the file details
        int fileId;

        // A compound request with an all-bits file id refers to the file opened by an earlier
        // request in the same chain.
        if ( fid.isAllBits() && reqCtx != null)
            fileId = reqCtx.getRelatedFileId();
        else
            fileId = fid.getVolatileId();

        // A file id of -1 skips the lookup, and the request goes on with a null file. Any null
        // file is handed to the responder as is.
        NetworkFile netFile = null;
        if (fileId != -1) {
            netFile = tree.findFile(fileId);
        }

        // Create the query information request
        QueryInfoRequest queryReq = new QueryInfoRequest(fileInfoClass, infoLevel, maxOut, fileId, tree);
        queryReq.setAdditionalInfo(addInfo);
        queryReq.setEaFlags(eaFlags);
        queryReq.setFile(netFile);

        // If there is a data buffer attached to the request get it
        if (inLen > 0) {

            // Get the request buffer
            byte[] buf = smb2Parser.getBuffer();

            // Check that the input data is within the request buffer
            if (inPos < 0 || (long) inPos + inLen > buf.length) {

                // Build an invalid parameter error response
                return buildErrorPacket(PacketTypeV2.QueryInfo, -1073741811, smbPkt, reqCtx);
            }

            // Set the input buffer details for the request
            queryReq.setInputBuffer(buf, inPos, inLen);
        }

        // Get the device type from the tree connection
        ShareType shrType = tree.getSharedDevice().getType();

        if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
            m_sess.debugPrintln("Query info params=" + queryReq + ", device=" + shrType.name());

        // Allocate the response packet, allocate a larger buffer for large responses
        SMBSrvPacket setInfoPkt = smbPkt;
        SMBv2Parser respParser = smb2Parser;

        // In a compound request the response goes into the context parser, and no larger packet is
        // allocated for big outputs.
        if (reqCtx != null)
            respParser = reqCtx.getParser();
        else {

            // Calculate the required response buffer length
            maxOut += 73;

            // Check the response buffer size
            if (smb2Parser.getBuffer().length < maxOut) {

                // Allocate a new response packet
                setInfoPkt = allocateResponsePacket(maxOut, smbPkt);
                // From here on the response lives in the new packet, so the new packet, not
                // smbPkt, is returned.
                respParser = (SMBv2Parser) setInfoPkt.getParser();

                // Copy the original parser details to the new response parser
                respParser.copyFrom(smb2Parser);
            }
        }

        // Initialize the response fields
        respParser.initHeader(PacketTypeV2.QueryInfo, 0L, treeId, 0L);

        // Any error raised while packing discards the partly packed response, and an error packet
        // is built from the original request.
        try {

            // Move to the start of the response body
            respParser.setPosition(64);

            // Pack the query information response
            if (shrType == ShareType.DISK) {

                // Pack the response
                Smb2QueryInfoResponder.packQueryInfo(getSession(), queryReq, respParser);
            } else if (shrType == ShareType.ADMINPIPE) {

                SMBSrvSession sess = getSession();

                // Pack the structure size and the output buffer offset
                respParser.packWord(9);
                // The offset points past this word and the 4-byte length that follows, so it lands
                // on the start of the info data. For example, an offset word at relative 66 gives
                // a buffer offset of 72.
                respParser.packWord(respParser.getRelativePosition() + 6);

                // The information is packed after the output buffer length
                int bufPos = respParser.getBufferPosition() + 4;
                // The info is packed straight into the response buffer, 4 bytes ahead of the
                // current position. That leaves room for the output length, which is only known
                // once packing is done.
                DataBuffer buffer = new DataBuffer(respParser.getBuffer(), bufPos, respParser.getBuffer().length - bufPos);

                FileInfoLevel level = FileInfoLevel.fromInt(queryReq.getInfoLevel());

                // Validate the tree connection and access rights
                TreeConnection pipeTree = queryReq.getTreeConnection();
                // A pipe query needs a tree connection with read access and an open pipe for the
                // file id.
                if (pipeTree == null)
                    throw new SMBSrvException(-1073741811);

                if (!pipeTree.hasReadAccess())
                    throw new SMBSrvException(-1073741790);

                // Find the pipe file
                int pipeFid = queryReq.getFileId();
                NetworkFile pipeFile = pipeTree.findFile(pipeFid);
                if (pipeFile == null)
                    throw new SMBSrvException(-1073741811);

                if (sess.hasDebug(SMBSrvSession.Dbg.IPC))
                    sess.debugPrintln("Query File (IPC$) - level=" + level.name() + ", fid=" + pipeFid + ", pipe=" + pipeFile.getFullName());

                // Build the file information for the pipe
                FileInfo pipeInfo = new FileInfo(pipeFile.getName(), pipeFile.getFileSize(), pipeFile.getFileAttributes());
                pipeInfo.setAccessDateTime(pipeFile.getAccessDate());
                pipeInfo.setCreationDateTime(pipeFile.getCreationDate());
                pipeInfo.setModifyDateTime(pipeFile.getModifyDate());
                // The change time reuses the modify date.
                pipeInfo.setChangeDateTime(pipeFile.getModifyDate());
                pipeInfo.setFileId(pipeFile.getFileId());
                // A pipe always reports delete on close and a fixed 4096-byte allocation size,
                // whatever the pipe.
                pipeInfo.setDeleteOnClose(true);
                pipeInfo.setAllocationSize(4096L);

                try {

                    // Pack the information and the output buffer length
                    int infoLen = QueryInfoPacker.packInfo(pipeInfo, buffer, level.asNTInfoLevel(), true);
                    // A zero length from the packer is reported as an error rather than sent as an
                    // empty buffer.
                    if (infoLen == 0)
                        throw new SMBSrvException(-1073741496);

                    // The length goes into the 4 bytes skipped above, then the position moves past
                    // the data DataBuffer wrote. Without that the packet end would not cover the
                    // info.
                    respParser.packInt(infoLen);
                    respParser.setPosition(respParser.getPosition() + infoLen);
                }
                catch (UnsupportedInfoLevelException ex) {
                    throw new SMBSrvException(-1073741811);
                }
            }
        }
        catch (SMBSrvException ex) {

            // Debug
            if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
                m_sess.debugPrintln("Pack query info error: " + ex);

            // Build an error response
            return buildErrorPacket(PacketTypeV2.QueryInfo, ex.getNTErrorCode(), smbPkt, reqCtx);
        }

        // Return the response packet to be sent
        return setInfoPkt;
    }

    /**
     * Process a set info request
     *
     * @param smbPkt SMBSrvPacket
     * @param smb2Parser SMBv2Parser
     * @param reqCtx RequestContext
     * @return SMBSrvPacket
     * @exception IOException If an I/O error occurs
     * @exception SMBSrvException If an SMB protocol error occurs
     */
    private SMBSrvPacket setInfo(SMBSrvPacket smbPkt, SMBv2Parser smb2Parser, RequestContext reqCtx)
            throws IOException, SMBSrvException {

        // Get the buffer length from the SMB data
        int bufLen = smb2Parser.getReceivedLength();
        // The minimum is the 64-byte header plus the 33-byte set info structure, 64 + 33 = 97.
        if ( bufLen < 97) {

            // Build an invalid parameter error response
            return buildErrorPacket(PacketTypeV2.SetInfo, -1073741811, smbPkt, reqCtx);
        }

        // Check the structure size
        if (smb2Parser.unpackWord() != 33) {

            // Build an invalid parameter error response
            return buildErrorPacket(PacketTypeV2.SetInfo, -1073741811, smbPkt, reqCtx);
        }

        // Get the parameters
        FileInfoClass fileInfoClass = FileInfoClass.fromInt(smb2Parser.unpackByte());
        int infoLevel = smb2Parser.unpackByte();
        int inLen = smb2Parser.unpackInt();
        int inPos = smb2Parser.readOffset();
        smb2Parser.skipWord();
        int addInfo = smb2Parser.unpackInt();
        FileIdentifier fid = smb2Parser.readFileId();

        // Check that the input data is within the request buffer
        if (inLen < 0 || inPos < 0 || (long) inPos + inLen > smb2Parser.getBuffer().length) {

            // Build an invalid parameter error response
            return buildErrorPacket(PacketTypeV2.SetInfo, -1073741811, smbPkt, reqCtx);
        }

        // Get the tree id from the packet
        int treeId = smb2Parser.getTreeId();

        // If this is a related batch request check the tree connection status
        TreeConnection tree = null;

        if (reqCtx != null) {

            // Get the request context tree connection
            tree = reqCtx.getTreeConnection();

            if ( reqCtx.isRelated() == false && fid.isAllBits()) {

                // Send an error response
                return buildErrorPacket( PacketTypeV2.SetInfo, -1073741528, smbPkt, reqCtx);
            }
        }
        else {

            // Validate the tree id
            try {
                tree = getTreeConnection(treeId, smb2Parser);
            }
            catch ( SMBSrvException ex) {

                // Build an error response
                return buildErrorPacket( PacketTypeV2.SetInfo, ex.getNTErrorCode(), smbPkt, reqCtx);
            }

            // Check if the request is valid
            if ( fid.isAllBits()) {

                // Send an error response
                return buildErrorPacket( PacketTypeV2.SetInfo, -1073741528, smbPkt, reqCtx);
            }
        }

        // Check if this is a read-only share
        if (tree.hasWriteAccess() == false) {

            // Send an access denied error response
            return buildErrorPacket( PacketTypeV2.SetInfo, -1073741790, smbPkt, reqCtx);
        }

        // Check if the file is valid
        int fileId;

        if ( fid.isAllBits() && reqCtx != null)
            fileId = reqCtx.getRelatedFileId();
        else
            fileId = fid.getVolatileId();

        // Unlike a query, a set info request always needs an open file for the id.
        NetworkFile netFile = tree.findFile(fileId);
        if (netFile == null) {

            // Build an invalid parameter error response
            return buildErrorPacket(PacketTypeV2.SetInfo, -1073741811, smbPkt, reqCtx);
        }

        // Create the set request
        SetInfoRequest setReq = new SetInfoRequest( fileInfoClass, infoLevel, smb2Parser.getBuffer(), inPos, inLen, fid, tree);
        setReq.setNetworkFile(netFile);
        setReq.setAddInfo( addInfo);

        // Get the device type from the tree connection
        ShareType shrType = tree.getSharedDevice().getType();

        if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
            m_sess.debugPrintln("Set info params=" + setReq + ", device=" + shrType.name());

        // Use the same request packet for the response
        SMBSrvPacket setInfoPkt = smbPkt;

        // In a compound request the response is packed through the context parser instead of the
        // request parser.
        if (reqCtx != null) {
            smb2Parser = reqCtx.getParser();
        }

        // Initialize the response fields
        smb2Parser.initHeader(PacketTypeV2.SetInfo, 0L, treeId, 0L);

        try {

            // Move to the start of the response body
            smb2Parser.setPosition(64);

            // Process the set information request
            if (shrType == ShareType.DISK) {

                SMBSrvSession sess = getSession();

                switch (setReq.getInfoClass()) {
                    case File:
                        {
                            FileInfoLevel level = FileInfoLevel.fromInt(setReq.getInfoLevel());
                            TreeConnection reqTree = setReq.getTreeConnection();

                            try {
                                DiskInterface disk = (DiskInterface) reqTree.getSharedDevice().getInterface();
                                DataBuffer buf = new DataBuffer(setReq.getDataBuffer(), setReq.getDataOffset(), setReq.getDataLength());
                                FileInfo finfo = null;
                                NetworkFile reqFile = setReq.getNetworkFile();
                                int reqFid = setReq.getFileIdentifier().getVolatileId();

                                // Check the file access rights for the information level
                                switch (level) {
                                    case EndOfFile:
                                    case Allocation:
                                        // Size changes are refused on a handle opened read-only,
                                        // even though the share allows writes.
                                        if (reqFile.getGrantedAccess() == NetworkFile.Access.READ_ONLY)
                                            throw new SMBSrvException(-1073741790);
                                        break;
                                    case Disposition:
                                        // Requires delete access
                                        if (!AccessMode.hasNTAccessMode(reqFile.getAccessMask(), 65536))
                                            throw new SMBSrvException(-1073741790);
                                        break;
                                    default:
                                        break;
                                }

                                switch (level) {

                                    // Set the end of file position
                                    case EndOfFile:
                                        {
                                            long eof = buf.getLong();
                                            // The disk is asked to truncate only when the size
                                            // actually differs.
                                            if (reqFile.getFileSize() != eof)
                                                disk.truncateFile(sess, reqTree, reqFile, eof);

                                            if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                                                sess.debugPrintln("  Set end of file position fid=" + reqFid + ", eof=" + eof);
                                            break;
                                        }

                                    // Set the allocation size, only logged
                                    case Allocation:
                                        {
                                            // The allocation size is not applied to the file,
                                            // though a size changed notification is still sent
                                            // below.
                                            long allocSize = buf.getLong();

                                            if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                                                sess.debugPrintln("  Set allocation size fid=" + reqFid + ", allocSize=" + allocSize);
                                            break;
                                        }

                                    // Set or clear delete on close
                                    case Disposition:
                                        {
                                            boolean delete = buf.getByte() == 1;

                                            // A folder can only be deleted if it is empty
                                            if (disk.fileExists(sess, reqTree, reqFile.getFullName()) == FileStatus.DirectoryExists && delete) {
                                                SearchContext searchCtx = disk.startSearch(sess, reqTree,
                                                        FileName.buildPath(null, reqFile.getFullName(), "*", '\\').replace('/', '\\'), 16);

                                                // Skip the '.' and '..' entries
                                                if (searchCtx.hasDotFiles()) {
                                                    searchCtx.nextFileName();
                                                    searchCtx.nextFileName();
                                                }

                                                boolean notEmpty = searchCtx.nextFileName() != null;
                                                // The search is closed before the not-empty error is
                                                // thrown, so it is never left open.
                                                searchCtx.closeSearch();

                                                if (notEmpty) {
                                                    if (sess.hasDebug(SMBSrvSession.Dbg.FILE))
                                                        sess.debugPrintln("Set delete on close, folder not empty path=" + reqFile.getFullName());
                                                    throw new SMBSrvException(-1073741567);
                                                }
                                            }

                                            // The disk is updated before the open file's flag, so
                                            // a failed disk call leaves the file's delete state
                                            // unchanged.
                                            FileInfo delInfo = new FileInfo();
                                            delInfo.setDeleteOnClose(delete);
                                            delInfo.setFileInformationFlags(1024);
                                            disk.setFileInformation(sess, reqTree, reqFile.getFullName(), delInfo);
                                            reqFile.setDeleteOnClose(delete);

                                            if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                                                sess.debugPrintln("  Set file disposition fid=" + reqFid + ", name=" + reqFile.getName() + ", delete=" + delete);
                                            break;
                                        }

                                    // Set the file times and attributes
                                    case Basic:
                                        {
                                            // setFlags collects one flag per field supplied below,
                                            // and the FileInfo is passed with those flags. The
                                            // values 4 and 8 are the ones tested later for
                                            // attribute and write time notifications.
                                            int setFlags = 0;
                                            finfo = new FileInfo(reqFile.getFullName(), 0L, -1);
                                            long now = System.currentTimeMillis();

                                            // Creation time
                                            long createTime = buf.getLong();
                                            boolean setTime = false;
                                            // A zero creation time leaves it unchanged. A value of
                                            // -1 marks a time as supplied but sets no creation
                                            // time.
                                            if (createTime != 0L) {
                                                if (createTime != -1L) {
                                                    finfo.setCreationDateTime(NTTime.toJavaDate(createTime));
                                                    setFlags += 16;
                                                }
                                                setTime = true;
                                            }

                                            // Last access time
                                            long accessTime = buf.getLong();
                                            // A zero access time leaves it unchanged, and -1
                                            // stamps the current time.
                                            if (accessTime != 0L) {
                                                if (accessTime != -1L) {
                                                    finfo.setAccessDateTime(NTTime.toJavaDate(accessTime));
                                                    setFlags += 32;
                                                } else {
                                                    finfo.setAccessDateTime(now);
                                                    setFlags += 32;
                                                }
                                                setTime = true;
                                            }

                                            // Last write time
                                            long modifyTime = buf.getLong();
                                            // Only a positive write time is applied. Zero or
                                            // negative leaves the write time unchanged.
                                            if (modifyTime > 0L) {
                                                if (modifyTime != -1L) {
                                                    finfo.setModifyDateTime(NTTime.toJavaDate(modifyTime));
                                                    setFlags += 8;
                                                } else {
                                                    finfo.setModifyDateTime(now);
                                                    setFlags += 8;
                                                }
                                                setTime = true;
                                            }

                                            // Change time
                                            long changeTime = buf.getLong();
                                            // Only a positive change time is applied. Zero or
                                            // negative leaves the change time unchanged.
                                            if (changeTime > 0L) {
                                                if (changeTime != -1L) {
                                                    finfo.setChangeDateTime(NTTime.toJavaDate(changeTime));
                                                    setFlags += 64;
                                                }
                                                setTime = true;
                                            }

                                            // File attributes
                                            int attrib = buf.getInt();
                                            int reserved = buf.getInt();
                                            // Attributes are applied only when no time field was
                                            // supplied and the reserved word is zero. A request
                                            // that carries both times and attributes changes only
                                            // the times.
                                            if (!setTime && reserved == 0) {
                                                finfo.setFileAttributes(attrib);
                                                setFlags += 4;
                                            }

                                            finfo.setNetworkFile(reqFile);
                                            finfo.setFileInformationFlags(setFlags);
                                            disk.setFileInformation(sess, reqTree, reqFile.getFullName(), finfo);

                                            if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                                                sess.debugPrintln("  Set Basic Info [" + reqTree.getId() + "] name=" + reqFile.getFullName() +
                                                        ", attr=0x" + Integer.toHexString(attrib) + ", setTime=" + setTime +
                                                        ", setFlags=0x" + Integer.toHexString(setFlags) + ", unknown=" + reserved);
                                            break;
                                        }

                                    // Rename the file or stream
                                    case Rename:
                                        {
                                            // The layout is the replace flag, 7 bytes skipped, an
                                            // 8-byte root file id, then the name length and name.
                                            boolean overwrite = buf.getByte() == 1;
                                            buf.skipBytes(7);
                                            long rootFid = buf.getLong();
                                            // The name length counts bytes, and halving it gives
                                            // the number of characters read. For example, 20 bytes
                                            // gives 10 characters.
                                            String newPath = buf.getString(buf.getInt() / 2, true);
                                            // The new path is made share-rooted so it matches the
                                            // form of the open file's full name.
                                            if (!newPath.startsWith("\\"))
                                                newPath = "\\" + newPath;

                                            if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                                                sess.debugPrintln("  Set rename fid=" + reqFid + ", newPath=" + newPath +
                                                        ", overwrite=" + overwrite + ", rootFID=" + rootFid);

                                            boolean streams = false;
                                            if (disk instanceof NTFSStreamsInterface)
                                                streams = ((NTFSStreamsInterface) disk).hasStreamsEnabled(sess, reqTree);

                                            // A target holding a stream name is handled as a
                                            // stream rename, which needs a streams-enabled disk
                                            // interface; otherwise the request fails.
                                            if (!FileName.containsStreamName(newPath)) {

                                                // Do not overwrite an existing file or folder unless requested
                                                FileStatus sts = disk.fileExists(sess, reqTree, newPath);
                                                // The && binds tighter than ||, so the rename goes
                                                // ahead when the target is neither a file nor a
                                                // folder, or when overwrite is set whatever exists.
                                                // Otherwise the request falls through to the error
                                                // below.
                                                if (sts != FileStatus.FileExists && sts != FileStatus.DirectoryExists || overwrite) {
                                                    if (sess.hasDebug(SMBSrvSession.Dbg.FILE))
                                                        sess.debugPrintln("Set info rename via standard rename from=" + reqFile.getFullName() + " to=" + newPath);

                                                    // The old path is captured before the open file is
                                                    // renamed, so the rename notification can carry both
                                                    // names.
                                                    String oldPath = reqFile.getFullName();
                                                    disk.renameFile(sess, reqTree, oldPath, newPath);
                                                    // After the disk rename, the open file is updated so
                                                    // later requests on this handle use the new name.
                                                    reqFile.setFullName(newPath);
                                                    reqFile.setName(FileName.getFileNamePart(newPath));

                                                    DiskDeviceContext renameCtx = (DiskDeviceContext) reqTree.getContext();
                                                    if (renameCtx.hasFileServerNotifications())
                                                        renameCtx.getChangeHandler().notifyRename(oldPath, newPath);
                                                    break;
                                                }
                                                throw new SMBSrvException(-1073741771);
                                            }

                                            // Rename a stream
                                            if (streams) {
                                                if (sess.hasDebug(SMBSrvSession.Dbg.STREAMS))
                                                    sess.debugPrintln("Rename stream fid=" + reqFid + ", name=" + reqFile.getFullNameStream() +
                                                            ", newName=" + newPath + ", overwrite=" + overwrite);

                                                ((NTFSStreamsInterface) disk).renameStream(sess, reqTree, reqFile.getFullNameStream(), newPath, overwrite);
                                                break;
                                            }
                                            throw new SMBSrvException(-1073741637);
                                        }

                                    default:
                                        if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                                            sess.debugPrintln("Unsupported set info level=" + level.name());
                                        throw new SMBSrvException(-1073741496);
                                }

                                // Send change notifications
                                DiskDeviceContext diskCtx = (DiskDeviceContext) reqTree.getContext();
                                // Notifications follow only a successful change. finfo is set only
                                // for basic info, and a rename has already sent its own
                                // notification.
                                if (diskCtx.hasFileServerNotifications() && reqFile.getFullName() != null) {
                                    NotifyChangeHandler changeHandler = diskCtx.getChangeHandler();
                                    if (finfo != null) {
                                        if (finfo.hasSetFlag(4))
                                            changeHandler.notifyAttributesChanged(reqFile.getFullName(), reqFile.isDirectory());
                                        if (finfo.hasSetFlag(8))
                                            changeHandler.notifyLastWriteTimeChanged(reqFile.getFullName(), reqFile.isDirectory());
                                    } else if (level == FileInfoLevel.Allocation || level == FileInfoLevel.EndOfFile) {
                                        changeHandler.notifyFileSizeChanged(reqFile.getFullName());
                                    }
                                }
                            }
                            catch (InvalidDeviceInterfaceException ex) {
                                // Both device interface and I/O failures are reported to the
                                // client as the same invalid parameter error.
                                throw new SMBSrvException(-1073741811);
                            }
                            catch (IOException ex) {
                                throw new SMBSrvException(-1073741811);
                            }

                            // Build the response
                            smb2Parser.initHeader(PacketTypeV2.SetInfo, 0L, reqTree.getId(), sess.getSessionId());
                            smb2Parser.positionAtBody();
                            smb2Parser.packWord(2);
                            break;
                        }
                    // Filesystem, quota and security info classes are all refused with the same
                    // status.
                    case Filesystem:
                        throw new SMBSrvException(-1073741822);
                    case Quota:
                        throw new SMBSrvException(-1073741822);
                    case Security:
                        throw new SMBSrvException(-1073741822);
                    default:
                        break;
                }
            }
            else if (shrType == ShareType.ADMINPIPE) {

                // Not implemented for pipes
                throw new SMBSrvException(-1073741822);
            }
        }
        catch (SMBSrvException ex) {

            // Debug
            if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
                m_sess.debugPrintln("Set info error: " + ex);

            // Build an error response
            return buildErrorPacket(PacketTypeV2.SetInfo, ex.getNTErrorCode(), smbPkt, reqCtx);
        }

        // Return the setinfo packet to be sent
        return setInfoPkt;
    }

}
