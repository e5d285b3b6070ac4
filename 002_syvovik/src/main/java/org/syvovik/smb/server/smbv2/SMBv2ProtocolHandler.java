package org.syvovik.smb.server.smbv2;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.syvovik.audit.AuditType;
import org.syvovik.debug.Debug;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.NoPooledMemoryException;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.FileName;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.NotifyAction;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.locking.LocalOpLockDetails;
import org.syvovik.server.locking.OpLockDetails;
import org.syvovik.server.locking.OpLockInterface;
import org.syvovik.server.locking.OpLockManager;
import org.syvovik.smb.Dialect;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.SMBErrorText;
import org.syvovik.smb.server.NegotiateContext;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.SessionState;
import org.syvovik.smb.server.notify.NotifyChangeEvent;
import org.syvovik.smb.server.notify.NotifyRequest;
import org.syvovik.util.HexDump;

/**
 * SMB v2 Protocol Handler Class
 *
 * <p>Contains the SMB protocol handler methods for certain SMB v2 protocol requests.
 *
 */
public class SMBv2ProtocolHandler extends ProtocolHandler {


    // Dummy/zero bytes for setting up encryption keys
    private static final byte[] intOneBytes = { 0, 0, 0, 1};
    private static final byte[] zeroByte = { 0 };
    private static final byte[] flagBytesHighBit = { 0, 0, 0, (byte) 0x80 };

    private static int InstanceCount = 0;

    //	Credit window for this sessions
    private CreditWindow creditWindow;

    //	Negotiated encryption type
    private AuthContext.EncryptionType authState = AuthContext.EncryptionType.NONE;

    //	Last SMB v2 request packet type
    private PacketTypeV2 lastPacketType = PacketTypeV2.Invalid;

    //  Encryption disabled flag
    private boolean encryptionDisabled = false;

    // Preferred cipher id for SMB3 encryption (1 = AES-128-CCM, 2 = AES-128-GCM)
    private int preferredCipherId = 1;

    // Fallback cipher id for SMB3 encryption
    private int fallbackCipherId = 2;

    // Date formatter
    private static SimpleDateFormat dateFormat;

    /**
     * Process an oplock break request
     *
     * @param smbPkt SMBSrvPacket
     * @param parser SMBV2Parser
     * @param reqCtx RequestContext
     * @return SMBSrvPacket
     * @exception SMBSrvException SMB error
     * @exception IOException Network error
     */
    private SMBSrvPacket processOplockBreak(SMBSrvPacket smbPkt, SMBv2Parser parser, RequestContext reqCtx)
            throws SMBSrvException, IOException {

        // Check that the received packet looks like a valid oplock break request
        if ( parser.getReceivedLength() < 88) {

            // Send back an error
            return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741811, smbPkt, reqCtx);
        }

        // Check that the structure size is valid
        if ( parser.unpackWord() != 24) {

            // Send back an error
            return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741811, smbPkt, reqCtx);
        }

        // Extract the required oplock level
        int lvl = parser.unpackByte();

        // Extract the file id
        parser.skipBytes(5);

        // The file id is read after one level byte, one skipped byte and one skipped int, the same
        // layout the response packs back below.
        FileIdentifier fid = parser.readFileId();
        int treeId  = parser.getTreeId();

        // Get the tree connection details
        TreeConnection tree = null;

        // An async break reuses the original request's tree connection, so the tree id in this
        // packet is not looked up.
        if ( reqCtx != null) {

            // Always use the tree from the original request context
            tree = reqCtx.getTreeConnection();

            // Check if the oplock break is for current async request
            if ( reqCtx.isAsync() == false ) {

                // A synchronous break must name a real file, so an all-bits file id is rejected
                // here; an async break may carry one and falls back to the context's file id
                // below.
                if (fid.isAllBits()) {

                    // Send back an error
                    return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741528, smbPkt, reqCtx);
                }
            }
        }
        else {

            // Get the tree connection details
            try {
                // Any lookup failure is turned into an error response that carries the exception's
                // status code, rather than being thrown on.
                tree = getTreeConnection(treeId, parser);
            }
            catch (SMBSrvException ex) {

                // Send back an error
                return buildErrorPacket(PacketTypeV2.OplockBreak, ex.getNTErrorCode(), smbPkt, reqCtx);
            }

            // Validate the file id
            if (fid.isAllBits()) {

                // Send back an error
                return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741528, smbPkt, reqCtx);
            }
        }

        // Check if the original request context should be used to find the file details, in case it is async
        int findFid = -1;

        // An all-bits file id can only reach this point with a request context, because every
        // other path rejects it above.
        if ( fid.isAllBits() && reqCtx != null) {

            // Use the volatile id from the original request context
            findFid = reqCtx.getFileId();
        }
        else {

            // Use the file id from the oplock break request
            findFid = fid.getVolatileId();
        }

        // Validate the file id
        NetworkFile netFile = tree.findFile( findFid);
        // A file id that is not open on this tree gets the same error as a malformed request.
        if ( netFile == null) {

            // Send back an error
            return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741811, smbPkt, reqCtx);
        }

        // DEBUG
        if ( m_sess.hasDebug( SMBSrvSession.Dbg.OPLOCK)) {
            Debug.println( "Oplock break, level=" + ( lvl == 1 ? "Level II" : "None") + " file=" + netFile);
        }

        // Get the disk interface
        DiskInterface diskInterface = null;

        // The share's device interface must be a DiskInterface; if it cannot be obtained, an error
        // packet is returned without touching any oplock state.
        try {

            // Get the disk interface
            diskInterface = (DiskInterface) tree.getSharedDevice().getInterface();
        }
        catch ( InvalidDeviceInterfaceException ex) {

            // Send back an error
            return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741762, smbPkt, reqCtx);
        }

        // Check if the driver implements the oplock interface
        if ( diskInterface instanceof OpLockInterface) {

            // Get the oplock manager for the shared device
            OpLockManager oplockMgr = ((OpLockInterface) diskInterface).getOpLockManager(m_sess, tree);

            // The driver implements OpLockInterface but has no manager for this session and tree,
            // so the break cannot be applied.
            if ( oplockMgr == null) {

                // DEBUG
                if ( m_sess.hasDebug( SMBSrvSession.Dbg.OPLOCK))
                    Debug.print("  OpLock manager is null, tree=" + tree);

                // Send back an error
                return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741637, smbPkt, reqCtx);
            }

            // Get the oplock details for the file
            OpLockDetails oplock = oplockMgr.getOpLockDetails( netFile.getFullName());

            // Oplocks are looked up by the file's full path, not by file id, so a file with no
            // oplock on that path gets an error.
            if ( oplock == null) {

                // Send back an error
                return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741698, smbPkt, reqCtx);
            }

            // An oplock level of zero means the oplock has been released without converting to Level II
            if ( lvl == 0) {

                // Remove the oplock
                oplockMgr.releaseOpLock( oplock.getPath());

                if ( m_sess.hasDebug( SMBSrvSession.Dbg.OPLOCK))
                    Debug.println("  Oplock released, oplock=" + oplock);
            }
            else {

                // Update the oplock to indicate that it is Level II
                oplockMgr.changeOpLockType( oplock, OpLockType.LEVEL_II);

                if ( m_sess.hasDebug( SMBSrvSession.Dbg.OPLOCK))
                    Debug.println("  Oplock converted to LevelII, oplock=" + oplock);
            }

            // Create an oplock break response
            SMBv2Parser respPkt = parser;

            // For an async break the response is packed into the original request's parser rather
            // than the one holding this packet.
            if ( reqCtx != null)
                respPkt = reqCtx.getParser();

            // The tree id from the incoming break is echoed in the response header, even when the
            // tree came from the request context.
            respPkt.initHeader(PacketTypeV2.OplockBreak, 0L, treeId, 0L);

            // Pack the response
            respPkt.setPosition(64);

            // The body starts at offset 64, just after the header: a structure size of 24, the
            // level the client asked for, one reserved byte, one reserved int, then the file id as
            // received.
            respPkt.packWord(24);
            respPkt.packByte(lvl);
            respPkt.packZeroByte();
            respPkt.packZeroInt();
            respPkt.packFileId(fid);

            // Return the response
            return smbPkt;
        }

        // Device does not have an oplock manager
        return buildErrorPacket(PacketTypeV2.OplockBreak, -1073741637, smbPkt, reqCtx);
    }

    /**
     * Return the tree connection details
     *
     * @param treeId int
     * @param parser SMBV2Parser
     * @return TreeConnection
     * @exception SMBSrvException SMB Error
     */
    private static TreeConnection getTreeConnection(int treeId, SMBv2Parser parser)
            throws SMBSrvException {

        // Get the virtual circuit details
        SMBVirtualCircuit vc = parser.getVirtualCircuit();

        // A request with no virtual circuit is answered as an invalid parameter rather than as a
        // missing tree.
        if ( vc == null)
            throw new SMBSrvException(-1073741811);

        // Get the tree connection for the current request
        TreeConnection tree = vc.findConnection(treeId);
        // The tree id was not found on this virtual circuit.
        if ( tree == null)
            throw new SMBSrvException(-1073741620);

        // Return the tree connection
        return tree;
    }

    /**
     * Return an error packet
     *
     * @param pktType PacketTypeV2
     * @param errCode int
     * @param smbPkt SMBSrvPacket
     * @param reqCtx RequestContext
     * @return SMBSrvPacket
     */
    private final SMBSrvPacket buildErrorPacket(PacketTypeV2 pktType, int errCode, SMBSrvPacket smbPkt, RequestContext reqCtx) {

        // DEBUG
        if ( getSession().hasDebug(SMBSrvSession.Dbg.ERROR)) {
            getSession().debugPrintln("Return error for " + pktType.name() + ", error=" + SMBErrorText.ErrorString(6, errCode));
        }

        // Get the parser to build the error packet
        SMBv2Parser parser;

        // With a request context, the error is written into the original request's packet, and the
        // header of the packet passed in is copied into it first.
        if ( reqCtx != null) {

            // Use the packet from the request context
            smbPkt = reqCtx.getPacket();
            parser = (SMBv2Parser) smbPkt.getParser();
            parser.copyHeader2(smbPkt);
        }
        else
            parser = (SMBv2Parser) smbPkt.getParser();

        // Build the error response
        parser.buildErrorResponse(6, errCode, this);
        // The command is forced to the given packet type, and the session id is rebuilt from the
        // circuit and session, because the error builder may have overwritten both.
        parser.setCommand( pktType.intValue());
        parser.setSessionId(CircuitKeys.packKey( parser.getVirtualCircuit(), getSession()));

        // Return the error packet
        return smbPkt;
    }

    /**
     * Build a change notification response
     *
     * @param evt NotifyChangeEvent
     * @param req NotifyRequest
     * @return SMBSrvPacket
     */
    public SMBSrvPacket buildChangeNotificationResponse(NotifyChangeEvent evt, NotifyRequest req) {

        // DEBUG
        if ( getSession().hasDebug( SMBSrvSession.Dbg.NOTIFY)) {
            StringBuilder str = new StringBuilder();

            str.append( "Build change notification evt=");
            str.append(evt);
            str.append(", req=");
            str.append(req);

            getSession().debugPrintln(str.toString());
        }

        // Allocate a buffer for the change response
        int bufLen = 89 + ( evt.getFileName().length() << 1);

        // If the action is a rename and the old name is valid add the extra size
        if ( evt.getAction() == NotifyAction.RenamedNewName && evt.hasOldFileName()) {
            // Example: a new name of 5 chars gives 89 + 10 = 99 bytes; a 7-char old name on a
            // rename adds 8 + 4 + 14 = 26 more, giving 125.
            bufLen += 8 + 4 + ( evt.getOldFileName().length() << 1 );
        }

        // Check if the authentication state is valid
        if ( authState != AuthContext.EncryptionType.NONE) {

            // Adjust the buffer size for the encrypted transform header
            bufLen += 68;
        }

        // Allocate the notify change response packet
        SMBSrvPacket smbPkt = new SMBSrvPacket( bufLen, SMBSrvPacket.Version.V2);
        SMBv2Parser parser = (SMBv2Parser) smbPkt.getParser();

        // Check if the authentication state is valid, set the positions the correct offset for the
        // header fill
        if ( authState != AuthContext.EncryptionType.NONE && encryptionDisabled == false) {

            // Adjust the packet parser offset to leave a gap for the encryption header
            parser.setOffset(parser.getOffset() + 52);
            // When encryption will be applied, the header starts 52 bytes into the buffer so the
            // transform header can be written in front of it later.
            parser.setPosition(0);
        }

        // Initialize the packet
        long pktId = req.getId();
        // Both id arguments take the notify request's id, so the response carries the id of the
        // pending request.
        parser.initHeader(PacketTypeV2.ChangeNotify, pktId, pktId, 0L);

        // Pack the notify change response
        parser.resetToBodyStart();

        // Fixed part: structure size 9, output buffer offset 72 (64-byte header + 8 bytes of fixed
        // part), then a length placeholder at offset 68 that is filled in once the entries are
        // packed.
        parser.packWord(9);
        parser.packWord(72);
        parser.packZeroInt();

        // Save the start position of the notification structures
        int bufPos = parser.getPosition();

        if ( req.hasNotifyEnum()) {

            // DEBUG
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.NOTIFY))
                m_sess.debugPrintln("  Notify return enumDir status");

            // Set the status code for the response packet to indicate that the buffer was to small and the client
            // should enumerate the monitored directory
            parser.setStatus(268);
        }
        else {

            // Pack the notify change information
            if ( evt.getAction() == NotifyAction.RenamedNewName && evt.hasOldFileName()) {

                // Pack the rename old name details
                int nextOffset = SMBv2Parser.alignLength(parser.getPosition() - bufPos);
                // The first entry's next-entry offset is written at the start of the notification
                // area.
                parser.packIntAt(bufPos, nextOffset);
                parser.setPosition(nextOffset + bufPos);

                // Make a relative path for the old name
                String oldNameRel = FileName.makeRelativePath(req.getWatchPath(), evt.getOldFileName());

                // If the old name cannot be made relative to the watch path, the full old name is
                // used as it stands.
                if ( oldNameRel == null)
                    oldNameRel = evt.getOldFileName();

                // Make a watched directory relative path
                String relPath = req.makeWatchRelativePath(oldNameRel);
                if ( relPath == null)
                    m_sess.debugPrintln("** Path not relative to watched folder (rename from), oldName=" + relPath + ", watchPath" + req.getWatchPath());

                // Pack the relative path
                parser.packInt(0);

                parser.packInt(NotifyAction.RenamedOldName.intValue());
                // Name lengths are in bytes, two per char: "a.txt" packs as 10.
                parser.packInt(relPath.length() << 1);
                parser.packString(relPath, true, false);
            }

            // Create an array of notify changed structures
            String evtPath = evt.getFileName();
            // If the event has no long file name, its short file name is reported instead.
            if ( evtPath == null)
                evtPath = evt.getShortFileName();

            // Make a relative path for the watched directory
            String relPath = req.makeWatchRelativePath(evtPath);
            if ( relPath == null)
                m_sess.debugPrintln("** Path not relative to watched folder, relName=" + relPath + ", watchPath" + req.getWatchPath());

            // DEBUG
            if ( m_sess.hasDebug( SMBSrvSession.Dbg.NOTIFY)) {
                m_sess.debugPrintln("  Notify evtPath=" + evt.getFileName() + ", ID=" + req.getId() + ", reqPath=" + req.getWatchPath() + ", relative=" + relPath);
            }

            // Each entry is a zero next-entry offset, the action code, the name byte length, then
            // the name.
            parser.packInt(0);
            parser.packInt(evt.getAction().intValue());
            parser.packInt(relPath.length() << 1);
            parser.packString(relPath, true, false);

            // Calculate and set the length of the notification structures
            parser.packIntAt(68, parser.getPosition() - bufPos);
        }


        // Check if the response should be encrypted
        if ( authState != AuthContext.EncryptionType.NONE && encryptionDisabled == false) {

            // Get the virtual circuit for the session id, the oplock breaks may be using a
            // different session that the target client session
            int vcId = req.getVirtualCircuitId();
            // The request's own circuit id is used to find the circuit, so the keys of the client
            // that registered the watch are used, not those of the session sending the
            // notification.
            SMBVirtualCircuit vc = (SMBVirtualCircuit) getSession().findVirtualCircuit( vcId);

            // With no matching circuit the notification is dropped, because it cannot be encrypted
            // with the right keys.
            if ( vc != null) {

                // Set the virtual circuit in the parser so that the correct encryption
                // keys are used
                parser.setVirtualCircuit(vc);

                // Encrypt the response
                try {
                    // A null return tells the caller to send nothing.
                    if (parser.encryptPacket2(getSession(), authState, parser.getVirtualCircuit()) == true) {

                        // Return the encrypted packet
                        return smbPkt;
                    }
                    else {

                        // DEBUG
                        if (getSession().hasDebug(SMBSrvSession.Dbg.STATE))
                            getSession().debugPrintln("Failed to encrypt change notification");

                        // Return a null packet to indicate nothing to do, should not happen
                        return null;
                    }
                }
                catch (NonceExhaustedException nonceEx) {

                    // DEBUG
                    if ( m_sess.hasDebug( SMBSrvSession.Dbg.ENCRYPTION))
                        m_sess.debugPrintln("Encryption nonce wrapped, closing session");

                    // Set the session state so the session will be closed
                    m_sess.setState( SessionState.SESS_HANGUP);

                    // Return the packet
                    return smbPkt;
                }
            }

            // DEBUG
            if ( getSession().hasDebug(SMBSrvSession.Dbg.STATE)) {
                getSession().debugPrintln("Failed to set virtual circuit, oplock break");
            }

            // Return a null packet to indicate nothing to do
            return null;
        }

        // Return the notify response
        return smbPkt;
    }

    /**
     * Build an oplock break response to send to the client
     *
     * @param oplock LocalOpLockDetails
     * @return SMBSrvPacket
     */
    public SMBSrvPacket buildOpLockBreakResponse(LocalOpLockDetails oplock)  {

        // Get the owner details for the oplock
        Smb2OplockOwner oplockOwner = (Smb2OplockOwner) oplock.getOplockOwner();

        // A break can only be sent to an SMB v2 owner that recorded a file id; otherwise null is
        // returned and no packet is built.
        if ( oplockOwner != null && oplockOwner.hasFileId()) {

            // Calculate the required packet size
            int bufLen = 92;

            // Check if the authentication state is valid
            if ( authState != AuthContext.EncryptionType.NONE) {
                // The extra 68 bytes are reserved whenever a cipher was negotiated, even if
                // encryption is disabled.
                bufLen += 68;
            }

            // Allocate the packet for the oplock break
            SMBSrvPacket oplockPkt = new SMBSrvPacket(bufLen, SMBSrvPacket.Version.V2);
            SMBv2Parser parser = (SMBv2Parser) oplockPkt.getParser();

            // Check if the authentication state is valid, set the parser to the correct offset for the
            // header fill
            if ( authState != AuthContext.EncryptionType.NONE) {

                // Adjust the packet parser offset to leave a gap for the encryption header
                parser.setOffset(parser.getOffset() + 52);
                // The header is moved 52 bytes in, leaving room for the transform header, whenever
                // a cipher was negotiated.
                parser.setPosition(0);
            }

            // Initialize the packet
            parser.buildHeader(0, 0, PacketTypeV2.OplockBreak, 0, 1, -1L, 0, 0L, null);

            // Pack the oplock break response
            parser.resetToBodyStart();

            // The break asks the client to drop to level 1, the level that the break handler's
            // debug output shows as Level II.
            parser.packWord(24);
            parser.packByte(1);
            parser.packZeroByte();
            parser.packZeroInt();
            parser.packFileId(oplockOwner.getFileId());

            // Check if the response should be encrypted
            if (authState != AuthContext.EncryptionType.NONE && encryptionDisabled == false) {

                // Get the virtual circuit for the session id, the oplock breaks may be using a
                // different session that the target client session
                int vcId = CircuitKeys.extractCircuitId(oplockOwner.getSessionId());
                // The circuit id is taken from the owner's session id, as packed by
                // CircuitKeys.packKey, so the break is encrypted with the owner's keys.
                SMBVirtualCircuit vc = (SMBVirtualCircuit) getSession().findVirtualCircuit( vcId);

                if ( vc != null) {

                    // Set the virtual circuit in the parser so that the correct encryption
                    // keys are used
                    parser.setVirtualCircuit(vc);

                    // Encrypt the response
                    try {
                        if (parser.encryptPacket2(getSession(), authState, parser.getVirtualCircuit()) == true) {

                            // Return the encrypted packet
                            return oplockPkt;
                        }
                        else {

                            // DEBUG
                            if (getSession().hasDebug(SMBSrvSession.Dbg.STATE))
                                getSession().debugPrintln("Failed to encrypt oplock break");

                            // Return a null packet to indicate nothing to do, should not happen
                            return null;
                        }
                    }
                    catch (NonceExhaustedException nonceEx) {

                        // DEBUG
                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.ENCRYPTION))
                            m_sess.debugPrintln("Encryption nonce wrapped, closing session");

                        // Set the session state so the session will be closed
                        m_sess.setState( SessionState.SESS_HANGUP);

                        // Return the packet
                        return oplockPkt;
                    }
                }

                // DEBUG
                if ( getSession().hasDebug(SMBSrvSession.Dbg.STATE)) {
                    getSession().debugPrintln("Failed to set virtual circuit, oplock break");
                }

                // Return a null packet to indicate nothing to do
                return null;
            }

            // Return the oplock break packet
            return oplockPkt;
        }

        // Not able to send an oplock break to the client
        return null;
    }

    /**
     * Perform any protocol specific post processing on the negotiate response
     *
     * @param smbPkt SMBSrvPacket
     * @param negCtx NegotiateContext
     * @return SMBSrvPacket
     * @exception SMBSrvException SMB error
     */
    @Override
    public SMBSrvPacket postProcessNegotiate(SMBSrvPacket smbPkt, NegotiateContext negCtx)
            throws SMBSrvException {

        // Check if this is an SMBv2 packet, if so then set the protocol id
        if ( smbPkt.isSMB1() && Dialect.isSMB2(getDialect()))
            smbPkt.setParser(SMBSrvPacket.Version.V2);

        // Check for an SMBv2 negotiate context
        SMBSrvPacket retPkt = smbPkt;

        if ( negCtx instanceof Smb2NegotiateContext) {

            // Check if the multi-protocol negotiate response requires a larger buffer
            Smb2NegotiateContext smb2NegCtx = (Smb2NegotiateContext) negCtx;
            // The SMB v2 negotiate response may need up to 4096 bytes; smaller request buffers are
            // replaced with a pooled packet of that size.
            if (smbPkt.getBufferLength() < 4096) {

                // Allocate a larger SMB v2 response packet
                try {

                    // Allocate a larger packet for the response
                    retPkt = m_sess.getPacketPool().allocatePacket( 4096, smbPkt);
                    // The pooled packet must be switched to the SMB v2 parser before its parser is
                    // cast to SMBv2Parser.
                    retPkt.setParser( SMBSrvPacket.Version.V2);

                    // Check if pre-authentication hashing is enabled
                    if ( getDialect() == 13) {

                        // Copy the pre-authentication hashing flag to the new response packet
                        SMBv2Parser reqParser = (SMBv2Parser) smbPkt.getParser();
                        SMBv2Parser resParser = (SMBv2Parser) retPkt.getParser();

                        // The hashing flag must follow the response into the new packet, or the
                        // response would be left out of the pre-authentication hash.
                        resParser.setPreAuthHashEnabled( reqParser.isPreAuthHashEnabled());
                    }
                }
                catch (NoPooledMemoryException ex) {

                    // Server is out of resources
                    throw new SMBSrvException(-2147483643);
                }
            }

            // Update the credit window if the client supports large MTU
            if ((smb2NegCtx.getCapabilities() & 4) != 0) {
                // Client capability bit 4 (large MTU) widens this session's credit window.
                creditWindow.enableLargeMTU();
            }

            // Set the large MTU capability unless the negotiated protocol is SMB2.002
            if ( getDialect() != 8)
                smb2NegCtx.setCapabilities(4);

            // If the dialect is SMB v3.0 or higher enable encryption, unless disabled
            if ( getDialect() >= 11 && encryptionDisabled == false) {
                // Capability 64 advertises encryption, for dialects from SMB v3.0 up.
                smb2NegCtx.setCapabilities(64);
            }

            // For dialects below SMB v3.0 turn off pre-authentication hashing
            if (getDialect() < 11) {

                // Clear the pre-authentication hashing flag in the request parser
                SMBv2Parser reqParser = (SMBv2Parser) smbPkt.getParser();
                // Below SMB v3.0 there is no pre-authentication hash, so hashing is switched off
                // on the request parser.
                reqParser.setPreAuthHashEnabled( false);
            }
            else if ( getDialect() == 13) {

                // Check if there is a hashing algorithm, the client should always provide a hashing algorithm
                // negotiate context as the session open will fail otherwise
                if ( smb2NegCtx.hasHashAlgorithm()) {

                    // Generate salt values to ensure the hash secret keys are random
                    byte[] hashSalt = new byte[32];

                    // A fresh random 32-byte salt is sent with each negotiate; the response always
                    // names hash algorithm 1.
                    SecureRandom rnd = new SecureRandom();
                    rnd.nextBytes( hashSalt);

                    // Set for the response
                    smb2NegCtx.setHashAlgorithm( 1);
                    smb2NegCtx.setSalt(hashSalt);
                }

                // Check if there is a cipher type negotiation context, the client should always provide a cipher
                // negotiation context as the session open will fail otherwise
                if ( smb2NegCtx.getCipherTypeCount() > 0) {

                    // Check if the preferred cipher type is available
                    if ( smb2NegCtx.getCipherTypes().contains( preferredCipherId)) {

                        // Set the authentication state
                        switch ( preferredCipherId) {
                            // Only cipher ids 1 and 2 set the state; any other configured id
                            // leaves authState unchanged.
                            case 1:
                                authState = AuthContext.EncryptionType.AES_128_CCM;
                                break;
                            case 2:
                                authState = AuthContext.EncryptionType.AES_128_GCM;
                                break;
                        }

                        // Return the preferred cipher type
                        smb2NegCtx.clearCipherTypes();
                        // The response lists only the chosen cipher. If neither the preferred nor
                        // the fallback cipher is offered, the client's list and authState are left
                        // as they were.
                        smb2NegCtx.addCipherType(preferredCipherId);
                    }

                    // Check if the fallback cipher type is available
                    else if (smb2NegCtx.getCipherTypes().contains( fallbackCipherId)) {

                        // Set the authentication state
                        switch ( fallbackCipherId) {
                            case 1:
                                authState = AuthContext.EncryptionType.AES_128_CCM;
                                break;
                            case 2:
                                authState = AuthContext.EncryptionType.AES_128_GCM;
                                break;
                        }

                        // Return the fallback cipher type
                        smb2NegCtx.clearCipherTypes();
                        smb2NegCtx.addCipherType(fallbackCipherId);
                    }

                    // DEBUG
                    if ( getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
                        getSession().debugPrintln( "SMB v3.11 Selected " + authState.name() + " encryption");
                    }
                }

                // If the provided response buffer is small allocate a larger buffer for a more detailed response
                if ( smbPkt.getBufferLength() < 300) {

                    // Allocate a larger SMB v2 response packet
                    try {

                        // Allocate a larger packet for the response
                        retPkt = m_sess.getPacketPool().allocatePacket( 300, smbPkt);
                        retPkt.setParser( SMBSrvPacket.Version.V2);

                        // Copy the pre-authentication hashing flag to the new response packet
                        SMBv2Parser reqParser = (SMBv2Parser) smbPkt.getParser();
                        SMBv2Parser resParser = (SMBv2Parser) retPkt.getParser();

                        resParser.setPreAuthHashEnabled( reqParser.isPreAuthHashEnabled());
                    }
                    catch (NoPooledMemoryException ex) {

                        // Server is out of resources
                        throw new SMBSrvException(-2147483643);
                    }
                }
            }
        }
        else {

            // Set the large MTU capability for a multi-protocol negotiate
            negCtx.setCapabilities(4);

            // Perform the normal post processing of the negotiate response
            retPkt = super.postProcessNegotiate(smbPkt, negCtx);
            // The base class may return a different packet, so it gets the parser type of the
            // request packet.
            retPkt.setParser(smbPkt.getParser().isType());
        }

        // Return the response SMB
        return retPkt;
    }

    /**
     * Setup the SMB session signing and cipher objects
     *
     * @param smbv2Pkt SMBv2Parser
     * @return boolean
     */
    private final boolean setupSessionKeys(SMBv2Parser smbv2Pkt) {

        // Generate the session signing object
        byte[] sessKey = (byte[]) getSession().getSessionKey("SessionKey");
        // Without a session key no signing or encryption keys can be derived, and false is
        // returned before anything is stored on the circuit.
        if (sessKey == null) {

            // DEBUG
            if (getSession().hasDebug(SMBSrvSession.Dbg.SIGNING))
                getSession().debugPrintln("Session key is null, cannot generate keys/ciphers");

            return false;
        }

        // Get the virtual circuit for the session
        SMBVirtualCircuit vc = smbv2Pkt.getVirtualCircuit();

        if (vc == null) {

            // DEBUG
            if (getSession().hasDebug(SMBSrvSession.Dbg.SIGNING))
                getSession().debugPrintln("Session virtual circuit is not valid, cannot generate keys/ciphers");

            return false;
        }

        // Generate the signing object based on the dialect
        Mac mac = null;
        byte[] calcKey = null;

        try {

            // Save the session key in the virtual circuit
            vc.setAttribute( "SessionKey", sessKey);

            // Only dialect 13 derives encryption keys; dialects 11 and 12 get a signing key only,
            // and older SMB v2 dialects sign with the raw session key.
            if (getDialect() == 13) {

                // Get the preauthentication hash context and generate keys using the pre-auth hash
                byte[] preauthHash = (byte[]) getSession().getSessionKey("V3PreAuthHash");
                // v3.11 keys are bound to the pre-authentication hash; without it they cannot be
                // derived.
                if (preauthHash == null) {

                    // DEBUG
                    if (getSession().hasDebug(SMBSrvSession.Dbg.SIGNING))
                        getSession().debugPrintln("Pre-authentication hash is null, cannot generate v3.11 keys/ciphers");

                    return false;
                }

                // Generate the SMB v3.11 signing key
                calcKey = deriveKey(sessKey, SmbCryptoConstants.signingKeyName, preauthHash, "SMBV2SigningContext");

                // The derived 16-byte key drives AES-CMAC signing for the circuit.
                SecretKeySpec skeySpec = new SecretKeySpec( calcKey, "AESCMAC");
                mac = Mac.getInstance("AESCMAC");
                mac.init( skeySpec);
                vc.setAttribute( "SMBV2SigningContext", mac);

                // Generate the decrypting and encrypting keys
                calcKey = deriveKey(sessKey, SmbCryptoConstants.c2sCipherKeyName, preauthHash, "V3DecryptionKey");
                // The client-to-server key decrypts requests; the server-to-client key below
                // encrypts responses.
                vc.setAttribute( "V3DecryptionKey", new SecretKeySpec( calcKey, authState.name()));

                // Initialize the cipher
                Object decryptCipher = null;

                // A CCM cipher is created only for AES_128_CCM; any other state, including NONE,
                // gets a GCM cipher.
                if ( authState == AuthContext.EncryptionType.AES_128_CCM)
                    decryptCipher = new CCMBlockCipher(new AESEngine());
                else
                    decryptCipher = new GCMBlockCipher(new AESEngine());

                vc.setAttribute("V3DecryptionCipher", decryptCipher);

                // Generate the server to client encryption key/cipher object
                calcKey = deriveKey(sessKey, SmbCryptoConstants.s2cCipherKeyName, preauthHash, "V3EncryptionKey");
                vc.setAttribute("V3EncryptionKey", new SecretKeySpec( calcKey, authState.name()));

                // Initialize the cipher
                Object encryptCipher = null;

                if (authState == AuthContext.EncryptionType.AES_128_CCM)
                    encryptCipher = new CCMBlockCipher(new AESEngine());
                else
                    encryptCipher = new GCMBlockCipher(new AESEngine());

                // The nonce generator is created with the same cipher type as the keys.
                vc.setAttribute("V3EncryptionCipher", encryptCipher);

                // Enable the negotiated packet encryption
                vc.setAttribute("V3NonceGenerator", new NonceGenerator(authState));

                // Remove the pre-auth hash from the session
                getSession().removeSessionKey("V3PreAuthHash");
                // The hash is removed only after all three keys have been derived from it, so it
                // is used for this one key set.
                getSession().removeSessionKey("V3PreAuthHashContext");

                // Set the encryption overhead for TCP packets
                m_sess.getPacketHandler().setEncryptionOverhead(16);
            }
            else if (getDialect() == 11 || getDialect() == 12) {

                // Generate the SMB v3.0 signing key
                calcKey = deriveKey(sessKey, SmbCryptoConstants.aesCmacLabel, SmbCryptoConstants.smbSignLabel, "SMBV2SigningContext");

                // Here the label and context arguments are both fixed, so every dialect 11 or 12
                // session with the same session key gets the same signing key.
                SecretKeySpec skeySpec = new SecretKeySpec( calcKey, "AESCMAC");
                mac = Mac.getInstance("AESCMAC");
                mac.init( skeySpec);
                vc.setAttribute( "SMBV2SigningContext", mac);
            }
            else if ( Dialect.isSMB2( getDialect())) {

                // Create the SMB signing object
                SecretKeySpec signKey = new SecretKeySpec(sessKey, 0, sessKey.length, "SHA256");
                // Older SMB v2 dialects use the session key directly as the HMAC-SHA256 key.
                mac = Mac.getInstance("HMACSHA256");
                mac.init(signKey);
                vc.setAttribute( "SMBV2SigningContext", mac);
            }
        }
        catch ( Exception ex) {

            // DEBUG
            if ( getSession().hasDebug(SMBSrvSession.Dbg.SIGNING))
                getSession().debugPrintln("Error generating session keys/ciphers: " + ex);

            // Attributes set before the failure, such as the session key, stay on the circuit.
            return false;
        }

        return true;
    }

    /**
     * Generate an SMB v3.x signing or encrypting key
     *
     * @param inKey byte[]
     * @param label byte[]
     * @param context byte[]
     * @param keyName String
     * @return byte[]
     * @exception Exception Error generating the key
     */
    private final byte[] deriveKey( byte[] inKey, byte[] label, byte[] context, String keyName)
            throws Exception {

        // Create the key generation object for the selected input key
        SecretKeySpec keyGenKey = new SecretKeySpec( inKey, "HMACSHA256");
        Mac hmac = Mac.getInstance( "HMACSHA256");
        hmac.init( keyGenKey);

        // The HMAC input order is fixed: 0,0,0,1, the label, one zero byte, the context, then
        // 0,0,0,0x80. Changing any part changes every derived key.
        hmac.update( intOneBytes);
        hmac.update( label);
        hmac.update( zeroByte);
        hmac.update( context);
        hmac.update( flagBytesHighBit);

        //  Get the generated key
        byte[] genKey = hmac.doFinal();

        // HMAC-SHA256 returns 32 bytes, and only the first 16 are kept as the key.
        if ( genKey.length != 16) {

            //  SMB v3.x requires a 128bit key, resize it as the HMAC key is longer
            genKey = Arrays.copyOf( genKey, 16);
        }

        // DEBUG
        if (getSession().hasDebug(SMBSrvSession.Dbg.SIGNING))
            getSession().debugPrintln("Generated key name=" + keyName + ", bytes=" + HexDump.hexString(genKey));

        // Return the generated session key
        return genKey;
    }

    /**
     * Allocate and build a response packet using the given input request packet
     *
     * @param bufSize int
     * @param inPkt SMBSrvPacket
     * @return SMBSrvPacket
     * @exception NoPooledMemoryException Pool memory error
     */
    private final SMBSrvPacket allocateResponsePacket( int bufSize, SMBSrvPacket inPkt ) throws NoPooledMemoryException {

        // Allocate a buffer for the response
        SMBSrvPacket outPkt = m_sess.getPacketPool().allocatePacket( bufSize, inPkt, 0);
        outPkt.setParser( SMBSrvPacket.Version.V2);

        // Check if the request is an SMB v3 packet, if so then setup the correct header offset
        // for potential response packet encryption/decryption
        SMBv2Parser outHdr = (SMBv2Parser) outPkt.getParser();

        if ( inPkt.isSMB3()) {
            SMBv2Parser inHdr = (SMBv2Parser) inPkt.getParser();

            outHdr.setOffset(inHdr.getOffset());
            outHdr.setTransformOffset(inHdr.getTransformOffset());
        }

        // Initialize the SMB packet
        outHdr.writeProtocolId();
        return outPkt;
    }

    /**
     * Handle a hangup request for the session
     *
     * @param sess SMBSrvSession
     * @param reason String
     */
    public void hangupSession(SMBSrvSession sess, String reason) {

        // Debug
        if ( getSession().hasDebug(SMBSrvSession.Dbg.STATE)) {
            // Only debug output is produced here; the session is not closed by this method.
            getSession().debugPrintln("Credit window=" + creditWindow);
            getSession().debugPrintln("Last packet type=" + lastPacketType.name() + ", reason=" + reason);
        }
    }

    /**
     * Socket has been closed so the associated session is closed
     *
     * @param sess SMBSrvSession
     */
    public void socketClosed(SMBSrvSession sess) {

        // Print a session closed audit message
        auditPrintln( AuditType.SessionClosed, null,"Session closed to " + sess.getRemoteAddressString() + "/" + sess.getRemoteName() +
                " (sessCnt=" + sess.getSMBServer().getSessions().numberOfSessions() + ")");

    }
}
