package org.syvovik.smb.server.smbv2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.syvovik.locking.FileLock;
import org.syvovik.locking.LockConflictException;
import org.syvovik.locking.NotLockedException;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.ShareType;
import org.syvovik.server.filesys.AccessDeniedException;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskFullException;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.DiskOfflineException;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.locking.FileLockingInterface;
import org.syvovik.server.locking.LockManager;
import org.syvovik.server.locking.LockParams;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.SessionState;
import org.syvovik.smb.server.notify.NotifyRequest;

/**
 * SMBv2 protocol handler
 *
 */
public class Smb2ProtocolHandler extends ProtocolHandler {

  // Big-endian counter value of one
  private static final byte[] COUNTER_BYTES = {0, 0, 0, 1};

  private static int instanceCount;

  private HandlerContext m_handlerContext;

  /**
   * Used when encrypting the asynchronous response sent for a cancelled notify. It starts at NONE.
   */
  private SessionSecurity.AuthState authState = SessionSecurity.AuthState.NONE;

  private boolean m_active = false;

  /**
   * Process an SMBv2 write request
   *
   * @param pkt SMBSrvPacket
   * @param smbv2Pkt SMBv2Parser
   * @param reqCtx RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processWrite(SMBSrvPacket pkt, SMBv2Parser smbv2Pkt, RequestContext reqCtx)
      throws SMBSrvException, IOException {

    // Check if the request is valid
    if (smbv2Pkt.getReceivedLength() < 48 + 65 || smbv2Pkt.unpackWord() != 49)
      return buildErrorPacket(PacketTypeV2.Write, -1073741811, pkt, reqCtx);

    // Extract the write file parameters
    int dataOff = smbv2Pkt.readOffset();
    int dataLen = smbv2Pkt.unpackInt();
    long fileOff = smbv2Pkt.unpackLong();
    FileIdentifier fileId = smbv2Pkt.readFileId();

    // Both branches consume four bytes, so the fields that follow are read from the same position
    // whatever the dialect.
    if (isDialectV3()) {
      // Read the channel information
      smbv2Pkt.unpackInt();
    } else
      smbv2Pkt.skipInt();

    int remLen = smbv2Pkt.unpackInt();

    // The two words in the V3 branch and the four skipped bytes advance the parser by the same
    // amount.
    if (isDialectV3()) {
      // Read the write channel information offset/length
      smbv2Pkt.readWord();
      smbv2Pkt.unpackWord();
    } else
      smbv2Pkt.skipBytes(4);

    int wrtFlags = smbv2Pkt.unpackInt();

    // Debug
    if (getSession().hasDebug(SMBSrvSession.Dbg.FILEIO))
      getSession().debugPrintln("Write len=" + dataLen + ", offset=" + fileOff + ", remaining=" + remLen + ", flags=0x"
          + wrtFlags + ", fileGuid=" + fileId);

    // Get the tree connection details
    TreeConnection tree = null;
    int treeId = -1;

    if (reqCtx != null)
      tree = reqCtx.getTree();
    else {
      treeId = smbv2Pkt.getTreeId();
      try {
        tree = getTreeConnection(treeId, smbv2Pkt);
      } catch (SMBSrvException ex) {
        return buildErrorPacket(PacketTypeV2.Write, ex.getNTErrorCode(), pkt, reqCtx);
      }
    }

    // Get the network file details
    NetworkFile netFile = null;
    int fid = -1;

    // An all-bits file id is resolved through the request context's file id. Without a context,
    // the all-bits id's own file id is looked up as given.
    if (fileId.isAllBits() && reqCtx != null)
      fid = reqCtx.getFileId();
    else
      fid = fileId.getFileId();

    if ((netFile = tree.findFile(fid)) == null)
      return buildErrorPacket(PacketTypeV2.Write, -1073741811, pkt, reqCtx);

    // Make sure the write data is within the received packet
    if (!isWithinReceivedData(smbv2Pkt, dataOff, dataLen))
      return buildErrorPacket(PacketTypeV2.Write, -1073741811, pkt, reqCtx);

    // Check if this is a named pipe file
    if (tree.getSharedDevice().getType() == ShareType.ADMINPIPE) {

      // Pass the write request to the IPC handler, and return the pipe request response
      try {
        // Pipe writes return here, after the bounds check above, and never reach the disk driver.
        return IpcRequest.writePipe(getSession(), pkt, smbv2Pkt, reqCtx, tree, netFile, dataLen);
      } catch (SMBSrvException ex) {
        return buildErrorPacket(PacketTypeV2.Write, ex.getNTErrorCode(), pkt, reqCtx);
      }
    }

    // Get the data buffer
    byte[] buf = smbv2Pkt.getBuffer();

    // Write to the file
    int wrtCnt = -1;

    // Each driver exception is turned into its own error response instead of propagating, and the
    // file id is logged for diagnosis.
    try {

      // Access the disk interface that controls the shared device
      DiskInterface diskDrv = (DiskInterface) tree.getSharedDevice().getInterface();

      // Write to the file
      synchronized (netFile) {
        // Writes to the same open file are serialized on the NetworkFile object, so concurrent
        // requests cannot interleave inside the driver call.
        wrtCnt = diskDrv.writeFile(m_sess, tree, netFile, buf, dataOff, dataLen, fileOff);
      }
    } catch (InvalidDeviceInterfaceException ex) {
      return buildErrorPacket(PacketTypeV2.Write, -1073741811, pkt, reqCtx);
    } catch (AccessDeniedException ex) {
      if (m_sess.hasDebug(SMBSrvSession.Dbg.FILEIO))
        m_sess.debugPrintln("File Write Error [" + netFile.getFileId() + "] : " + ex.toString());
      return buildErrorPacket(PacketTypeV2.Write, -1073741790, pkt, reqCtx);
    } catch (LockConflictException ex) {
      if (m_sess.hasDebug(SMBSrvSession.Dbg.LOCK))
        m_sess.debugPrintln("Write Lock Error [" + netFile.getFileId() + "] : Size=" + dataLen + " ,Pos="
            + fileOff);
      return buildErrorPacket(PacketTypeV2.Write, -1073741740, pkt, reqCtx);
    } catch (DiskFullException ex) {
      if (m_sess.hasDebug(SMBSrvSession.Dbg.FILEIO))
        m_sess.debugPrintln(
            "Write Quota Error [" + netFile.getFileId() + "] Disk full : Size=" + dataLen + " ,Pos=" + fileOff);
      return buildErrorPacket(PacketTypeV2.Write, -1073741697, pkt, reqCtx);
    } catch (DiskOfflineException ex) {
      if (m_sess.hasDebug(SMBSrvSession.Dbg.FILEIO))
        m_sess.debugPrintln("Filesystem Offline Error [" + netFile.getFileId() + "] Write File");
      return buildErrorPacket(PacketTypeV2.Write, -1073741766, pkt, reqCtx);
    } catch (IOException ex) {
      if (m_sess.hasDebug(SMBSrvSession.Dbg.FILEIO))
        m_sess.debugPrintln("File Write Error [" + netFile.getFileId() + "] : " + ex.toString());
      return buildErrorPacket(PacketTypeV2.Write, -1073741762, pkt, reqCtx);
    }

    // Use the request context packet/parser
    SMBv2Parser respSmb = smbv2Pkt;

    // With a request context the response is built in the context's parser, but the original
    // packet is still what gets returned.
    if (reqCtx != null)
      respSmb = reqCtx.getResponseParser();

    // Build the write response
    respSmb.initHeader(PacketTypeV2.Write, 0L, treeId, 0L);

    // Write response body: structure size word, reserved word, count of bytes written, then a
    // zeroed long.
    respSmb.packWord(17);
    respSmb.packZeroWord();
    respSmb.packInt(wrtCnt);
    respSmb.packZeroLong();

    // Check if change notify requests may be queued for file changes, if so then queue a file size changed
    // notify request
    DiskDeviceContext diskCtx = (DiskDeviceContext) tree.getContext();

    // Size-change notifications are sent only when the file's write count is a multiple of ten
    // (10, 20, 30 and so on), which limits them to a fraction of the writes. A file with no full
    // name gets none.
    if (diskCtx != null && diskCtx.hasFileServerNotifications() && netFile.getWriteCount() % 10 == 0) {

      // Check if the file has a path
      if (netFile.getFullName() != null)
        diskCtx.getChangeHandler().notifyFileSizeChanged(netFile.getFullName());
    }

    // Return the response to be sent
    return pkt;
  }

  /**
   * Process an SMBv2 lock request
   *
   * @param pkt SMBSrvPacket
   * @param smbv2Pkt SMBv2Parser
   * @param reqCtx RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processLock(SMBSrvPacket pkt, SMBv2Parser smbv2Pkt, RequestContext reqCtx)
      throws SMBSrvException, IOException {

    // Check if the request is valid
    if (smbv2Pkt.getReceivedLength() < 48 + 64 || smbv2Pkt.unpackWord() != 48)
      return buildErrorPacket(PacketTypeV2.Lock, -1073741811, pkt, reqCtx);

    // Get the lock count
    int lockCnt = smbv2Pkt.unpackWord();

    // Both branches consume four bytes, so the file identifier is read from the same position for
    // every dialect.
    if (getDialect() > 8)
      smbv2Pkt.unpackInt();
    else
      smbv2Pkt.skipInt();

    // Get the file identifier
    FileIdentifier fileId = smbv2Pkt.readFileId();

    // Parse the lock information
    List<LockParams> lockWrk = new ArrayList<LockParams>();

    int idx = 0;
    int unlockCnt = 0;
    int lockParam = 0;

    // Each lock element takes 24 bytes (two longs, an int flag and a skipped int). The loop stops
    // after lockCnt elements or when under 24 bytes remain, so a count larger than the packet
    // holds yields fewer entries and no error. A count of zero parses nothing and still gets a
    // success response.
    while (idx++ < lockCnt && smbv2Pkt.bytesRemaining() >= 24) {

      // Extract the lock details
      long fileOff = smbv2Pkt.unpackLong();
      long lockLen = smbv2Pkt.unpackLong();
      // Bit 4 of the flags marks an unlock. Every other element is counted and handled as a lock.
      int lockTyp = smbv2Pkt.unpackInt();
      smbv2Pkt.skipInt();

      // Add the lock parameters
      lockWrk.add(new LockParams(fileOff, lockLen, getSession().getProcessId(), lockTyp));

      // Update the lock/unlock count
      if ((lockTyp & 4) != 0)
        unlockCnt++;
      else
        lockParam++;
    }

    // Find the tree connection
    TreeConnection tree = null;

    try {
      if (reqCtx != null)
        tree = reqCtx.getTree();
      else
        tree = getTreeConnection(smbv2Pkt.getTreeId(), smbv2Pkt);
    } catch (SMBSrvException ex) {
      // The tree is looked up only after the lock elements are parsed, so a bad tree id still
      // fails after parsing.
      return buildErrorPacket(PacketTypeV2.Lock, ex.getNTErrorCode(), pkt, reqCtx);
    }

    // Make sure the tree connection is to the shared disk device
    if (tree.getSharedDevice().getType() == ShareType.ADMINPIPE)
      return buildErrorPacket(PacketTypeV2.Lock, -1073741822, pkt, reqCtx);
    else if (tree.getSharedDevice().getType() != ShareType.DISK)
      return buildErrorPacket(PacketTypeV2.Lock, -1073741790, pkt, reqCtx);

    // Get the file details
    NetworkFile netFile = null;
    int fid = -1;

    if (fileId.isAllBits() && reqCtx != null)
      fid = reqCtx.getFileId();
    else
      fid = fileId.getFileId();

    if ((netFile = tree.findFile(fid)) == null)
      return buildErrorPacket(PacketTypeV2.Lock, -1073741811, pkt, reqCtx);

    // Get the disk interface
    DiskInterface diskDrv = null;

    try {
      diskDrv = (DiskInterface) tree.getSharedDevice().getInterface();
    } catch (InvalidDeviceInterfaceException ex) {
      return buildErrorPacket(PacketTypeV2.Lock, -1073741811, pkt, reqCtx);
    }

    // Debug
    if (m_sess.hasDebug(SMBSrvSession.Dbg.LOCK))
      m_sess.debugPrintln("File Lock [" + netFile.getFileId() + "] : lockCnt=" + lockCnt + "(locks=" + lockParam + ",unlocks=" + unlockCnt);

    // Process the lock requests
    if (diskDrv instanceof FileLockingInterface) {

      // Get the lock manager interface
      FileLockingInterface fileLockDrv = (FileLockingInterface) diskDrv;
      // This path is only taken when the disk driver implements FileLockingInterface. Otherwise, a
      // request with only lock elements succeeds without any lock being recorded, and any unlock
      // element fails the whole request.
      LockManager lockMgr = fileLockDrv.getLockManager(m_sess, tree);

      // Start/end the byte range locks
      for (LockParams lockWrkParams : lockWrk) {

        // Wrap the parameters with a lock object
        FileLock fileLock = lockMgr.createLockObject(m_sess, tree, netFile, lockWrkParams);

        // Check if this is an unlock or lock request
        boolean unlock = (lockWrkParams.getFlags() & 4) != 0 ? true : false;

        // Debug
        if (m_sess.hasDebug(SMBSrvSession.Dbg.LOCK))
          m_sess.debugPrintln(
              "  " + (unlock ? "UnLock" : "Lock") + " lock=" + fileLock + ", params=" + lockWrkParams);

        // Add the new byte range lock, or remove the locks for an unlock request
        try {
          // Elements are applied in request order, and the first failure returns an error at once.
          // Elements already handled earlier in the same request are not undone here.
          if (unlock)
            lockMgr.unlockFile(m_sess, tree, netFile, fileLock);
          else
            lockMgr.lockFile(m_sess, tree, netFile, fileLock);
        } catch (NotLockedException ex) {

          // Build an error response
          return buildErrorPacket(PacketTypeV2.Lock, -1073741698, pkt, reqCtx);
        } catch (LockConflictException ex) {

          // Build an error response
          return buildErrorPacket(PacketTypeV2.Lock, -1073741739, pkt, reqCtx);
        } catch (IOException ex) {

          // Build an error response
          return buildErrorPacket(PacketTypeV2.Lock, -1073741811, pkt, reqCtx);
        }
      }
    } else if (unlockCnt > 0) {

      // Build an error response
      return buildErrorPacket(PacketTypeV2.Lock, -1073741698, pkt, reqCtx);
    }

    // Use the context packet/parser
    SMBv2Parser respSmb = smbv2Pkt;

    // The last command field is cleared so a later request in the same context does not see this
    // one.
    if (reqCtx != null) {
      respSmb = reqCtx.getResponseParser();

      // Clear the last command field
      reqCtx.setLastCommand(-1);
    }

    // Build the lock response
    respSmb.initHeader(PacketTypeV2.Lock, 0L, tree.getId(), 0L);
    // The body starts right after the 64-byte header.
    respSmb.setPosition(64);

    respSmb.packWord(4);
    respSmb.packZeroWord();

    // Return the response to be sent
    return pkt;
  }

  /**
   * Process an SMBv2 io control request
   *
   * @param pkt SMBSrvPacket
   * @param smbv2Pkt SMBv2Parser
   * @param reqCtx RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processIOCtl(SMBSrvPacket pkt, SMBv2Parser smbv2Pkt, RequestContext reqCtx)
      throws SMBSrvException, IOException {

    // Check if the request is valid
    if (smbv2Pkt.getReceivedLength() < 57 + 64 || smbv2Pkt.unpackWord() != 57)
      return buildErrorPacket(PacketTypeV2.IOCtl, -1073741811, pkt, reqCtx);

    // Get the I/O control code
    smbv2Pkt.skipWord();
    int ctlCode = smbv2Pkt.unpackInt();
    IOCtl ioCtl = IOCtl.fromInt(ctlCode);

    // Get the file identifier
    FileIdentifier fileId = smbv2Pkt.readFileId();

    // Get the input data offset/count
    int inputOff = smbv2Pkt.readInt();
    int inputLen = smbv2Pkt.unpackInt();

    // Skip the following offset/length fields
    smbv2Pkt.unpackInt();
    smbv2Pkt.readInt();

    smbv2Pkt.unpackInt();

    // Get the maximum response length
    int maxRespLen = smbv2Pkt.unpackInt();

    // Get the I/O control flags
    int ioFlags = smbv2Pkt.unpackInt();

    int treeId = smbv2Pkt.getTreeId();

    // Get the tree connection details
    TreeConnection tree = null;

    if (reqCtx != null)
      tree = reqCtx.getTree();
    else {
      try {
        tree = getTreeConnection(treeId, smbv2Pkt);
      } catch (SMBSrvException ex) {
        buildErrorPacket(PacketTypeV2.IOCtl, ex.getNTErrorCode(), pkt, reqCtx);
        return pkt;
      }
    }

    // Check if the file id refers to a valid file
    NetworkFile netFile = null;
    int fid = -1;

    if (fileId.isAllBits() && reqCtx != null)
      fid = reqCtx.getFileId();
    else
      fid = fileId.getFileId();

    // A file is looked up only when flag bit 1 is set and the id is not -1. Otherwise the request
    // carries a null file.
    if ((ioFlags & 1) != 0 && fid != -1)
      netFile = tree.findFile(fid);

    // Check if the I/O control code is valid
    if (ioCtl == IOCtl.Invalid) {

      // Invalid I/O control code
      if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
        m_sess.debugPrintln("Invalid I/O control code - 0x" + Integer.toHexString(ctlCode));

      // Signal an INVALID_PARAMETER response
      buildErrorPacket(PacketTypeV2.IOCtl, -1073741811, pkt, reqCtx);
      return pkt;
    }

    // Make sure the input data is within the received packet
    if (!isWithinReceivedData(smbv2Pkt, inputOff + smbv2Pkt.getOffset(), inputLen)) {
      // The input offset is relative to the SMBv2 header, so the parser offset is added both here
      // and when the request is built below.
      buildErrorPacket(PacketTypeV2.IOCtl, -1073741811, pkt, reqCtx);
      return pkt;
    }

    // Allocate the I/O control request
    IpcRequest ipcReq = new IpcRequest(ioCtl, fileId, tree, smbv2Pkt.getBuffer(), inputOff + smbv2Pkt.getOffset(), inputLen,
        maxRespLen, (ioFlags & 1) != 0 ? true : false);
    ipcReq.setFile(netFile);

    // Debug
    if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
      m_sess.debugPrintln("IOCtl request=" + ipcReq);

    // Use the request context packet/parser
    SMBv2Parser respSmb = smbv2Pkt;
    SMBSrvPacket respPkt = pkt;

    if (reqCtx != null)
      respSmb = reqCtx.getResponseParser();
    else {

      // Expand the response packet size, if required
      int rplen = smbv2Pkt.getOffset() + 64 + 48 + maxRespLen;

      // The packet grows only when there is no request context and the buffer cannot hold the
      // reply. For example, parser offset 0 and a maximum response of 1024 give 64 + 48 + 1024 =
      // 1136 bytes. The allocation adds the parser offset once more.
      if (pkt.getBufferLength() < rplen) {

        // Allocate a larger packet
        respPkt = m_sess.getPacketPool().allocatePacket(rplen + smbv2Pkt.getOffset(), pkt);
        respPkt.setParser(SMBSrvPacket.Version.V2);

        respSmb = (SMBv2Parser) respPkt.getParser();
        respSmb.copyFrom(smbv2Pkt);

        // For SMB3 the larger packet keeps the request's header offset and transform offset, so
        // the response sits at the same place in the buffer.
        if (pkt.isSMB3()) {
          respSmb.setOffset(smbv2Pkt.getOffset());
          respSmb.setTransformOffset(smbv2Pkt.getTransformOffset());
        }
      }
    }

    // Build the I/O control response
    respSmb.initHeader(PacketTypeV2.IOCtl, 0L, treeId, 0L);
    respSmb.setPosition(64);

    // A handler error becomes a status value rather than an exception, and the response packet is
    // still returned.
    try {
      // Pass the I/O control request to the request context handler
      RequestContext.processIOControl(getSession(), ipcReq, respSmb);
    } catch (SMBSrvException ex) {

      // Debug
      if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
        m_sess.debugPrintln("I/O control error: " + ex);

      // Update the response status
      smbv2Pkt.setStatus(ex.getNTErrorCode());
    }

    // Return the response to be sent
    return respPkt;
  }

  /**
   * Process an SMBv2 cancel request
   *
   * @param pkt SMBSrvPacket
   * @param smbv2Pkt SMBv2Parser
   * @param error RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processCancel(SMBSrvPacket pkt, SMBv2Parser smbv2Pkt, RequestContext error)
      throws SMBSrvException, IOException {

    // Check if the request is valid
    if (smbv2Pkt.getReceivedLength() < 48 + 20 || smbv2Pkt.unpackWord() != 4)
      return buildErrorPacket(PacketTypeV2.Cancel, -1073741811, pkt, error);

    smbv2Pkt.getProcessId();
    long msgId;

    if (smbv2Pkt.isSigned()) {

      // Cancel asynchronous request
      msgId = smbv2Pkt.getReservedLong();

      // Debug
      if (getSession().hasDebug(SMBSrvSession.Dbg.CANCEL))
        getSession().debugPrintln("Cancel async messageId=" + msgId);
    } else {

      // Cancel message id
      msgId = smbv2Pkt.getMessageId();

      // Debug
      if (getSession().hasDebug(SMBSrvSession.Dbg.CANCEL))
        getSession().debugPrintln("Cancel messageId=" + msgId);
    }

    smbv2Pkt.getTreeId();

    // Find the matching notify request
    NotifyRequest req = getSession().findNotifyRequest(msgId);
    // Only pending change notify requests can be cancelled. When none matches the id, nothing at
    // all is sent.
    if (req != null) {

      // Debug
      if (getSession().hasDebug(SMBSrvSession.Dbg.CANCEL))
        getSession().debugPrintln("Cancel change notify req=" + req.toString());

      // Remove the notify from the active list
      getSession().removeNotifyRequest(req);

      // Check if session state is active, the response will need room for the session state context
      int pktLen = 64 + 13;
      // Header plus body gives 64 + 13 = 77 bytes. With session state, 52 more are added and the
      // SMBv2 data is placed at offset 56.
      if (hasSessionState())
        pktLen += 52;

      // Create a response packet
      SMBSrvPacket rspPkt = new SMBSrvPacket(pktLen);
      SMBv2Parser respSmb = (SMBv2Parser) rspPkt.setParser(SMBSrvPacket.Version.V2);

      // Set the response data offset
      if (hasSessionState())
        respSmb.setOffset(56);

      // Build the change notify error response
      respSmb.initHeader(PacketTypeV2.ChangeNotify, msgId, msgId, 0L);
      respSmb.setPosition(64);

      respSmb.packWord(9);
      respSmb.packZeroWord();
      respSmb.packZeroInt();
      respSmb.packByte(33);

      // Set the credit charge for the response
      respSmb.setCreditCharge(0);

      // Set the status code in the SMBv2 header
      respSmb.setStatus(-1073741536);

      // Encrypt the response if required
      if (hasSessionState()) {

        try {
          // If encryption fails, an error goes back for the cancel packet itself and the notify
          // response is dropped.
          if (!respSmb.encryptPacket2(getSession(), authState, smbv2Pkt.getVirtualCircuit())) {

            // Send an error response
            getSession().sendNTErrorResponseSMB(pkt, -1073741811);
            return null;
          }
        } catch (NonceWrappedException ex) {

          // Debug
          if (m_sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
            m_sess.debugPrintln("Encryption nonce wrapped, closing session");

          // Close the session
          m_sess.setState(SessionState.SESS_HANGUP);
          // A wrapped nonce ends the session rather than risk reusing one, and no response is
          // sent.
          return null;
        }
      }

      // Asynchronously send the change notification response
      getSession().sendAsynchResponseSMB(rspPkt, rspPkt.getLength());
    } else if (getSession().hasDebug(SMBSrvSession.Dbg.CANCEL))
      getSession().debugPrintln("Cancel no matching request for id=" + msgId);

    // Do not send a response to a cancel message
    return null;
  }

  /**
   * Process an SMBv2 echo request
   *
   * @param pkt SMBSrvPacket
   * @param smbv2Pkt SMBv2Parser
   * @param reqCtx RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processEcho(SMBSrvPacket pkt, SMBv2Parser smbv2Pkt, RequestContext reqCtx)
      throws SMBSrvException, IOException {

    // Check if the request is valid
    if (smbv2Pkt.getReceivedLength() < 48 + 20 || smbv2Pkt.unpackWord() != 4)
      return buildErrorPacket(PacketTypeV2.Echo, -1073741811, pkt, reqCtx);

    // Debug
    if (getSession().hasDebug(SMBSrvSession.Dbg.ECHO))
      getSession().debugPrintln("Echo request");

    // Use the context packet/parser
    SMBv2Parser respSmb = smbv2Pkt;

    if (reqCtx != null) {
      respSmb = reqCtx.getResponseParser();

      // Clear the last command field
      reqCtx.setLastCommand(-1);
    }

    // Build the response
    respSmb.initHeader(PacketTypeV2.Echo, 0L, smbv2Pkt.getTreeId(), 0L);
    // The body starts right after the 64-byte header.
    respSmb.setPosition(64);

    respSmb.packWord(4);
    respSmb.packZeroWord();

    // Return the response to be sent
    return pkt;
  }

  /**
   * Check that a data offset/length falls within the received packet data
   *
   * @param parser SMBv2Parser
   * @param off int
   * @param len int
   * @return boolean
   */
  private static boolean isWithinReceivedData(SMBv2Parser parser, int off, int len) {
    // Offsets and lengths are unpacked as signed ints, so a field with its top bit set arrives
    // negative and is refused here.
    if (off < 0 || len < 0)
      return false;
    // The sum is done in long so that an offset and length near Integer.MAX_VALUE cannot wrap to a
    // small value and pass. The limit is the smaller of the buffer size and the received data end.
    // For example, parser offset 0, received length 120, off 100 and len 50 give 150, which is
    // over 120, so the check fails.
    long limit = Math.min((long) parser.getBuffer().length, (long) parser.getOffset() + parser.getReceivedLength());
    return (long) off + len <= limit;
  }
}
