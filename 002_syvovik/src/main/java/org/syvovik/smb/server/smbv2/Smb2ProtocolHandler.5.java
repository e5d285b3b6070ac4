package org.syvovik.smb.server.smbv2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.Set;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.FileName;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.NotifyChange;
import org.syvovik.server.filesys.SearchContext;
import org.syvovik.server.filesys.TooManySearchesException;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.UnsupportedInfoLevelException;
import org.syvovik.server.filesys.version.VersionInterface;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.server.FindInfoPacker;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.SessionState;
import org.syvovik.smb.server.notify.NotifyChangeEventList;
import org.syvovik.smb.server.notify.NotifyRequest;
import org.syvovik.smb.server.smbv2.FindInfoPackerV2;
import org.syvovik.smb.server.smbv2.search.SingleFileSearchContext;
import org.syvovik.util.DataBuffer;
import org.syvovik.util.WildCard;

public class Smb2ProtocolHandler extends ProtocolHandler {

  // Time base used for the dummy '..' search entries
  private static long startTime = System.currentTimeMillis();

  // Various constant byte buffers

  private static final byte[] intOneBytes = {0, 0, 0, 1};
  private static final byte[] zeroByte    = {0};

  private static int instanceCount;
  private QueryInfoRequest2.EncryptionType authState = QueryInfoRequest2.EncryptionType.NONE;
  private PacketTypeV2 lastPacketType = PacketTypeV2.Invalid;

  // Disables encryption of responses
  private boolean encryptionDisabled = false;

  private int creditRequestCount = 2;

  // Date formatter
  private static SimpleDateFormat DateFormat;

  /**
   * Process a query directory request
   *
   * @param outPkt        SMBSrvPacket
   * @param parser        SMBv2Parser
   * @param requestContext RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processQueryDirectory(SMBSrvPacket outPkt, SMBv2Parser parser, RequestContext requestContext)
          throws SMBSrvException, IOException {

    // Check if the request is valid, return an invalid parameter error if not

    if ( parser.getReceivedLength() < 97 || parser.unpackWord() != 33)
      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741811, outPkt, requestContext);

    // Start building the search request details

    parser.getCreditRequest();
    int infoLevel = parser.unpackByte();
    FileInfoLevel fInfoLevel = FileInfoLevel.fromInt( infoLevel);

    int srchFlags = parser.unpackByte();
    int fileIndex = parser.unpackInt();

    FileIdentifier searchId = parser.readFileId();

    // Get the file name offset and length
    int nameOff = parser.readWord();
    int nameLen = parser.unpackWord();
    int maxByteCount = parser.unpackInt();

    // Unpack the search wildcard string
    String srchPath = parser.unpackStringAt( nameOff, nameLen / 2, true);

    if ( fInfoLevel == FileInfoLevel.Invalid) {
      if ( m_sess.hasDebug( SMBSrvSession.Dbg.SEARCH))
        m_sess.debugPrintln( "Invalid info level for search, infoLevel=" + infoLevel);

      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741811, outPkt, requestContext);
    }

    int treeId = parser.getTreeId();

    // Get the tree connection details
    TreeConnection tree;

    if ( requestContext != null) {

      // Get the tree connection details
      tree = requestContext.getTree();
    }
    else {

      // Validate the tree connection
      try {
        tree = getTreeConnection(treeId, parser);
      } catch (SMBSrvException ex) {

        // Return an error response
        return buildErrorPacket(PacketTypeV2.QueryDirectory, ex.getNTErrorCode(), outPkt, requestContext);
      }
    }

    // Validate the file identifier

    int searchFileId = -1;

    if ( searchId.isAllBits() && requestContext != null) {

      // Request is coming from a compound request, get the previous file id
      searchFileId = requestContext.getPreviousFileId();
    }
    else
      searchFileId = searchId.getId();

    NetworkFile dir = tree.findFile( searchFileId);

    if ( dir == null) {

      // DEBUG
      if ( m_sess.hasDebug( SMBSrvSession.Dbg.SEARCH))
        m_sess.debugPrintln( "Invalid network file for id=" + searchFileId);

      // Invalid file id, return an error
      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741528, outPkt, requestContext);
    }

    // Build the full search path name

    String searchPath = FileName.buildPath( null, dir.getFullName(), srchPath, '\\');

    // Check if the search path contains a Unicode wildcards, if so then convert to the DOS style wildcard
    searchPath = searchPath.replace('/', '\\');

    if (WildCard.containsUnicodeWildcard(searchPath)) {
      searchPath = WildCard.convertUnicodeWildcardToDOS(searchPath);

      // DEBUG
      if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
        m_sess.debugPrintln("Converted Unicode wildcards to:" + searchPath);
    }

    // Validate the complete search path string and check for any invalid characters

    if (FileName.isValidSearchPath(searchPath) == false) {

      // Return an invalid object name error

      if ( m_sess.hasDebug( SMBSrvSession.Dbg.SEARCH))
        m_sess.debugPrintln( "Invalid chars in search path: " + searchPath);

      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741773, outPkt, requestContext);
    }

    if ( searchPath == null || searchPath.length() == 0) {

      // DEBUG
      if ( m_sess.hasDebug( SMBSrvSession.Dbg.SEARCH))
        m_sess.debugPrintln( "Null or empty search path");

      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741811, outPkt, requestContext);
    }

    // If the path ends with a directory specifier we need to append a wildcard to perform an all files search
    if ( searchPath.endsWith("\\")) {

      // Append a wildcard
      searchPath += "*.*";
    }

    boolean existingFlag = false;
    int sid = -1;
    SMBSrvPacket respPkt = null;

    try {

      // Get, or create, the active search for this request

      DiskInterface disk = (DiskInterface) tree.getSharedDevice().getInterface();

      // Generate a unique hash for the new search

      sid = Objects.hash(treeId, searchFileId, searchPath);

      SearchContext searchCtx = dir.getSearchContext(sid);

      if ( searchCtx != null) {

        // Debug
        if ( m_sess.hasDebug( SMBSrvSession.Dbg.SEARCH))
          m_sess.debugPrintln( "Found existing search for [0x" + Integer.toHexString( sid) + "] - dir=" + dir.getFullName() + ", srch=" + searchPath);

        if ( searchCtx.isClosed()) {

          // Check if we should restart or reopen an existing search
          if ( (srchFlags & 0x01) != 0 || (srchFlags & 0x10) != 0) {

            // Deallocate the old search slot
            dir.deallocateSearchSlot(sid);
            searchCtx = null;

            // Debug
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.SEARCH))
              m_sess.debugPrintln( "Existing search for [0x" + Integer.toHexString( sid) + "] closed, restart/reopen requested");
          }
          else {

            // Debug
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.SEARCH))
              m_sess.debugPrintln( "Search closed, return NoMoreFiles");

            // Use the compound request parser, if available
            SMBv2Parser respParser = parser;
            if ( requestContext != null)
              respParser = requestContext.getParser();

            // Return a no more files response, search is closed
            respParser.initHeaderWithStatus( PacketTypeV2.QueryDirectory, treeId, 0, -2147483642);
            respParser.setCreditInfo( 2, 0);
            respParser.packErrorBody();

            // Return the error response
            return outPkt;
          }
        }
        else {

          // Indicate that this is an existing search request
          existingFlag = true;
        }
      }

      if ( searchCtx == null) {

        // Allocate a slot for the new search
        if ( dir.allocateSearchSlotWithId(sid) == false) {

          // Return an error indicating that there are no more search slots available
          return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741537, outPkt, requestContext);
        }

        // Start the search
        if ( dir.isPreviousVersion() == false)
          searchCtx = disk.startSearch(m_sess, tree, searchPath, 16);
        else {

          // Check if the search path contains wildcards
          if ( WildCard.containsWildcards( searchPath)) {

            // Previous version search paths cannot contain wildcards
            searchCtx = null;
          }
          else if ( disk instanceof VersionInterface) {

            // Check if the previous version exists
            VersionInterface verIface = (VersionInterface) disk;

            FileInfo fileInfo = verIface.getPreviousVersionFileInformation(m_sess, tree, searchPath, dir.getCreationDate());
            if ( fileInfo != null)
              searchCtx = new SingleFileSearchContext( fileInfo);
            else
              searchCtx = null;
          }
          else {

            // Previous versions not supported by disk interface
            searchCtx = null;
          }
        }

        if ( searchCtx == null) {

          // Deallocate the slot
          if ( sid != -1)
            dir.deallocateSearchSlot(sid);

          // Return a no such file error
          return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741809, outPkt, requestContext);
        }

        // Set the requesting tree id and response size limit
        searchCtx.setTreeId(treeId);
        searchCtx.setMaximumResponseSize(maxByteCount);

        // Return a single entry only
        if ( (srchFlags & 0x02) != 0)
          searchCtx.setMaximumFiles(1);

        // DEBUG
        if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
          m_sess.debugPrintln("Start search [0x" + Integer.toHexString(sid) + "] - dir=" + dir.getFullName() + ", srch=" + searchPath + ", maxLen="
                  + maxByteCount + ", infoLevel=" + fInfoLevel.name() + ", flags=0x" + Integer.toHexString( srchFlags) + ", fileIdx=" +fileIndex);

        // Store the search context
        dir.setSearchContext(sid, searchCtx);
      }

      // Check if this is a single file search
      boolean singleFile = WildCard.containsWildcards( searchPath) == false ? true : false;

      // Use the compound request buffer, else allocate a new buffer if the request buffer is too small

      SMBv2Parser respParser = parser;

      if ( requestContext != null) {

        // Get the request parser and associated packet
        respParser = requestContext.getParser();
        respPkt = requestContext.getPacket();
      }
      else {

        // Check if the received request packet buffer is large enough for the response, or allocate a new one
        int reqLen = maxByteCount + 64 + 9;
        if ( respParser.getBuffer().length < reqLen) {

          // Allocate a new response packet
          respPkt = allocateResponsePacket(reqLen, outPkt);

          // Copy the received request details to the new packet
          respParser = (SMBv2Parser) respPkt.getParser();
          respParser.copyFrom( parser);
        }
      }

      // Initialize the output request parser
      respParser.initHeader(PacketTypeV2.QueryDirectory, 0, treeId, 0);
      respParser.setPosition(64);

      respParser.packWord(9);
      respParser.packWord(respParser.getPosition() + 6);  // offset to the returned data

      // Pack the returned information from the file search
      DataBuffer buf = new DataBuffer(respParser.getBuffer(), respParser.getAbsolutePosition() + 4, respParser.getRemainingLength() - 4);

      int spaceLeft = maxByteCount - 64 - 9;

      if (buf.getAvailableLength() < spaceLeft) {

        // Limit the available space to the available buffer
        spaceLeft = buf.getAvailableLength();

        // DEBUG
        if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
          m_sess.debugPrintln("Reduce maxLen=" + spaceLeft + " from maxRespLen=" + maxByteCount);
      }

      // Check if the search is for all files in the current directory
      int fileCount = 0;
      int lastNextOffset = 0;

      if (singleFile == false && existingFlag == false && WildCard.isWildcardAll(searchPath)) {

        // Pack a '.' file entry
        FileInfo fInfo = new FileInfo(".", 0L, 16);

        // Check if the disk interface provides the '.' and '..' file information
        if (searchCtx.hasDotFiles())
          searchCtx.getDotInfo(fInfo);
        else {

          // Create dummy details for the '.' entry

          fInfo.setFileId((dir.getFullName() + ".").hashCode());

          long startTime = getSession().getSMBServer().getStartupTime();
          fInfo.setCreationDateTime(startTime);
          fInfo.setModifyDateTime(startTime);
          fInfo.setAccessDateTime(startTime);
        }

        // Pack the file information
        int pktLen = FindInfoPackerV2.packFindInfo(fInfo, buf, fInfoLevel);

        // DEBUG
        if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
          m_sess.debugPrintln("Pack . info=" + fInfo + ", packLen=" + pktLen);

        fileCount++;
        spaceLeft -= pktLen;

        // Pack a '..' file entry
        lastNextOffset = buf.getPosition();

        if (searchCtx.hasDotFiles())
          searchCtx.getDotDotInfo(fInfo);
        else {

          // Create a dummy file information record for the '..' entry
          fInfo.setFileName("..");
          fInfo.setFileId((dir.getFullName() + "..").hashCode());

          long startTime = Smb2ProtocolHandler.startTime;
          fInfo.setCreationDateTime(startTime);
          fInfo.setModifyDateTime(startTime);
          fInfo.setAccessDateTime(startTime);
        }

        // Pack the file information
        pktLen = FindInfoPackerV2.packFindInfo(fInfo, buf, fInfoLevel);

        // DEBUG
        if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
          m_sess.debugPrintln("Pack .. info=" + fInfo + ", packLen=" + pktLen);

        fileCount++;
        spaceLeft -= pktLen;
      }

      // Pack the file information records until the search is complete or the buffer is full

      boolean allDone = false;
      boolean searchComplete = false;

      // File information from the search results
      FileInfo fInfo = new FileInfo();

      while (allDone == false) {

        // Check if there are more files from the active search
        if (searchCtx.nextFileInfo(fInfo) == true) {

          // Check if the file information will fit into the return buffer
          int infoLen = -1;

          switch (fInfoLevel) {
            case Directory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, 257, false, true);
              break;
            case FullDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, 258, false, true);
              break;
            case Names:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, 259, false, true);
              break;
            case BothDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, 260, false, true);
              break;
            case IdFullDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, 261, false, true);
              break;
            case IdBothDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, 262, false, true);
              break;
            default:
              break;
          }

          if (infoLen <= spaceLeft) {

            // Save the start of the current entry
            lastNextOffset = buf.getPosition();

            // Pack the file information
            int pktLen = FindInfoPackerV2.packFindInfo(fInfo, buf, fInfoLevel);

            // Update file count and remaining buffer space
            fileCount++;
            spaceLeft -= pktLen;

            // DEBUG
            if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
              m_sess.debugPrintln("Pack info=" + fInfo + ", packLen=" + pktLen + ", fileCnt=" + fileCount);
          }
          else {

            // Check if we have packed any files, if not then the buffer is too small
            if (fileCount == 0) {

              // Set an info length mismatch status, nothing will fit
              respParser.setStatus( -1073741820);
              respParser.packErrorBody();

              // Close the active search
              searchCtx.closeSearch();

              // DEBUG
              if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
                m_sess.debugPrintln("Query dir, response buffer too short");
            }

            // Save the details of the current file so the search can be restarted
            searchCtx.restartAt(fInfo);

            // Indicate that the filesystem search loop is complete
            allDone = true;

            // DEBUG
            if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
              m_sess.debugPrintln("Query dir response full, restart at " + fInfo.getFileName());
          }
        }
        else {

          // Indicate that the file seach loop is complete
          allDone = true;

          // Indicate that there are no more files, reached end of active search
          searchComplete = true;
        }
      }

      // Check if a file was found
      if (fileCount > 0) {

        // Check if only one file should be returned, this completes the search

        if (searchCtx.getMaximumFiles() == 1 && fileCount == 1)
          searchComplete = true;

        // Clear the next entry offset of the last entry
        int endPos = buf.getPosition();
        buf.setPosition(lastNextOffset);
        buf.putInt(0);
        buf.setPosition(endPos);          // reset back to end of buffer

        // DEBUG
        if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
          m_sess.debugPrintln("Clear next offset=" + lastNextOffset);

        // Set the data block length
        respParser.packInt(buf.getUsedLength());

        // Move the packet pointer to the end of the data block
        respParser.setPosition( respParser.getPosition() + buf.getUsedLength());

        // Set the credit information
        respParser.setCreditInfo(0, buf.getUsedLength());

        // DEBUG
        if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
          m_sess.debugPrintln("Search [0x" + Integer.toHexString(sid) + "] Returned " + fileCount + " files, respLen=" + buf.getUsedLength()
                  + ", moreFiles=" + searchCtx.hasMoreFiles());

        // Indicate if this was the last entry in the search
        if (searchComplete || searchCtx.hasMoreFiles() == false) {

          // DEBUG
          if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
            m_sess.debugPrintln("Query dir end search [0x" + Integer.toHexString( sid) + "] (Search complete)");

          // Search is complete, close the active search
          searchCtx.closeSearch();

          // Indicate that the search context has closed
          searchCtx.setClosed();
        }

        // Return the response packet
        return respPkt;
      }
      else
        throw new FileNotFoundException(searchPath);
    }
    catch ( TooManySearchesException ex) {

      // Return an error indicating that there are no free search slots
      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741537, outPkt, requestContext);
    }
    catch (FileNotFoundException ex) {

      // Deallocate the search slot, if valid
      if (sid != -1)
        dir.deallocateSearchSlot(sid);

      // Return a no such file error to the client
      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741809, outPkt, requestContext);
    }
    catch ( InvalidDeviceInterfaceException ex) {

      // Deallocate the search slot, if valid
      if (sid != -1)
        dir.deallocateSearchSlot(sid);

      // Return an invalid parameter error
      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741811, outPkt, requestContext);
    }
    catch ( UnsupportedInfoLevelException ex) {

      // Deallocate the search slot, if valid
      if (sid != -1)
        dir.deallocateSearchSlot(sid);

      // Return an invalid info level error
      return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741496, outPkt, requestContext);
    }
  }

  /**
   * Process a change notify request
   *
   * @param outPkt        SMBSrvPacket
   * @param parser        SMBv2Parser
   * @param requestContext RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processChangeNotify(SMBSrvPacket outPkt, SMBv2Parser parser, RequestContext requestContext)
          throws SMBSrvException, IOException {

    // Check if the request is valid, return an invalid parameter error if not

    if ( parser.getReceivedLength() < 96 || parser.unpackWord() != 32)
      return buildErrorPacket(PacketTypeV2.ChangeNotify, -1073741811, outPkt, requestContext);

    // Unpack the change notify request details
    long sessId = parser.getSessionId();
    long reqId  = parser.getMessageId();
    int procId  = parser.getProcessId();
    int sessIdx = parser.getVirtualCircuit().getId();

    int notifyFlags = parser.unpackWord();    // single notify request or watch the entire sub-tree
    int maxPktSiz   = parser.unpackInt();      // maximum size for returned data buffer

    FileIdentifier fileId = parser.readFileId();

    int completionFilter = parser.unpackInt();

    Set<NotifyChange> filter = NotifyChange.setFromInt(completionFilter);
    boolean watchTree = (notifyFlags & 0x0001) != 0;

    // Validate the file identifier

    int searchFileId = -1;

    int treeId = parser.getTreeId();

    TreeConnection tree;

    if ( requestContext != null) {

      // Get the tree connection details
      tree = requestContext.getTree();

      // Check if the file id is the 'all bits' id
      if ( requestContext.hasPreviousFileId() == false &&  fileId.isAllBits())
        return buildErrorPacket(PacketTypeV2.ChangeNotify, -1073741528, outPkt, requestContext);
    }
    else {

      // Access the tree connection details
      try {
        tree = getTreeConnection(treeId, parser);
      } catch (SMBSrvException ex) {

        // Return an error response
        return buildErrorPacket(PacketTypeV2.ChangeNotify, ex.getNTErrorCode(), outPkt, requestContext);
      }

      // Check if the file id is the 'all bits' id
      if ( fileId.isAllBits())
        return buildErrorPacket(PacketTypeV2.ChangeNotify, -1073741528, outPkt, requestContext);
    }

    // Get the disk context, make sure change handler is available
    DiskDeviceContext diskCtx = (DiskDeviceContext) tree.getContext();
    if ( diskCtx.hasChangeHandler() == false)
      return buildErrorPacket(PacketTypeV2.ChangeNotify, -1073741822, outPkt, requestContext);

    // Validate the file identifier

    if ( fileId.isAllBits() && requestContext != null) {

      // Request is coming from a compound request, get the previous file id
      searchFileId = requestContext.getPreviousFileId();
    }
    else
      searchFileId = fileId.getId();

    NetworkFile dir = tree.findFile( searchFileId);

    if ( dir == null) {

      // Invalid file id, return an error
      return buildErrorPacket(PacketTypeV2.ChangeNotify, -1073741811, outPkt, requestContext);
    }

    // Debug
    if ( m_sess.hasDebug( SMBSrvSession.Dbg.NOTIFY)) {
      m_sess.debugPrintln( "Change notify fileId=" + fileId + ", id=" + reqId + ", filter=" + filter + ", dir=" + dir.getFullName());
    }

    // Check if there is a completed notify request for the current session, if so then reactivate it
    NotifyRequest chkReq = m_sess.findNotifyRequest( dir, filter, watchTree);

    if ( chkReq != null && chkReq.isCompleted()) {

      // Convert the existing request back to an active request
      chkReq.setId( reqId);
      chkReq.setCompleted( false);

      if ( chkReq.hasBufferedEvents() || chkReq.hasNotifyEnum()) {

        // Send the buffered notifications via the change handler
        NotifyChangeEventList respList = chkReq.getBufferedEventList();
        chkReq.clearBufferedEvents();

        diskCtx.getChangeHandler().sendBufferedNotifications( chkReq, respList);

        // DEBUG
        if ( m_sess.hasDebug( SMBSrvSession.Dbg.NOTIFY)) {
          if ( respList == null)
            m_sess.debugPrintln("   Sent buffered notifications, req=" + chkReq.toString() + ", Enum");
          else
            m_sess.debugPrintln("   Sent buffered notifications, req=" + chkReq.toString() + ", count=" + respList.numberOfEvents());
        }
      }
      else {

        // DEBUG
        if ( m_sess.hasDebug( SMBSrvSession.Dbg.NOTIFY))
          m_sess.debugPrintln("   Reset notify request, " + chkReq.toString());
      }
    }
    else {

      // Create a notify change request and queue it to the filesystem driver
      NotifyRequest notifyReq = new NotifyRequest(filter, watchTree, m_sess, dir, reqId, treeId, procId, sessIdx, maxPktSiz);

      m_sess.addNotifyRequest( notifyReq, diskCtx);

      // DEBUG
      if ( m_sess.hasDebug( SMBSrvSession.Dbg.NOTIFY)) {
        m_sess.debugPrintln("   Added new request=" + notifyReq.toString());
        m_sess.debugPrintln("   Global notify mask=" + diskCtx.getChangeHandler().getGlobalNotifyMask() + ", reqQueue=" + diskCtx.getChangeHandler().getRequestQueueSize());
      }
    }

    // Determine the required packet length
    int pktLen = 77;

    if ( hasSessionState() && encryptionDisabled == false)
      pktLen += 76;
    else if ( getDialect() == 13)
      pktLen += 8;

    // Allocate a response packet
    SMBSrvPacket respPkt = new SMBSrvPacket( pktLen, SMBSrvPacket.Version.V2);
    SMBv2Parser respParser = (SMBv2Parser) respPkt.getParser();

    // Adjust the outgoing packet offset if the response is to be encrypted
    if ( hasSessionState() && encryptionDisabled == false) {

      // Reset the packet output offset
      respParser.setOffset(respParser.getOffset() + 52);
      respParser.setPosition(0);
    }

    // Initialize the response header
    respParser.initErrorHeader( PacketTypeV2.ChangeNotify, reqId, reqId, sessId);

    // Build and return the asynchronous change notify response now the request has been queued

    respParser.setPosition( 64);

    respParser.packWord( 9);

    // Pack a zero length response
    respParser.packZeroWord();  // output buffer offset
    respParser.packZeroInt();   // output buffer length

    // Pack the response buffer, its layout depends on the dialect
    if ( getDialect() < 13)
      respParser.packByte( 0x21);
    else {
      respParser.packInt( 0);
      respParser.packInt( 0);
    }

    // Set the credit charge
    respParser.setCreditCharge(0);

    // Set a pending status
    respParser.setStatus(259);

    // Check if encryption is required

    if ( hasSessionState() && encryptionDisabled == false) {

      try {

        // Encrypt the response
        if ( respParser.encryptPacket2(getSession(), authState, parser.getVirtualCircuit()) == false) {

          // Failed to encrypt the packet, return an invalid parameter error response
          getSession().sendNTErrorResponseSMB(outPkt, -1073741811);

          // Response already built and sent, do not send another response
          return null;
        }
      }
      catch ( NonceExhaustedException nex) {

        // Cannot encrypt packet due to nonce being exhausted
        if ( m_sess.hasDebug( SMBSrvSession.Dbg.ENCRYPTION))
          m_sess.debugPrintln( "Encryption nonce wrapped, closing session");

        // Close the session, cannot be secured further
        m_sess.setState( SessionState.SESS_HANGUP);

        // Force the session to close
        return null;
      }
    }

    // Send the SMB response packet to the client
    getSession().sendAsynchResponseSMB(respPkt, respPkt.getLength());

    // Response has already been sent
    return null;
  }

}
