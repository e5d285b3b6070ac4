package org.syvovik.smb.server.smbv2;

import java.io.IOException;
import org.syvovik.audit.AuditType;
import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.auth.InvalidUserException;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.ShareType;
import org.syvovik.server.core.SharedDevice;
import org.syvovik.server.filesys.AccessDeniedException;
import org.syvovik.server.filesys.CreateDisposition;
import org.syvovik.server.filesys.DeferredPacketException;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskFullException;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.DiskOfflineException;
import org.syvovik.server.filesys.FileExistsException;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.FileName;
import org.syvovik.server.filesys.FileNameException;
import org.syvovik.server.filesys.FileOfflineException;
import org.syvovik.server.filesys.FileOpenParams;
import org.syvovik.server.filesys.FileSharingException;
import org.syvovik.server.filesys.FileStatus;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.NotifyAction;
import org.syvovik.server.filesys.TooManyConnectionsException;
import org.syvovik.server.filesys.TooManyFilesException;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.pseudo.MemoryNetworkFile;
import org.syvovik.server.filesys.version.VersionInterface;
import org.syvovik.server.locking.OpLockDetails;
import org.syvovik.smb.ImpersonationLevel;
import org.syvovik.smb.InvalidUNCPathException;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.PCShare;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.SharingMode;
import org.syvovik.smb.server.OpLockHelper;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.ntfs.NTFSStreamsInterface;
import org.syvovik.smb.server.smbv2.createctx.CreateContext;
import org.syvovik.smb.server.smbv2.createctx.CreateContextType;
import org.syvovik.smb.server.smbv2.createctx.MaximalAccessContext;
import org.syvovik.smb.server.smbv2.createctx.QueryFileIdContext;
import org.syvovik.smb.server.smbv2.createctx.TimeWarpContext;

/**
 * <p>
 * SMB v2/v3  Protocol handler class
 *
 * @see ProtocolHandler
 */
public class Smb2ProtocolHandler extends ProtocolHandler {

  // Buffer holding a single zero byte
  private static final byte[] SINGLE_ZERO_BYTE = {0};

  private static int instanceCount;

  /** Credit window for requests from the client */
  private CreditWindow creditWindow;

  /**
   * Process a tree connect request
   *
   * @param reqPkt  SMBSrvPacket
   * @param smbPkt  SMBv2Packet
   * @return SMBSrvPacket
   * @exception IOException Socket error occurred
   * @exception SMBSrvException SMB error occurred
   * @exception TooManyConnectionsException Too many connections for shared device error
   */
  private SMBSrvPacket processTreeConnect(SMBSrvPacket reqPkt, SMBv2Parser smbPkt)
    throws SMBSrvException, IOException, TooManyConnectionsException
  {
    // Check if the received data length is valid
    if (smbPkt.getReceivedLength() < 73)
      return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741811, reqPkt, null);

    // Check the structure size
    int treeConStruct = smbPkt.unpackWord();

    // The fixed request part must declare a size of 9. The 73-byte minimum checked above is the
    // 64-byte header plus these 9 bytes.
    if ( treeConStruct != 0x0009)
      return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741811, reqPkt, null);

    // Extract the tree connect details
    smbPkt.skipWord();

      int pathOff = smbPkt.unpackWord();
      int pathLen = smbPkt.unpackWord();

      // Extract the share name
      smbPkt.setPosition(pathOff);

      // pathLen is a byte count of two-byte characters, so halving it gives the character count.
      // For example, 22 bytes yields 11 characters, and an odd count drops its last byte.
      String shareName = smbPkt.unpackStringWithLength(pathLen / 2, true);

      // Split the share name
      PCShare share = null;

      String shrName = null;
      String shrPath = null;

      try {

          // Create the share details
          share = new PCShare(shareName);
          shrName = share.getShareName();
          shrPath = share.getNodeName();
      }
      catch (org.syvovik.smb.InvalidUNCPathException ex) {

          // Return an invalid parameter error to the client
          return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741811, reqPkt, null);
      }

      // Determine the tree connect type
      ShareType treeType = ShareType.DISK;

      // String.compareTo is case-sensitive, so only the exact name IPC$ selects the admin pipe
      // type. Any other spelling is looked up as a disk share.
      if (shrName.compareTo("IPC$") == 0)
          treeType = ShareType.ADMINPIPE;

      // Check for a null session
      if (getSession().hasClientInformation() && getSession().getClientInformation().isNullSession() && treeType != ShareType.ADMINPIPE)
          return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741790, reqPkt, null);

      // Search for the requested shared device
      SharedDevice shareDev = null;

      // InvalidUserException must be caught before the general Exception handler; the reverse
      // order would not compile. Every other lookup failure, like a null result, becomes the bad
      // network name status.
      try {

          // Find the required shared device
          shareDev = m_sess.getSMBServer().findShare(shrPath, shrName, treeType, m_sess, true);

          if (shareDev == null)
              return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741620, reqPkt, null);
      }
      catch (InvalidUserException ex) {

          // Return a logon failure error to the client
          return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741715, reqPkt, null);
      }
      catch (Exception ex) {

          // Return a bad network name error
          return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741620, reqPkt, null);
      }
      
      // Default the share status to writable permission
      ISMBAuthenticator.ShareStatus shrStatus = ISMBAuthenticator.ShareStatus.WRITEABLE;

      // Check if the server has access control configured, if so then check that the user has the required
      // access permission
      if (getSession().getServer().hasAccessControlManager() && shareDev.hasAccessControls()) {

          // Check the access permission for the requested shared resource
          int access = getSession().getServer().getAccessControlManager().checkAccessControl(getSession(), shareDev);

          // An access value of 0 refuses the connection and -1 keeps the writable default. Any
          // other value is converted by asShareStatus. Without both an access control manager and
          // share controls, the tree is always writable.
          if (access == 0) {

              // Return an access denied error to the client
              return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741790, reqPkt, null);
          }
          else if (access != -1)
              shrStatus = asShareStatus(access);
      }

      // Get the virtual circuit for the request
      SMBVirtualCircuit vc = smbPkt.getVirtualCircuit();

      // Checked only after the share lookup, but before a tree id is allocated, so a missing
      // circuit adds no connection.
      if (vc == null)
          return buildErrorPacket(PacketTypeV2.TreeConnect, -1073741811, reqPkt, null);

      // Allocate a tree id for the new connection
      int treeId = vc.addConnection(shareDev);
      smbPkt.setTreeId(treeId);

      // Get the tree connection details for the new connection
      TreeConnection conn = vc.findConnection(treeId);
      // The permission is stored on the connection before the reply is sent, so later requests on
      // this tree id see it.
      conn.setPermission(shrStatus);

      if (m_sess.hasDebug(SMBSrvSession.Dbg.TREE))
          m_sess.debugPrintln("TreeConnect - Share = " + shrName + ", Allocated Tree Id = " + treeId +
                  ", Permission = " + shrStatus.name());

      // Build the response
      smbPkt.buildHeader(1, 0, PacketTypeV2.TreeConnect, 1, 1, 0L, treeId, 0L, null);

      // The response body starts after the 64-byte header. Its 16 bytes are the 2-byte size, share
      // type, reserved byte and three 4-byte fields: 2 + 1 + 1 + 4 + 4 + 4 = 16.
      smbPkt.setPosition(64);
      smbPkt.packWord(16);

      // Share type to return to the client
      int shareTyp = 1;

      // Disk shares return type 1, pipe shares type 2 and printer shares type 3. NAMEDPIPE falls
      // through to the pipe case.
      switch (treeType) {

          case PRINTER:
              shareTyp = 3;
              break;
          case NAMEDPIPE:
          case ADMINPIPE:
              shareTyp = 2;
              break;
          default:
              break;
      }

      smbPkt.packByte(shareTyp);         // share type
      smbPkt.packByte(0);             // reserved

      if (treeType == ShareType.DISK) {

        // Return share capabilities for a disk
        smbPkt.packInt(2048);
      }
      else if (treeType == ShareType.ADMINPIPE || treeType == ShareType.NAMEDPIPE) {

        // Return pipe capabilities
        smbPkt.packInt( 48);
      }

      smbPkt.packInt(0);  // reserved

      // Return the maximal access for this connection
      if ( treeType == ShareType.ADMINPIPE)
          smbPkt.packInt( 0x1F01A9);
      else
          smbPkt.packInt( 0x1F01FF);  // FILE_ALL_ACCESS

      // Return the response
      return reqPkt;
  }

  /**
   * Process a create file request
   *
   * @param reqPkt  SMBSrvPacket
   * @param smbPkt  SMBv2Packet
   * @param reqCtx RequestContext
   * @return SMBSrvPacket
   * @exception IOException Socket error occurred
   * @exception SMBSrvException SMB error occurred
   */
  private SMBSrvPacket processCreate(SMBSrvPacket reqPkt, SMBv2Parser smbPkt, RequestContext reqCtx) throws SMBSrvException, IOException {

    // Check if the received data length is valid
    if ( smbPkt.getReceivedLength() < 121)
      return buildErrorPacket(PacketTypeV2.Create, -1073741811, reqPkt, reqCtx);

    // Validate the request structure size
    int createStruct = smbPkt.unpackWord();
    // The fixed create request part must declare a size of 57. The 121-byte minimum checked above
    // is the 64-byte header plus these 57 bytes.
    if ( createStruct != 57)
      return buildErrorPacket(PacketTypeV2.Create, -1073741811, reqPkt, reqCtx);

    // Unpack the file/directory create details
    smbPkt.skipByte();

    OpLockType opLockType = OpLockType.fromInt(smbPkt.unpackByte());

      ImpersonationLevel impersonLevel = ImpersonationLevel.fromInt(smbPkt.unpackInt());
    // Skips the 8-byte create flags and the 8-byte reserved field that sit between the
    // impersonation level and the desired access.
    smbPkt.skipBytes(16);
    int desiredAccess = smbPkt.unpackInt();
    int fileAttr      = smbPkt.unpackInt();
    SharingMode sharedAccess = SharingMode.fromInt(smbPkt.unpackInt());
    CreateDisposition createDisposition = CreateDisposition.fromInt(smbPkt.unpackInt());
    int createOptions   = smbPkt.unpackInt();
    int nameOffset      = smbPkt.readWord();
    int nameLen         = smbPkt.unpackWord();

      // nameLen is also a byte count, halved for characters. The name is read at its stated
      // offset, not at the current position.
      String path = smbPkt.unpackStringAt(nameOffset, nameLen / 2, true);

      // An empty name opens the root folder
      if (nameLen == 0 && path.length() == 0)
          path = "\\";

      // Unpack any create context blocks
      CreateContextList createContexts = smbPkt.unpackCreateContexts();

      // Get the tree connection details and process the create file request
      TreeConnection conn = null;
      // Stays -1 when the request is resumed from a queued context, because the tree id is then
      // not read from the packet.
      int treeId = -1;

      // A queued request carries its tree connection, so it is not looked up again by id.
      if ( reqCtx != null) {

          // Pull the tree connection from the queued request details
          conn = reqCtx.getTreeConnection();
      }
      else {

          // Get the tree id from the request
          treeId = smbPkt.getTreeId();

          // Get the tree connection details, check if the tree connection is valid
          try {
              conn = getTreeConnection(treeId, smbPkt);
          }
          catch (SMBSrvException ex) {
              return buildErrorPacket(PacketTypeV2.Create, ex.getNTErrorCode(), reqPkt, reqCtx);
          }
      }

      // Check if the tree connection is valid
      if (conn == null)
          return buildErrorPacket(PacketTypeV2.Create, -1073741811, reqPkt, reqCtx);

      // Create the file open parameters
      SmbFileOpenParams params = new SmbFileOpenParams(path, createDisposition, desiredAccess, fileAttr, sharedAccess, createOptions, impersonLevel, getSession().getSessionId(), createContexts);

      // Set the requested oplock type on the open parameters
      params.applyOpLockType(opLockType);

      // Allocate an owner details for the oplock, if required
      Smb2OplockOwner oplockOwner = null;

      // An owner is built only when an oplock was requested. Its key packs the virtual circuit id
      // together with the session id.
      if ( opLockType != OpLockType.LEVEL_NONE) {

          // Create an oplock owner from the virtual circuit id and the session id
          oplockOwner = new Smb2OplockOwner(CircuitKeys.packKey(smbPkt.getVirtualCircuit().getId(), getSession().getSessionId()),
                  treeId);

          params.setOplockOwner(oplockOwner);
      }

      // Save the tree connection id with the file open parameters
      params.setTreeId( treeId);
      params.setSession( m_sess);

      // Check if this is a pipe file open request
      if ( conn.getSharedDevice().getType() == ShareType.ADMINPIPE) {

          try {
              // Pipe opens are handed to IpcRequest before any create context, stream or path
              // validation below. Its SMBSrvException is mapped to the status the exception
              // carries.
              return IpcRequest.createPipe(getSession(), reqPkt, smbPkt, reqCtx, params, conn);
          }
          catch (SMBSrvException ex) {

              // Map the error status to a protocol specific one
              return buildErrorPacket(PacketTypeV2.Create, ex.getNTErrorCode(), reqPkt, reqCtx);
          }
      }

      // Check if the client is trying to create a connection to a disk share, or named pipe
      if ( conn.getSharedDevice().getType() != ShareType.DISK) {

        // Only disk shares reach the file open code. Any share type other than an admin pipe or
        // disk is refused as access denied.
        return buildErrorPacket(PacketTypeV2.Create, -1073741790, reqPkt, reqCtx);
      }

      // Check the create contexts sent with the request
      if ( createContexts != null) {

          // Check for the previous version required open request
          CreateContext createCtx = createContexts.findContext( CreateContextType.TWrp);

          // The instanceof test also rejects a null result, and a TWrp entry of another class is
          // ignored.
          if ( createCtx != null && createCtx instanceof TimeWarpContext) {

              // Save the date/time for the previous version of the file or directory
              TimeWarpContext timeWarpCtx = (TimeWarpContext) createCtx;
              params.setPreviousVersionDateTime( timeWarpCtx.getTimestamp());
          }

          // Check for a duplicate handle request that uses the original handle
          if ( createContexts.findContext( CreateContextType.DHnC) != null) {

              // Currently do not support reconnect to an existing open file handle
              return buildErrorPacket(PacketTypeV2.Create, -1073741811, reqPkt, reqCtx);
          }
      }

      // Access the disk interface for the disk share to create the new file, or truncate an existing file
    DiskInterface disk = null;
    try
    {
        // Get the disk interface for the request
        disk = (DiskInterface) conn.getSharedDevice().getInterface();
    }
    catch (InvalidDeviceInterfaceException ex)
    {
        // Invalid interface for some reason
        return buildErrorPacket(PacketTypeV2.Create, -1073741811, reqPkt, reqCtx);
    }

      // Check if the file name is valid
      if (path.indexOf(":") != -1) {

          // Check for stream access
          boolean streamAccess = false;

          // A colon in the path names a stream. It is accepted only when the disk interface
          // implements NTFSStreamsInterface and has streams enabled for this session and tree.
          if (disk instanceof NTFSStreamsInterface)
              streamAccess = ((NTFSStreamsInterface) disk).hasStreamsEnabled(m_sess, conn);

          if ( streamAccess == false)
              return buildErrorPacket(PacketTypeV2.Create, -1073741773, reqPkt, reqCtx);
      }

      if (m_sess.hasDebug(SMBSrvSession.Dbg.FILE)) {
          m_sess.debugPrintln("Create [" + treeId + "] params=" + params);
          if (createContexts != null)
              m_sess.debugPrintln("  Create contexts: " + createContexts.toString());
      }

      // Check if the file/directory path is valid
      if ( FileName.isValidPath( params.getPath()) == false) {

        // Return an error status indicating the path is not valid
        return buildErrorPacket(PacketTypeV2.Create, -1073741773, reqPkt, reqCtx);
      }

      // Create or open the file/directory
    NetworkFile netFile = null;
      CreateAction createAction = CreateAction.OPENED;
    FileStatus fileSts   = FileStatus.Unknown;
    OpLockDetails oplockDetails = null;

    // File id allocated for the open file
      int fid = -1;

      // fileExists runs first because the directory handling, the previous version branch and
      // every disposition check depend on its result. An existing directory opened with create
      // option 64 is refused; otherwise option 1 is forced on so it opens as a directory. The
      // IOException thrown for a missing previous version reaches the IOException handler at the
      // end and returns the file not found status. A DeferredPacketException hands the request's
      // credits back before it is rethrown.
      try
      {
        // Check if the file/directory exists
        fileSts = disk.fileExists(m_sess, conn, params.getFullPath());

          // Check the create options when the path is an existing directory
          if ( fileSts == FileStatus.DirectoryExists) {

              // Fail if a non-directory open was requested
              if ( params.hasCreateOption( 64))
                  return buildErrorPacket(PacketTypeV2.Create, -1073741638, reqPkt, reqCtx);

              // Mark the open as a directory open
              if ( params.isDirectory() == false)
                  params.setCreateOption( 1);
          }

          // Check if the request is for a previous version of the file/directory
        if (params.isPreviousVersion()) {

          // Check if the disk interface supports versions
          if (disk instanceof VersionInterface == false) {

              // Versions are not available
              return buildErrorPacket(PacketTypeV2.Create, -1073741637, reqPkt, reqCtx);
          }

          // DEBUG
          if (m_sess.hasDebug(SMBSrvSession.Dbg.FILE))
            m_sess.debugPrintln("Open previous version, params=" + params);

          // Check if it is a root level folder open request for a previous version, create a dummy folder to
          // return back to the client
          if ( params.getPath().equals( "\\")) {

              // Create a dummy folder to return to the client
              FileInfo rootFolder = new FileInfo("\\", 0L, 16);

              // The dummy root folder reports the requested previous version time as its creation,
              // modify and access time.
              rootFolder.setCreationDateTime( params.getPreviousVersionDateTime());
              rootFolder.setModifyDateTime( params.getPreviousVersionDateTime());
              rootFolder.setAccessDateTime( params.getPreviousVersionDateTime());

              // Open the dummy folder
              netFile = new MemoryNetworkFile("\\", null, rootFolder);
              // 16 is the same directory attribute value the reply packs at the end for a
              // directory.
              netFile.setAttributes( 16);
          }
          else {

              // Open the previous version of the file
              netFile = ((VersionInterface) disk).openPreviousVersion(m_sess, conn, params);

              // Check if the file was opened
              if ( netFile == null) {

                  // Return an object not found error
                  return buildErrorPacket(PacketTypeV2.Create, -1073741772, reqPkt, reqCtx);
              }
          }

          // Set the previous version flag
          netFile.setPreviousVersion( true);
        }

          // Check if this is a pseudo file open request, if so then convert the create request to an open request so
          // that existing file open checks will -not- fail on read attribute only opens
          else {

              // Check if the file exists and it is a pseudo file
              if (fileSts == FileStatus.FileExists) {

                  // Get the file information to check if it is a pseudo file
                  FileInfo finfo = disk.getFileInformation(m_sess, conn, params.getFullPath());

                  // Only the local createDisposition becomes OPEN; params still holds the enum
                  // value it was built with. The checks below use the local value, so on a pseudo
                  // file a CREATE no longer fails with a name collision and SUPERSEDE or
                  // OVERWRITE_IF no longer truncates. A batch or exclusive oplock request is
                  // cleared, keeping only flag 16 when an extended response was asked for.
                  if (finfo != null && finfo.isPseudoFile()) {

                      // Convert the create request to an open request
                      createDisposition = CreateDisposition.OPEN;

                      // Disable oplock grant
                      if (params.requestBatchOpLock() || params.requestExclusiveOpLock()) {

                          // Keep only the extended response flag, if requested
                          if (params.requestExtendedResponse()) {

                              params.setNTCreateFlags( 16);
                          }
                          else {

                              // Disable oplock grant for this file open
                              params.setNTCreateFlags( 0);
                          }
                        }

                      // DEBUG
                      if (m_sess.hasDebug(SMBSrvSession.Dbg.FILE))
                          m_sess.debugPrintln("Converted create to open for pseudo file " + params);
                  }
              }
          }

          // Process the request based on the file/directory status
        if ( fileSts == FileStatus.NotExist) {

            // Check if the previous version open requirement can be satisfied.
            if (params.isPreviousVersion())
                throw new IOException("Path of previous version does not exist");

            // File/directory does not exist, check if we should create a new file/directory or not
          if ( createDisposition == CreateDisposition.CREATE || createDisposition == CreateDisposition.OPEN_IF ||
               createDisposition == CreateDisposition.OVERWRITE_IF || createDisposition == CreateDisposition.SUPERSEDE) {

            // Check if the virtual filesystem is read-only
            if ( conn.hasWriteAccess() == false) {

              // Virtual filesystem is read-only, return an access denied error
              return buildErrorPacket(PacketTypeV2.Create, -1073741790, reqPkt, reqCtx);
            }

              // Check if a directory is to be created, create each missing part of the path
              if ((createOptions & 1) != 0) {

                  // Create the full directory path
                  String[] paths = FileName.splitAllPaths( params.getPath());

                  // Builds each prefix of the path in turn. If splitAllPaths returns a, b and c,
                  // the prefixes checked are \a, \a\b and \a\b\c.
                  StringBuilder dirName = new StringBuilder( params.getPath().length());
                  FileStatus dirSts = FileStatus.Unknown;
                  int dirIdx = 0;

                  while ( dirIdx < paths.length) {

                      // Append the current path part to the string
                      dirName.append( "\\");
                      dirName.append( paths[dirIdx++]);

                      // Check the status of the current path
                      dirSts = disk.fileExists( m_sess, conn, dirName.toString());

                      // A part of the path is an existing file
                      if ( dirSts == FileStatus.FileExists) {

                          // A file in the middle of the path returns the name collision status; a
                          // file as the last part returns the other status below.
                          if ( dirIdx < paths.length)
                              return buildErrorPacket(PacketTypeV2.Create, -1073741771, reqPkt, reqCtx);

                          return buildErrorPacket(PacketTypeV2.Create, -1073741766, reqPkt, reqCtx);
                      }

                      // Only missing parts are created, each with the request's own disposition,
                      // access, attributes and options. Existing directories are passed over.
                      if ( dirSts == FileStatus.NotExist) {

                          // Create the current part of the directory
                          FileOpenParams dirParams = new FileOpenParams( dirName.toString(), createDisposition,
                                  desiredAccess, fileAttr, sharedAccess, createOptions, impersonLevel, getSession().getSessionId());

                          disk.createDirectory( m_sess, conn, dirParams);
                      }
                  }

                  // Open the created directory
                  netFile = disk.openFile( m_sess, conn, params);

                  // The directory is opened after creation without any oplock grant; only new
                  // files go through grantOpLock.
                  if ( netFile != null && m_sess.hasDebug( SMBSrvSession.Dbg.BENCHMARK)) {
                      netFile.setStatusFlag( NetworkFile.Flags.CREATED, true);
                      netFile.setCreationDate( System.currentTimeMillis());
                  }
              }
              else {

                  // Create a new file
                  netFile = disk.createFile(m_sess, conn, params);

                  // Set the creation in progress flag, if benchmarking is enabled
                  if ( netFile != null && m_sess.hasDebug( SMBSrvSession.Dbg.BENCHMARK)) {
                      netFile.setStatusFlag( NetworkFile.Flags.CREATED, true);
                      netFile.setCreationDate( System.currentTimeMillis());
                  }

                  // Check if the filesystem driver supports oplocks
                  oplockDetails = OpLockHelper.grantOpLock( m_sess, reqPkt, disk, conn, params, netFile);
              }

                // Indicate that the file was created
              createAction = CreateAction.CREATED;
          }
          else if ( fileSts == FileStatus.DirectoryExists) {

              // Return an object name collision error
              return buildErrorPacket(PacketTypeV2.Create, -1073741771, reqPkt, reqCtx);
          }
          else {

              // Return a file not found error
              return buildErrorPacket(PacketTypeV2.Create, -1073741772, reqPkt, reqCtx);
          }
        }
        else {

            // File/directory exists, check if we should create a new file/directory or not
            if ( createDisposition == CreateDisposition.CREATE) {

                // File/directory exists, return an error
                if ( fileSts == FileStatus.FileExists || fileSts == FileStatus.DirectoryExists)
                    return buildErrorPacket(PacketTypeV2.Create, -1073741771, reqPkt, reqCtx);
                else
                    return buildErrorPacket(PacketTypeV2.Create, -1073741790, reqPkt, reqCtx);
            }

            // Check if this is a previous version request
            if (params.isPreviousVersion())
                createAction = CreateAction.OPENED;
            else {

                // Requested a directory but found a file
                if ((createOptions & 1) != 0 && fileSts == FileStatus.FileExists)
                    return buildErrorPacket(PacketTypeV2.Create, -1073741771, reqPkt, reqCtx);

                // Requested a non-directory file but found a directory
                if ((createOptions & 0x40) != 0 && fileSts == FileStatus.DirectoryExists)
                    return buildErrorPacket(PacketTypeV2.Create, -1073741638, reqPkt, reqCtx);

                // Check if an oplock should be broken
                OpLockHelper.checkOpLock( m_sess, reqPkt, disk, params, conn);

                // Open/create the requested file/directory, or truncate the existing file
                netFile = disk.openFile(m_sess, conn, params);

                // Check if the filesystem driver supports oplocks
                oplockDetails = OpLockHelper.grantOpLock(m_sess, reqPkt, disk, conn, params, netFile);

                // Check if the file should be truncated
                if (createDisposition == CreateDisposition.SUPERSEDE || createDisposition == CreateDisposition.OVERWRITE_IF) {

                    // Truncate the file to zero length
                    disk.truncateFile(m_sess, conn, netFile, 0L);

                    // DEBUG
                    if (m_sess.hasDebug(SMBSrvSession.Dbg.FILE))
                        m_sess.debugPrintln("  [" + treeId + "] name=" + path + " truncated");

                    // Set the creation in progress flag, if benchmarking is enabled
                    if (netFile != null && m_sess.hasDebug( SMBSrvSession.Dbg.BENCHMARK)) {
                        // When benchmarking, a truncated file is flagged and timed as if newly
                        // created.
                        netFile.setStatusFlag(NetworkFile.Flags.CREATED, true);
                        netFile.setCreationDate(System.currentTimeMillis());
                    }

                    // Indicate that the file was superseded
                    createAction = CreateAction.SUPERSEDED;
                }
                else
                    createAction = CreateAction.OPENED;
            }
        }

        // Check if the file/directory is valid
        if (netFile == null)
            return buildErrorPacket(PacketTypeV2.Create, -1073741772, reqPkt, reqCtx);

        // Register the file
        fid = conn.addFile(netFile, getSession());

        // Update the oplock owner file id
        if ( oplockDetails != null && oplockDetails.getLockType() != OpLockType.LEVEL_NONE && oplockDetails.getLockType() != OpLockType.LEVEL_II)
            oplockDetails.setOwnerFileId( fid);

        // Check if the delete on close flag should be set
          if ( netFile != null && (createOptions & 0x1000) != 0)
              netFile.setDeleteOnClose(true);

        // Store the desired file access when the file was opened, in the file object
        netFile.setAccessMask(params.getAccessMode());

        // DEBUG
        if (m_sess.hasDebug(SMBSrvSession.Dbg.FILE))
          m_sess.debugPrintln("  [" + treeId + "] name=" + path + " fid=" + fid + ", fileId=" + netFile.getFileId() +
                              ", opLock=" + oplockDetails + ", deleteOnClose=" + netFile.hasDeleteOnClose() +
                              ", access=" + netFile.getGrantedAccess());

          // Write an audit log record for any file open or create
          if (params.isDirectory() == false && params.isAttributesOnlyAccess() == false && m_sess.hasDebug(SMBSrvSession.Dbg.AUDIT)) {

              // Audited only for non-directory, non-attribute-only opens. A path that did not
              // exist beforehand is logged as a create, anything else as an open.
              SMBVirtualCircuit vc = smbPkt.getVirtualCircuit();
              auditPrintln( fileSts == FileStatus.NotExist ? AuditType.FileCreate : AuditType.FileOpen, vc.getClientInformation(), netFile.getFullName());
          }

      }
      catch ( TooManyFilesException ex) {

        // Return a too many open files error to the client
        return buildErrorPacket(PacketTypeV2.Create, -1073741537, reqPkt, reqCtx);
      }
      catch ( AccessDeniedException ex)
      {
        // Return an access denied error to the client
        return buildErrorPacket(PacketTypeV2.Create, -1073741790, reqPkt, reqCtx);
      }
      catch (FileExistsException ex)
      {
        // An in-exact path caused the file exists exception
        return buildErrorPacket(PacketTypeV2.Create, -1073741771, reqPkt, reqCtx);
      }
        catch (FileSharingException ex) {

          // Return a file sharing violation
          return buildErrorPacket(PacketTypeV2.Create, -1073741757, reqPkt, reqCtx);
        }
          catch (FileOfflineException ex) {

              // Return a file offline status
              return buildErrorPacket(PacketTypeV2.Create, -1073741209, reqPkt, reqCtx);
          }
      catch (FileNameException ex)
      {
        // Invalid file name specified
        return buildErrorPacket(PacketTypeV2.Create, -1073741773, reqPkt, reqCtx);
      }
        catch (org.syvovik.server.filesys.DiskOfflineException ex) {
            return buildErrorPacket(PacketTypeV2.Create, -1073741766, reqPkt, reqCtx);
        }
        catch (DiskFullException ex) {
            return buildErrorPacket(PacketTypeV2.Create, -1073741697, reqPkt, reqCtx);
        }
      catch ( DeferredPacketException ex) {

          // Return the credits held by this request
          creditWindow.returnCredits( smbPkt.getMessageId());

          // Re-throw the exception to the request handler
          throw ex;
      }
      catch (IOException ex)
      {
          // Return a file not found error
          return buildErrorPacket(PacketTypeV2.Create, -1073741772, reqPkt, reqCtx);
      }

      // Process any create contexts
      if (createContexts != null && createContexts.getCount() > 0) {

          // Check if the maximum access context is in the list
          CreateContext createCtx = createContexts.findContext(CreateContextType.MxAc);

          // The context object from the request is reused for the reply. It is reset and given the
          // default maximal access, not a value computed for this file.
          if (createCtx != null) {

              // Set the maximum access context permissions
              MaximalAccessContext maximalCtx = (MaximalAccessContext) createCtx;

              maximalCtx.reset();
              maximalCtx.setDefaultMaxAccess();
          }

          // Remove the durable handle request context
          createContexts.removeContext(CreateContextType.DHnQ);

          // Check if there is a query on disk id context
          createCtx = createContexts.findContext( CreateContextType.QFid);

          // The durable handle request was removed just above, so no durable handle is granted in
          // the reply.
          if ( createCtx != null) {

              // Set the id values for the query on disk id context
              QueryFileIdContext qryIdCtx = (QueryFileIdContext) createCtx;
              long fileid = (netFile.getDirectoryId() << 32) + netFile.getFileId();

              // The volume id is the share name's hash code, so every file on the same share
              // reports the same value.
              qryIdCtx.setIds( fileid, conn.getSharedDevice().getName().hashCode());
          }
      }

      // Use the original packet, if possible
      SMBSrvPacket respPkt = reqPkt;
      SMBv2Parser outPkt = (SMBv2Parser) reqPkt.getParser();

      // A resumed request writes its reply into the saved original packet and parser. The buffer
      // size check below is made only for a request handled directly.
      if ( reqCtx != null) {

          // Restore the original request packet
          respPkt = reqCtx.getRequestPacket();
          outPkt  = reqCtx.getParser();

          // Pass the file id to the request context
          reqCtx.setFileId(fid);
      }
      else {

          // Calculate the length of the response packet
          outPkt.resetToBodyStart();
          // Size needed for the reply: the current offset plus the 64-byte header plus the 89-byte
          // create response body. With an offset of 0 and no create contexts this is 0 + 64 + 89 =
          // 153 bytes. The wire size of any returned create contexts is added on top.
          int pktLen = outPkt.getOffset() + 64 + 89;

          if (createContexts != null)
              pktLen += createContexts.getWireSize();

          // Check if there is enough room to add the response to the received buffer
          if ( outPkt.getBuffer().length < pktLen) {

              // Allocate a new SMB packet for the create response
              respPkt = m_sess.getPacketPool().allocatePacket(pktLen, reqPkt);
              // The larger packet is taken from the pool sized to pktLen, and the request header
              // fields are copied into its parser.
              respPkt.setParser(SMBSrvPacket.Version.V2);

              // Initialize the v2 SMB packet parser
              outPkt = (SMBv2Parser) respPkt.getParser();
              outPkt.copyFrom( smbPkt);

              // For an SMB3 request copy the parser offsets from the request
              if ( reqPkt.isSMB3()) {
                  // SMB3 packets copy the request's offsets so the header and transform positions
                  // match the request.
                  outPkt.setOffset(smbPkt.getOffset());
                  outPkt.setTransformOffset(smbPkt.getTransformOffset());
              }
          }
      }

      // Build the create response
      outPkt.initHeader(PacketTypeV2.Create, 0L, treeId, 0L);

      outPkt.setPosition(64);
      // Fixed structure size of the create response body.
      outPkt.packWord(89);

      // Pack the oplock level in force on the newly created file/folder
      if ( oplockDetails != null)
        outPkt.packByte( oplockDetails.getLockType().intValue());
      else
        outPkt.packByte( OpLockType.LEVEL_NONE.intValue());

      outPkt.packZeroes( 1);
      outPkt.packInt( createAction.intValue());

      // Pack file/directory time details
      if ( netFile.hasCreationDate())
        outPkt.packNTTime(netFile.getCreationDate());
      else
        outPkt.packZeroLong();

      // With no access date, the modify date is returned in its place.
      if ( netFile.hasAccessDate())
        outPkt.packNTTime(netFile.getAccessDate());
      else
        outPkt.packNTTime(netFile.getModifyDate());

      // The modify date fills both the last write and the change time fields. Both are zero when
      // there is no modify date.
      if ( netFile.hasModifyDate()) {
        outPkt.packNTTime(netFile.getModifyDate());
        outPkt.packNTTime(netFile.getModifyDate());
      }
      else {
        outPkt.packZeroLong();
        outPkt.packZeroLong();
      }

      // Pack file/directory size details
      long allocSize = netFile.getFileSize();

      // A non-zero size is rounded up to a 512-byte boundary, e.g. 1000 gives (1000 + 512) & ~511
      // = 1024 and 1 gives 512. A zero-length file keeps an allocation size of 0.
      if (allocSize > 0L)
          allocSize = (allocSize + 512L) & 0xFFFFFFFFFFFFFE00L;

      outPkt.packLong( allocSize);     // allocation size
      outPkt.packLong( netFile.getFileSize());    // actual file size

      // Pack file attributes
      outPkt.packInt( netFile.isDirectory() ? 16 : 128);
      outPkt.packZeroInt();     // reserved

      // Pack the file id
      FileIdentifier fileId = new FileIdentifier(fid);
      // The same identifier object is given to the oplock owner below.
      outPkt.packFileId(fileId);

      // Set the file id for a batch level oplock owner
      if ( oplockOwner != null)
          oplockOwner.setFileId( fileId);

      // Return any create context information
      outPkt.packCreateContexts(createContexts);

      // Check if file server notifications are enabled, file or directory created
      DiskDeviceContext diskCtx = (DiskDeviceContext) conn.getContext();

      // Change notifications are sent only for newly created files or directories, using the path
      // as the client sent it.
      if (diskCtx != null && diskCtx.hasFileServerNotifications() && createAction == CreateAction.CREATED) {

          // Update the file/directory added notifications list
          if ( netFile.isDirectory())
              diskCtx.getChangeHandler().notifyDirectoryChanged( NotifyAction.Added, path);
          else
              diskCtx.getChangeHandler().notifyFileChanged( NotifyAction.Added, path);
      }

    // Return the create file response
    return respPkt;
  }

}
