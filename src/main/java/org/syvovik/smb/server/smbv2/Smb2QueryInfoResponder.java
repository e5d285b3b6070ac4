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
 * SMB2 Query Information Responder Class
 *
 */
public final class Smb2QueryInfoResponder {

    // Default security descriptor, used when the disk interface does not support security descriptors
    private static byte[] _defaultSecurityDescriptor = {
            0x01, 0x00, 0x04, (byte) 0x80, 0x14, 0x00, 0x00, 0x00,
            0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2c, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x1c, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x14, 0x00, (byte) 0xff, 0x01, 0x1f, 0x00, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00};

    // Security descriptor with empty values, used when the disk interface returns no security descriptor
    private static byte[] _emptySecurityDescriptor = {0x01, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Pack a query information response
     *
     * @param sess  SMBSrvSession
     * @param qreq  QueryInfoRequest
     * @param smbv2 SMBv2Parser
     * @exception SMBSrvException SMB error
     */
    public static final void packQueryInfo(SMBSrvSession sess, QueryInfoRequest qreq, SMBv2Parser smbv2)
            throws SMBSrvException {

        // Determine the information class
        switch (qreq.getInfoClass()) {

            // Query file information
            case File:

                // Pack the parameter block (no parameters)
                smbv2.packWord(9);

                // Datalength
                smbv2.packWord(smbv2.getCurrentPosition() + 6);

                // Set the return data buffer
                int bufPos = smbv2.getAbsolutePosition();
                // The first 4 bytes are kept for the data length int, which is only known after
                // packing. packInt(pktLen) later fills that slot, and the packed data sits
                // directly behind it.
                bufPos += 4;
                DataBuffer respBuf = new DataBuffer(smbv2.getBuffer(), bufPos, smbv2.getBuffer().length - bufPos);

                // Convert the information level
                FileInfoLevel infoLevel = FileInfoLevel.fromInt(qreq.getInfoLevel());

                // Check that the parser has a virtual circuit
                if (smbv2.getVirtualCircuit() == null)
                    throw new SMBSrvException(-1073741811);

                // Get the tree connection details
                TreeConnection tree = qreq.getTreeConnection();

                if (tree == null) {
                    if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                        sess.debugPrintln("Pack info tree connection is null");
                    throw new SMBSrvException(-1073741811);
                }

                // Check if the tree connection has read access
                if (tree.hasReadAccess() == false) {
                    if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                        sess.debugPrintln("Pack info no read access");
                    throw new SMBSrvException(-1073741790);
                }

                // Find the network file
                int fid = qreq.getFileId();
                NetworkFile netFile = tree.findFile(fid);

                if (netFile == null) {
                    if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                        sess.debugPrintln("Pack info network file is null");
                    throw new SMBSrvException(-1073741811);
                }

                // DEBUG
                if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                    sess.debugPrintln("Query File - level=" + infoLevel.name() + ", fid=" + fid + ", stream=" + netFile.getStreamId() + ", name="
                            + netFile.getFullName() + ", prevVer=" + netFile.isPreviousVersion());

                // Access the returned file information
                FileInfo finfo = null;

                try {

                    // Object Id is not supported by the SMB2 query file information interface
                    if (infoLevel == FileInfoLevel.ObjectId)
                        throw new SMBSrvException(-1073741808);

                    // Access the disk interface
                    DiskInterface diskInterface = (DiskInterface) tree.getSharedDevice().getInterface();
                    // Stays false unless the interface supports streams and has them enabled for
                    // this session and tree. A Stream request then gets the dummy single-stream
                    // list further down.
                    boolean isNTFS = false;
                    // Every branch below assigns this value. A packer result of 0 means there was
                    // not enough room in the buffer.
                    int pktLen = -1;

                    // Check for NTFS streams support
                    if ( diskInterface instanceof NTFSStreamsInterface)
                        isNTFS = ((NTFSStreamsInterface) diskInterface).hasStreamsEnabled(sess, tree);

                    // Check if NTFS stream information has been requested
                    if (isNTFS == true && infoLevel == FileInfoLevel.Stream) {

                        // DEBUG
                        if (sess.hasDebug(SMBSrvSession.Dbg.STREAMS))
                            sess.debugPrintln("Get NTFS streams list fid=" + fid + ", name=" + netFile.getFullName());

                        // Get the list of streams for this file, if possible
                        StreamInfoList sinfo = ((NTFSStreamsInterface) diskInterface).getStreamList(sess, tree, netFile.getFullName());
                        // A null stream list is reported as an error, not packed as an empty list.
                        if (sinfo == null)
                            throw new SMBSrvException(-1073741772);

                        // Pack the stream information
                        pktLen = QueryInfoPacker.packStreamFileInfo(sinfo, respBuf, true);
                    } else {

                        // Get the file information
                        if (netFile.isPreviousVersion() == false) {

                            // Get the real file information
                            finfo = diskInterface.getFileInformation(sess, tree, netFile.getFullName());

                            // Check if the file information is valid
                            if (finfo != null) {

                                // Update the file information with the correct file size
                                if (finfo.isDirectory() == false) {
                                    // For files, the size comes from the open file and not from
                                    // what the disk interface reported. The allocation size is
                                    // then derived from that size, so the two cannot disagree.
                                    finfo.setFileSize(netFile.getFileSize());
                                    finfo.setAllocationSize(MemorySize.roundupLongSize(finfo.getSize()));
                                }

                                // If the file/folder has an access date set update the access date/time
                                if (netFile.hasAccessDate())
                                    finfo.setAccessDateTime(netFile.getAccessDate());
                            }
                        } else {

                            // Create a dummy file information object for a previous version of a file
                            finfo = new FileInfo(netFile.getName(), netFile.getFileSize(), netFile.getFileAttributes());
                            // A previous version has no disk lookup. Only the name, size,
                            // attributes, creation and modify dates come from the open file, and
                            // no access date is set.
                            finfo.setAllocationSize(MemorySize.roundupLongSize(finfo.getSize()));
                            finfo.setCreationDateTime(netFile.getCreationDate());
                            finfo.setModifyDateTime(netFile.getModifyDate());
                        }

                        // Make sure we have the file information
                        if (finfo == null)
                            throw new SMBSrvException(-1073741772);

                        // Set normal attributes if the file has none
                        if (finfo.getFileAttributes() == 0)
                            finfo.setFileAttributes(FileAttribute.Normal);

                        // Make sure a directory has a name
                        if (netFile.isDirectory() && (finfo.getFileName() == null || finfo.getFileName().length() == 0))
                            finfo.setFileName("\\");

                        // Check if stream information was requested
                        if (infoLevel == FileInfoLevel.Stream) {

                            // Create a dummy streams list
                            StreamInfoList sinfo = new StreamInfoList();

                            // The dummy list holds one default data stream whose size and
                            // allocation size match the file information.
                            sinfo.addStream(new StreamInfo("::$DATA",
                                    finfo.getFileId(), 0, finfo.getSize(), finfo.getAllocationSize()));

                            // Pack the streams list values
                            pktLen = QueryInfoPacker.packStreamFileInfo(sinfo, respBuf, true);
                        } else {

                            // Build the file information block
                            pktLen = QueryInfoPacker.packInfo(finfo, respBuf, infoLevel.asNTInfoLevel(), true);
                        }
                    }

                    // Check if enough space was available to return the file information
                    if (pktLen == 0)
                        throw new SMBSrvException(-1073741637);

                    // Set the data length
                    smbv2.packInt(pktLen);

                    // Move past the packed data
                    smbv2.setPosition(smbv2.getPosition() + pktLen);
                } catch (FileNotFoundException ex) {
                    // FileNotFoundException is a subclass of IOException, so this handler must
                    // stay ahead of the IOException handler below. A missing file and a general
                    // I/O failure report the same status.
                    throw new SMBSrvException(-1073741772);
                } catch (PathNotFoundException ex) {
                    // A missing path and an offline disk report the same status.
                    throw new SMBSrvException(-1073741766);
                } catch (InvalidDeviceInterfaceException ex) {
                    // Interface and info level errors share one status.
                    throw new SMBSrvException(-1073741811);
                } catch (UnsupportedInfoLevelException ex) {
                    throw new SMBSrvException(-1073741811);
                } catch (DiskOfflineException ex) {
                    throw new SMBSrvException(-1073741766);
                } catch (IOException ex) {
                    throw new SMBSrvException(-1073741772);
                }

                break;

            // Query filesystem information
            case Filesystem:

                // Pack the parameter block
                smbv2.packWord(9);

                // Datalength
                smbv2.packWord(smbv2.getCurrentPosition() + 6);

                // Set the return data buffer
                bufPos = smbv2.getAbsolutePosition();
                bufPos += 4;
                respBuf = new DataBuffer(smbv2.getBuffer(), bufPos, smbv2.getBuffer().length - bufPos);

                // Convert the information level
                FSInfoLevel fsLevel = FSInfoLevel.fromInt(qreq.getInfoLevel());

                try {

                    // Get the disk interface/device context
                    DiskInterface diskInterface = (DiskInterface) qreq.getTreeConnection().getSharedDevice().getInterface();
                    DiskDeviceContext diskCtx = (DiskDeviceContext) qreq.getTreeConnection().getContext();

                    // Check the information level
                    switch (fsLevel) {

                        // Volume information
                        case Volume:

                            // Get-or-create the volume information
                            VolumeInfo volInfo = diskCtx.getVolumeInformation();
                            if (diskInterface instanceof DiskVolumeInterface)
                                volInfo = ((DiskVolumeInterface) diskInterface).getVolumeInformation(diskCtx);
                            // The volume interface result replaces the context value even when it
                            // is null, so this fallback keeps the packer from ever receiving null.
                            volInfo = volInfo != null ? volInfo : new VolumeInfo("");

                            // Pack the volume information
                            volInfo.clearCreationDateTime();
                            DiskInfoPacker.packFsVolumeInformation(volInfo, respBuf, true);

                            break;

                        // File system size
                        case Size:

                            // The size is fetched through getDiskInformation on every query, so a
                            // dynamic size interface is asked each time.
                            SrvDiskInfo sdskInfo = getDiskInformation(diskInterface, diskCtx);
                            DiskInfoPacker.packFsSizeInformation(sdskInfo, respBuf);
                            break;

                        // Device information
                        case Device:

                            // Pack a device information block
                            DiskInfoPacker.packFsDevice(7, diskCtx.getDeviceAttributes(), respBuf);
                            break;

                        // File system attributes
                        case Attribute:

                            // Get the file system type name
                            String fsName = diskCtx.getFilesystemType();

                            // The reported type is forced to NTFS whenever streams are enabled for
                            // this session, overriding the context's filesystem type.
                            if (diskInterface instanceof NTFSStreamsInterface &&
                                    ((NTFSStreamsInterface) diskInterface).hasStreamsEnabled(sess, qreq.getTreeConnection()))
                                fsName = "NTFS";

                            // Pack the file system attributes
                            DiskInfoPacker.packFsAttribute(diskCtx.getFilesystemAttributes(), 255, fsName, true, respBuf);
                            break;

                        // File system full size information
                        case FullSize:

                            SrvDiskInfo fullDiskInfo = getDiskInformation(diskInterface, diskCtx);

                            // Get the user/quota allocation details
                            long userTotal = -1L;
                            long userFree  = -1L;

                            // Both quota values stay at -1 without a quota manager, and the disk
                            // totals are then used.
                            if ( diskCtx.hasQuotaManager()) {

                                // Get the user/quota allocation details
                                userTotal   = diskCtx.getQuotaManager().getUserTotalSpace( sess, qreq.getTreeConnection());
                                userFree    = diskCtx.getQuotaManager().getUserFreeSpace( sess, qreq.getTreeConnection());
                            }

                            // Determine the total and free allocation units
                            long totalUnits = userTotal > 0 ? (userTotal / fullDiskInfo.getUnitSize()) : fullDiskInfo.getTotalUnits();
                            // Total and free use different tests. A quota total of 0 or less falls
                            // back to the disk total, but a quota free value of 0 gives 0 free
                            // units. Integer division drops partial units: 10,000 bytes with a
                            // 4096 unit size gives 2 units. The unit size must be non-zero
                            // whenever a quota value is used.
                            long freeUnits  = userFree != -1L ? (userFree / fullDiskInfo.getUnitSize()) : fullDiskInfo.getFreeUnits();

                            DiskInfoPacker.packFullFsSizeInformation( totalUnits, freeUnits, fullDiskInfo, respBuf);
                            break;

                        // Object id information
                        case ObjectId:

                            // Create an object id from the volume shared device hashcode
                            int hcode = qreq.getTreeConnection().getSharedDevice().getName().hashCode();

                            // Get the network file details
                            NetworkFile nfile = qreq.getFile();
                            // The object id needs the network file set through setFile on the
                            // request. The file id alone is not used here.
                            if (nfile == null)
                                throw new SMBSrvException(-1073741811);

                            // Build the file identifier
                            FileIdentifier fileIdent = new FileIdentifier();
                            // The identifier mixes the directory id, the file id and the share
                            // name hash. Equal file ids on different shares therefore differ
                            // unless the name hashes collide.
                            fileIdent.setIds(nfile.getDirectoryId(), nfile.getFileId(), hcode);

                            // Pack the file identifer
                            respBuf.appendData(fileIdent.getBytes());

                            // Pack the birth volume id, birth object id and domain id (all zeroed as not supported)
                            respBuf.putZeros(16 * 3);
                            // The zeros cover three 16-byte fields, 48 bytes in total.
                            break;
                    }

                    // Calculate the packet length
                    int pktLen = respBuf.getPosition() - bufPos;

                    // Check if no information is present in the return data buffer
                    if (pktLen == 0)
                        throw new SMBSrvException(-1073741637);

                    // The length goes into the 4-byte slot skipped by bufPos += 4, then the
                    // position moves past the data that respBuf wrote.
                    smbv2.packInt(pktLen);
                    smbv2.setPosition(smbv2.getPosition() + pktLen);
                } catch (InvalidDeviceInterfaceException ex) {
                    throw new SMBSrvException(-1073741811);
                } catch (IOException ex) {
                    // Here any I/O failure maps to the same status as an invalid interface, unlike
                    // the file branch.
                    throw new SMBSrvException(-1073741811);
                }
                break;

            // Query file quota information
            case Quota:

                // NOTE: This function is not implemented
                throw new SMBSrvException(-1073741822);

            // Query file security information
            case Security:

                // Get the tree connection details
                tree = qreq.getTreeConnection();
                if (tree == null)
                    throw new SMBSrvException(-1073741811);

                // Check if the tree connection has read access
                if (tree.hasReadAccess() == false)
                    throw new SMBSrvException(-1073741790);

                // Find the network file
                fid = qreq.getFileId();
                netFile = tree.findFile(fid);

                if (netFile == null)
                    throw new SMBSrvException(-1073741811);

                // DEBUG
                if (sess.hasDebug(SMBSrvSession.Dbg.INFO))
                    sess.debugPrintln("Query Security fid=" + fid + ", path=" + netFile.getFullName());

                // Pack the parameter block
                smbv2.packWord(9);

                try {

                    // Determine if the disk interface supports security descriptors
                    SecurityDescriptor secDesc = null;
                    DiskInterface disk = (DiskInterface) tree.getSharedDevice().getInterface();

                    // Interfaces without security descriptor support always get the fixed default
                    // descriptor or its length.
                    if (disk instanceof SecurityDescriptorInterface) {

                        // Get the security descriptor
                        SecurityDescriptorInterface secDescInterface = (SecurityDescriptorInterface) disk;

                        // Check for the security descriptor length only
                        if (qreq.getResponseLength() == 0) {

                            // Get the security descriptor length
                            int secDescLen = secDescInterface.getSecurityDescriptorLength(sess, tree, netFile);
                            // A zero length is replaced by the empty descriptor's length. This
                            // matches the full request, which returns the empty descriptor when
                            // loadSecurityDescriptor gives null.
                            if (secDescLen == 0)
                                secDescLen = _emptySecurityDescriptor.length;

                            // Build the security descriptor length response
                            smbv2.packZeroWord();
                            // The data length of 4 is the size of the single int that follows,
                            // which carries the descriptor length.
                            smbv2.packInt(4);
                            smbv2.packInt(secDescLen);

                            // Set the buffer too small status to indicate that this is a length request
                            smbv2.setStatus(-1073741789);
                        } else {

                            // Datalength
                            smbv2.packWord(smbv2.getCurrentPosition() + 6);

                            // Get the security descriptor for the file or folder
                            secDesc = secDescInterface.loadSecurityDescriptor(sess, tree, netFile);

                            // Check if a security descriptor was returned
                            if (secDesc != null) {

                                // Set the return data buffer
                                bufPos = smbv2.getAbsolutePosition();
                                bufPos += 4;
                                respBuf = new DataBuffer(smbv2.getBuffer(), bufPos, smbv2.getBuffer().length - bufPos);

                                // Pack the security descriptor
                                int secLen = secDesc.saveDescriptor(respBuf);
                                // saveDescriptor wrote past the 4-byte length slot, so the parser
                                // is moved back to that slot before writing the length. bufPos is
                                // an absolute buffer position, so the parser offset is subtracted
                                // and the 4 added earlier is taken off again.
                                smbv2.setPosition(bufPos - 4 - smbv2.getOffset());

                                // Set the data length
                                smbv2.packInt(secLen);
                                smbv2.setPosition(smbv2.getPosition() + secLen);
                            } else {

                                // Pack the default empty security descriptor
                                smbv2.packInt(_emptySecurityDescriptor.length);
                                // The empty descriptor is sent with its own length when the
                                // interface returns no descriptor.
                                smbv2.packBytes(_emptySecurityDescriptor);
                            }
                        }
                    } else {

                        // Check for the security descriptor length only
                        if (qreq.getResponseLength() == 0) {

                            // Build the security descriptor length response
                            smbv2.packZeroWord();
                            smbv2.packInt(4);
                            // A length-only request with no descriptor support reports the default
                            // descriptor's length.
                            smbv2.packInt(_defaultSecurityDescriptor.length);


                            // Set the buffer too small status to indicate that this is a length request
                            smbv2.setStatus(-1073741789);
                        } else {

                            // Datalength
                            smbv2.packWord(smbv2.getCurrentPosition() + 6);

                            // Return the default security descriptor
                            smbv2.packInt(_defaultSecurityDescriptor.length);
                            smbv2.packBytes(_defaultSecurityDescriptor);
                        }
                    }
                } catch (SaveException ex) {
                    // A descriptor that cannot be saved is reported with the same status as a bad
                    // interface.
                    throw new SMBSrvException(-1073741811);
                } catch (InvalidDeviceInterfaceException ex) {
                    throw new SMBSrvException(-1073741811);
                }
                break;
        }
    }

    /**
     * Custom get disk information call as we always need to call this for a dynamic size interface
     *
     * @param disk DiskInterface
     * @param ctx DiskDeviceContext
     * @return SrvDiskInfo
     * @throws IOException Error getting disk details
     */
    private static SrvDiskInfo getDiskInformation(DiskInterface disk, DiskDeviceContext ctx)
            throws IOException {

        // Get-or-create the disk information
        SrvDiskInfo diskInfo = ctx.getDiskInformation();
        // Without cached context information a new empty object is used, so the method never
        // returns null.
        if (diskInfo == null)
            diskInfo = new SrvDiskInfo();

        // Check if the interface is a dynamic size disk
        if (disk instanceof DiskSizeInterface) {

            // Get the disk information
            // The result is read back from diskInfo after this call.
            ((DiskSizeInterface) disk).getDiskInformation(ctx, diskInfo);
        }

        // Return the disk information
        return diskInfo;
    }
}
