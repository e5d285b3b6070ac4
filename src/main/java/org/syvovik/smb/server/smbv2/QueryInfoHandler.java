package org.syvovik.smb.server.smbv2;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.DiskOfflineException;
import org.syvovik.server.filesys.DiskSizeInterface;
import org.syvovik.server.filesys.DiskVolumeInterface;
import org.syvovik.server.filesys.FileAttribute;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.PathNotFoundException;
import org.syvovik.server.filesys.SecurityDescriptorInterface;
import org.syvovik.server.filesys.SrvDiskInfo;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.UnsupportedInfoLevelException;
import org.syvovik.server.filesys.VolumeInfo;
import org.syvovik.smb.nt.SaveException;
import org.syvovik.smb.nt.SecurityDescriptor;
import org.syvovik.smb.server.DiskInfoPacker;
import org.syvovik.smb.server.QueryInfoPacker;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.ntfs.NTFSStreamsInterface;
import org.syvovik.smb.server.ntfs.StreamInfo;
import org.syvovik.smb.server.ntfs.StreamInfoList;
import org.syvovik.util.DataBuffer;
import org.syvovik.util.MemorySize;

/**
 * Query Info Processing Class
 * <p>
 * Contains the code to handle Query Info requests to get file, filesystem and security information.
 */
public final class QueryInfoHandler {

    // Default security descriptor
    private static byte[] _defaultDescriptor = { 0x01, 0x00, 0x04, (byte) 0x80, 0x14, 0x00, 0x00, 0x00,
        0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x00,
        0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
        0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
        0x02, 0x00, 0x1C, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x14, 0x00,
        (byte) 0xFF, 0x01, 0x1F, 0x00, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x01, 0x00, 0x00, 0x00, 0x00};

    // Empty security descriptor
    private static byte[] _emptyDescriptor = { 0x01, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00 };

    /**
     * Process a query info request
     *
     * @param sess SMBSrvSession
     * @param qInfo QueryInfoParams
     * @param smbv2 SMBv2Parser
     * @exception SMBSrvException SMB error
     */
    public static final void processQuery(SMBSrvSession sess, QueryInfoParams qInfo, SMBv2Parser smbv2)
        throws SMBSrvException {

        // Process the request depending on the information type
        switch (qInfo.getType()) {

            // File/directory information
            case File: {

                // Pack the response structure size and output buffer offset
                smbv2.packWord(9);

                // The data offset is the current write position plus 2 for this word and 4 for the
                // length int packed after the data. For example, a write position of 66 gives an
                // offset of 72.
                smbv2.packWord(smbv2.getCurrentPosition() + 6);

                // Get the required information from the packet
                int bufpos = smbv2.getAbsolutePosition() + 4;
                // respBuf shares the packet array and starts 4 bytes past the current position,
                // leaving room for the output length that is filled in once the data size is
                // known.
                DataBuffer respBuf = new DataBuffer(smbv2.getBuffer(), bufpos, smbv2.getBuffer().length - bufpos);

                // Get the level of information to return
                InfoLevel infoLev = InfoLevel.fromCode(qInfo.getLevel());

                // Check the virtual circuit
                if (smbv2.getVirtualCircuit() == null)
                    throw new SMBSrvException(-1073741811);

                // The tree, access and file checks all run before any disk access, so a failed
                // check never reaches the driver.
                TreeConnection tree = qInfo.getTreeConnection();

                // Check if the tree connection is valid
                if (tree == null)
                    throw new SMBSrvException(-1073741811);

                // Check if the user has read access to the share
                if (tree.hasReadAccess() == false)
                    throw new SMBSrvException(-1073741790);

                // Get the file details from the file id
                int fid = qInfo.getFileId();
                // The file id is resolved only within this tree connection.
                NetworkFile netFile = tree.findFile(fid);

                if (netFile == null)
                    throw new SMBSrvException(-1073741811);

                // Debug
                if ( sess.hasDebug( SMBSrvSession.Dbg.INFO)) {
                    sess.debugPrintln("Query File - level=" + infoLev.name() + ", fid=" + fid + ", stream=" + netFile.getStreamId() + ", name="
                        + netFile.getFullName() + ", prevVer=" + netFile.isPreviousVersion());
                }

                // Build the file/directory information response
                int dataLen = 0;

                // Object id is rejected at file level before the disk interface is touched. The
                // filesystem branch handles it separately.
                if ( infoLev == InfoLevel.ObjectId)
                    throw new SMBSrvException( -1073741808);

                try {

                    // Access the shared device disk interface
                    DiskInterface disk = (DiskInterface) tree.getSharedDevice().getInterface();

                    //  Check if the associated disk driver supports NTFS streams and streams are enabled
                    boolean hasStreams = false;

                    // Streams count as enabled only when the driver implements the streams
                    // interface and reports them on for this session and tree.
                    if ( disk instanceof NTFSStreamsInterface) {

                        //  Check if the associated disk driver supports NTFS streams and streams are enabled
                        hasStreams = ((NTFSStreamsInterface) disk).hasStreamsEnabled(sess, tree);
                    }

                    //  Check if there are streams enabled for the filesystem and the information level requires information for all streams
                    if (hasStreams == true && infoLev == InfoLevel.Stream) {

                        //  Debug
                        if ( sess.hasDebug( SMBSrvSession.Dbg.STREAMS))
                            sess.debugPrintln("Get NTFS streams list fid=" + fid + ", name=" + netFile.getFullName());

                        //  Get the streams list
                        StreamInfoList streamList = ((NTFSStreamsInterface) disk).getStreamList(sess, tree, netFile.getFullName());

                        // A null list is reported with the same status as a missing file.
                        if (streamList == null)
                            throw new SMBSrvException(-1073741772);

                        //  Pack the streams information
                        dataLen = QueryInfoPacker.packStreamFileInfo(streamList, respBuf, true);
                    }
                    else {

                        // Get the file information for the file/directory
                        FileInfo fInfo = null;

                        // Previous-version files are not looked up on disk. Their details come
                        // only from the open file.
                        if (netFile.isPreviousVersion() == false) {

                            // Get the file information
                            fInfo = disk.getFileInformation(sess, tree, netFile.getFullName());

                            if (fInfo != null) {

                                //  Use the file size from the open file
                                if (fInfo.isDirectory() == false) {
                                    // The allocation size is recomputed from the substituted size,
                                    // so the two always agree for files. Directories keep the
                                    // driver's values.
                                    fInfo.setFileSize(netFile.getFileSize());
                                    fInfo.setAllocationSize(MemorySize.roundupLongSize(fInfo.getSize()));
                                }

                                //  Check if the file has an access date/time set, if so apply it to the returned information
                                if ( netFile.hasAccessDate())
                                    fInfo.setAccessDateTime( netFile.getAccessDate());
                            }
                        }
                        else {

                            // Build file information from the network file details
                            fInfo = new FileInfo(netFile.getName(), netFile.getFileSize(), netFile.getFileAttributes());
                            // Previous versions get no access date, only creation and modify
                            // times.
                            fInfo.setAllocationSize(MemorySize.roundupLongSize(fInfo.getSize()));

                            fInfo.setCreationDateTime(netFile.getCreationDate());
                            fInfo.setModifyDateTime(netFile.getModifyDate());
                        }

                        // Check if the file information is valid
                        if (fInfo == null)
                            throw new SMBSrvException(-1073741772);

                        // Default the file attributes to normal if not set
                        if (fInfo.getFileAttributes() == 0)
                            fInfo.setFileAttributes(FileAttribute.Normal);

                        // Check if the request is for file streams information
                        if (infoLev == InfoLevel.Stream) {

                            // Create a streams list
                            StreamInfoList infoList = new StreamInfoList();

                            // Add the primary data stream
                            infoList.addStream(new StreamInfo("::$DATA", fInfo.getFileId(), 0, fInfo.getSize(), fInfo.getAllocationSize()));

                            // Pack the streams information
                            dataLen = QueryInfoPacker.packStreamFileInfo(infoList, respBuf, true);
                        }
                        else {

                            // Pack the file information
                            dataLen = QueryInfoPacker.packInfo(fInfo, respBuf, infoLev.getWireCode(), true);
                        }
                    }
                }
                catch (FileNotFoundException ex) {

                    // Requested file not found
                    throw new SMBSrvException(-1073741772);
                }
                catch (PathNotFoundException ex) {

                    // Requested path not found
                    throw new SMBSrvException(-1073741766);
                }
                catch (InvalidDeviceInterfaceException ex) {

                    // The disk interface is not valid for the query
                    throw new SMBSrvException(-1073741811);
                }
                catch (UnsupportedInfoLevelException ex) {

                    // Indicate that the information level is not valid for the device
                    throw new SMBSrvException(-1073741811);
                }
                catch (DiskOfflineException ex) {

                    // The disk is offline
                    throw new SMBSrvException(-1073741766);
                }
                catch (IOException ex) {

                    // I/O error getting the file information
                    throw new SMBSrvException(-1073741772);
                }

                // Check if any data was packed
                if (dataLen == 0)
                    throw new SMBSrvException(-1073741637);

                // Pack the output buffer length
                smbv2.packInt(dataLen);

                // Move past the packed data
                smbv2.setPosition(smbv2.getPosition() + dataLen);
                // Reaching here means dataLen was non-zero and the length slot and position were
                // both updated.
                break;
            }

            // Filesystem information
            case Filesystem: {

                // Pack the response structure size and output buffer offset
                smbv2.packWord(9);

                // Same layout as the file branch: the offset skips this word and the 4-byte length
                // slot reserved below.
                smbv2.packWord(smbv2.getCurrentPosition() + 6);

                int bufpos = smbv2.getAbsolutePosition() + 4;
                DataBuffer respBuf = new DataBuffer(smbv2.getBuffer(), bufpos, smbv2.getBuffer().length - bufpos);

                // Get the level of information to return
                FsInfoLevel fsLevel = FsInfoLevel.fromCode(qInfo.getLevel());

                // dataLen is measured from how far respBuf advanced past bufpos. A level that packs
                // nothing leaves it at zero and is rejected after the switch.
                int dataLen = 0;

                try {

                    // Access the shared device disk interface and context
                    DiskInterface disk = (DiskInterface) qInfo.getTreeConnection().getSharedDevice().getInterface();
                    // The tree connection is not null-checked here, unlike the file and security
                    // branches.
                    DiskDeviceContext ctx = (DiskDeviceContext) qInfo.getTreeConnection().getContext();

                    switch (fsLevel) {

                        // Volume information
                        case Volume: {
                            // Volume details from the driver override those held in the context.
                            // If neither supplies any, an empty label is used.
                            VolumeInfo volInfo = ctx.getVolumeInformation();

                            if (disk instanceof DiskVolumeInterface)
                                volInfo = ((DiskVolumeInterface) disk).getVolumeInformation(ctx);

                            if (volInfo == null)
                                volInfo = new VolumeInfo("");

                            // The creation date is always cleared before packing, including on
                            // driver-supplied details.
                            volInfo.clearCreationDateTime();
                            DiskInfoPacker.packFsVolumeInformation(volInfo, respBuf, true);
                            break;
                        }

                        // Size information
                        case Size:
                            // Size details come from the shared helper, which never returns null.
                            DiskInfoPacker.packFsSizeInformation(getDiskInfo(disk, ctx), respBuf);
                            break;

                        // Device information, device type 7 is a disk
                        case Device:
                            DiskInfoPacker.packFsDevice(7, ctx.getDeviceAttributes(), respBuf);
                            break;

                        // Filesystem attribute information
                        case Attribute: {
                            String fsType = ctx.getFilesystemType();

                            // Report the filesystem as NTFS if streams are enabled
                            if (disk instanceof NTFSStreamsInterface
                                    && ((NTFSStreamsInterface) disk).hasStreamsEnabled(sess, qInfo.getTreeConnection()))
                                fsType = "NTFS";

                            DiskInfoPacker.packFsAttribute(ctx.getFilesystemAttributes(), 255, fsType, true, respBuf);
                            break;
                        }

                        // Full size information, using the user quota if available
                        case FullSize: {
                            SrvDiskInfo diskInfo = getDiskInfo(disk, ctx);

                            // -1 marks a quota value as absent when no quota manager is
                            // configured.
                            long userFree = -1L;
                            long userTotal = -1L;

                            if (ctx.hasQuotaManager()) {
                                userTotal = ctx.getQuotaManager().getUserTotalSpace(sess, qInfo.getTreeConnection());
                                userFree = ctx.getQuotaManager().getUserFreeSpace(sess, qInfo.getTreeConnection());
                            }

                            // A user total of zero or less falls back to the disk totals. For
                            // example, a 1048576 byte quota with a 4096 byte unit gives 256 total
                            // units.
                            long totalUnits;
                            if (userTotal > 0L)
                                totalUnits = userTotal / diskInfo.getUnitSize();
                            else
                                totalUnits = diskInfo.getTotalUnits();

                            // Unlike the total, any free value other than -1 is used, so a quota
                            // reporting zero free space gives zero free units.
                            long freeUnits;
                            if (userFree != -1L)
                                freeUnits = userFree / diskInfo.getUnitSize();
                            else
                                freeUnits = diskInfo.getFreeUnits();

                            DiskInfoPacker.packFullFsSizeInformation(totalUnits, freeUnits, diskInfo, respBuf);
                            break;
                        }

                        // Object id information
                        case ObjectId: {
                            // String.hashCode is deterministic, so every connection to the same
                            // share gets the same value.
                            int shareHash = qInfo.getTreeConnection().getSharedDevice().getName().hashCode();

                            // This uses the file stored in the parameters, not a lookup by file
                            // id, so setFile must have been called first.
                            NetworkFile netFile = qInfo.getFile();
                            if (netFile == null)
                                throw new SMBSrvException(-1073741811);

                            FileIdentifier objId = new FileIdentifier();
                            objId.setIds(netFile.getDirectoryId(), netFile.getFileId(), shareHash);

                            // The object id bytes are followed by 48 zero bytes, and both count
                            // towards dataLen.
                            respBuf.appendData(objId.getBytes());
                            respBuf.putZeros(48);
                            break;
                        }

                        // Unhandled levels pack nothing, so they end in the zero-length error
                        // below.
                        default:
                            break;
                    }

                    // Calculate the length of the packed data
                    dataLen = respBuf.getPosition() - bufpos;
                }
                catch (InvalidDeviceInterfaceException ex) {
                    // Interface and I/O failures both map to the same status here, unlike the file
                    // branch.
                    throw new SMBSrvException(-1073741811);
                }
                catch (IOException ex) {
                    throw new SMBSrvException(-1073741811);
                }

                // Check if any data was packed
                if (dataLen == 0)
                    throw new SMBSrvException(-1073741637);

                // Pack the output buffer length
                smbv2.packInt(dataLen);

                // Move past the packed data
                smbv2.setPosition(smbv2.getPosition() + dataLen);
                break;
            }

            // Quota information is not implemented
            case Quota:
                // Quota queries always fail, before anything is packed.
                throw new SMBSrvException(-1073741822);

            // Security descriptor
            case Security: {

                // The security branch repeats the tree, access and file checks because it does not
                // share the file branch's code.
                TreeConnection tree = qInfo.getTreeConnection();

                // Check if the tree connection is valid
                if (tree == null)
                    throw new SMBSrvException(-1073741811);

                // Check if the user has read access to the share
                if (tree.hasReadAccess() == false)
                    throw new SMBSrvException(-1073741790);

                // Get the file details from the file id
                int fid = qInfo.getFileId();
                NetworkFile netFile = tree.findFile(fid);

                if (netFile == null)
                    throw new SMBSrvException(-1073741811);

                // Debug
                if ( sess.hasDebug( SMBSrvSession.Dbg.INFO))
                    sess.debugPrintln("Query Security fid=" + fid + ", path=" + netFile.getFullName());

                // The structure size is packed on every path. The offset word is added only on
                // paths that return data.
                smbv2.packWord(9);

                try {

                    // Access the shared device disk interface
                    DiskInterface disk = (DiskInterface) tree.getSharedDevice().getInterface();

                    if (disk instanceof SecurityDescriptorInterface) {
                        SecurityDescriptorInterface secInterface = (SecurityDescriptorInterface) disk;

                        // If no response buffer was given return the required length with a buffer too small status
                        if (qInfo.getResponseLength() == 0) {
                            // A zero response length is a size probe. If the driver reports zero,
                            // the empty descriptor's length is given, which matches what a null
                            // load returns below.
                            int secLen = secInterface.getSecurityDescriptorLength(sess, tree, netFile);
                            if (secLen == 0)
                                secLen = _emptyDescriptor.length;

                            // The error response replaces the normal layout, so no offset word is
                            // packed on this path.
                            smbv2.packZeroWord();
                            smbv2.packInt(4);
                            smbv2.packInt(secLen);
                            smbv2.setStatus(-1073741789);
                            return;
                        }

                        // Packed only after the probe check, so the offset points past itself and
                        // the 4-byte length that precedes the descriptor.
                        smbv2.packWord(smbv2.getCurrentPosition() + 6);

                        // Load the security descriptor for the file
                        SecurityDescriptor secDesc = secInterface.loadSecurityDescriptor(sess, tree, netFile);

                        if (secDesc != null) {
                            // The descriptor is saved 4 bytes ahead, leaving the length slot
                            // before it.
                            int bufpos = smbv2.getAbsolutePosition() + 4;
                            int secLen = secDesc.saveDescriptor(new DataBuffer(smbv2.getBuffer(), bufpos,
                                    smbv2.getBuffer().length - bufpos));

                            // Pack the descriptor length and move past the descriptor data
                            smbv2.setPosition(bufpos - 4 - smbv2.getOffset());
                            smbv2.packInt(secLen);
                            // Moves past the saved descriptor so the response length covers it.
                            smbv2.setPosition(smbv2.getPosition() + secLen);
                            return;
                        }

                        // Return an empty security descriptor
                        smbv2.packInt(_emptyDescriptor.length);
                        // With no descriptor loaded, a fixed empty descriptor is returned rather
                        // than an error.
                        smbv2.packBytes(_emptyDescriptor);
                        return;
                    }

                    // If no response buffer was given return the required length with a buffer too small status
                    if (qInfo.getResponseLength() == 0) {
                        // Without the security interface, the size probe reports the fixed default
                        // descriptor's length.
                        smbv2.packZeroWord();
                        smbv2.packInt(4);
                        smbv2.packInt(_defaultDescriptor.length);
                        smbv2.setStatus(-1073741789);
                        return;
                    }

                    // Return the default security descriptor
                    smbv2.packWord(smbv2.getCurrentPosition() + 6);
                    smbv2.packInt(_defaultDescriptor.length);
                    smbv2.packBytes(_defaultDescriptor);
                }
                catch (SaveException ex) {
                    throw new SMBSrvException(-1073741811);
                }
                catch (InvalidDeviceInterfaceException ex) {
                    throw new SMBSrvException(-1073741811);
                }
                break;
            }

            // Unhandled types return with nothing packed after the header.
            default:
                break;
        }
    }

    /**
     * Return the disk information
     *
     * @param disk DiskInterface
     * @param ctx DiskDeviceContext
     * @return SrvDiskInfo
     */
    private static SrvDiskInfo getDiskInfo( DiskInterface disk, DiskDeviceContext ctx) {

        //  Get the device disk information
        SrvDiskInfo diskInfo = ctx.getDiskInformation();
        // If the context has no disk details, a blank object is used so callers never get null.
        if ( diskInfo == null)
            diskInfo = new SrvDiskInfo();

        //  Check if the disk driver has the optional disk information interface
        if ( disk instanceof DiskSizeInterface ) {

            //  Get the filesystem size information
            // Any return value is ignored; the result is whatever the driver writes into diskInfo.
            ((DiskSizeInterface) disk).getDiskInformation( ctx, diskInfo);
        }

        //  Return the disk/device information
        return diskInfo;
    }
}
