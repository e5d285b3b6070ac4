package org.syvovik.smb.server.smbv2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import org.syvovik.audit.AuditType;
import org.syvovik.debug.Debug;
import org.syvovik.server.auth.AuthenticatorException;
import org.syvovik.server.auth.ClientInfo;
import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.auth.SecurityBlob;
import org.syvovik.server.filesys.TooManyConnectionsException;
import org.syvovik.smb.Dialect;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.server.NegotiateContext;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBServer;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.SessionState;
import org.syvovik.smb.server.VirtualCircuit;
import org.syvovik.smb.server.VirtualCircuitList;
import org.syvovik.smb.server.smbv2.licence.LicenseInfo;
import org.syvovik.smb.server.smbv2.config.SMBV2ConfigSection;
import org.syvovik.smb.server.smbv2.config.SMBV3ConfigSection;
import org.syvovik.server.auth.InvalidUserException;
import org.syvovik.server.core.InvalidDeviceInterfaceException;
import org.syvovik.server.core.ShareType;
import org.syvovik.server.core.SharedDevice;
import org.syvovik.server.filesys.AccessDeniedException;
import org.syvovik.server.filesys.FileAttribute;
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
import org.syvovik.server.filesys.TooManyFilesException;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.pseudo.MemoryNetworkFile;
import org.syvovik.server.filesys.version.VersionInterface;
import org.syvovik.server.locking.OpLockDetails;
import org.syvovik.smb.ImpersonationLevel;
import org.syvovik.smb.InvalidUNCPathException;
import org.syvovik.smb.OpLockType;
import org.syvovik.smb.PCShare;
import org.syvovik.smb.SharingMode;
import org.syvovik.smb.server.OpLockHelper;
import org.syvovik.smb.server.ntfs.NTFSStreamsInterface;
import org.syvovik.smb.server.smbv2.createctx.CreateContext;
import org.syvovik.smb.server.smbv2.createctx.CreateContextType;
import org.syvovik.smb.server.smbv2.createctx.MaximalAccessContext;
import org.syvovik.smb.server.smbv2.createctx.QueryFileIdContext;
import org.syvovik.smb.server.smbv2.createctx.TimeWarpContext;
import java.sql.Time;
import org.syvovik.locking.LockConflictException;
import org.syvovik.server.filesys.postprocess.PostCloseProcessor;
import org.syvovik.server.locking.FileLockingInterface;
import org.syvovik.server.locking.LockManager;
import org.syvovik.smb.server.postprocess.CloseSMBFilePostProcessor;
import org.syvovik.util.MemorySize;
import java.util.ArrayList;
import java.util.List;
import org.syvovik.locking.FileLock;
import org.syvovik.locking.NotLockedException;
import org.syvovik.server.locking.LockParams;
import org.syvovik.smb.server.notify.NotifyRequest;
import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.Set;
import org.syvovik.server.filesys.NotifyChange;
import org.syvovik.server.filesys.SearchContext;
import org.syvovik.server.filesys.TooManySearchesException;
import org.syvovik.server.filesys.UnsupportedInfoLevelException;
import org.syvovik.smb.server.FindInfoPacker;
import org.syvovik.smb.server.notify.NotifyChangeEventList;
import org.syvovik.smb.server.smbv2.FindInfoPackerV2;
import org.syvovik.smb.server.smbv2.search.SingleFileSearchContext;
import org.syvovik.util.DataBuffer;
import org.syvovik.util.WildCard;
import org.syvovik.server.filesys.AccessMode;
import org.syvovik.smb.NTTime;
import org.syvovik.smb.server.QueryInfoPacker;
import org.syvovik.smb.server.notify.NotifyChangeHandler;
import java.util.Date;
import org.syvovik.audit.Audit;
import org.syvovik.server.core.NoPooledMemoryException;
import org.syvovik.smb.SMBErrorText;
import org.syvovik.smb.server.smbv2.SetInfoRequest.EncryptionType;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.syvovik.server.locking.LocalOpLockDetails;
import org.syvovik.server.locking.OpLockInterface;
import org.syvovik.server.locking.OpLockManager;
import org.syvovik.smb.server.notify.NotifyChangeEvent;
import org.syvovik.util.HexDump;

/**
 * SMB V2 Protocol Handler Class
 *
 */
public class Smb2ProtocolHandler extends ProtocolHandler {

    // Server start time
    private static long startTime = System.currentTimeMillis();

    // Constants
    //
    private static final byte[] intOneBytes = { 0, 0, 0, 1};
    private static final byte[] zeroByte   = { 0};
    private static final byte[] keyLengthBits = { 0, 0, 0, (byte) 0x80};

    // Licence information
    //
    private static LicenseInfo licence = null;

    // Licensed session limit, and time of the next licence check
    private static int instanceCount;
    private static long licenceCheckTime;

    // Credit window
    private CreditWindow creditWindow;

    // Negotiated SMB3 cipher
    private SetInfoRequest.EncryptionType cipherType = SetInfoRequest.EncryptionType.NONE;
    private PacketTypeV2 lastPacketType = PacketTypeV2.Invalid;

    // SMB3 encryption disabled and packet signing required flags
    private boolean encryptionDisabled = false;
    private boolean requireSignature = false;

    // Id of the previous session this session has been reconnected to
    private long reconnectedSessId;

    // Preferred and secondary encryption types
    private int preferredCipherId = 1;

    // Date formatter
    private static SimpleDateFormat dateFormat;

    private boolean m_active = false;

    // Fallback cipher id for SMB3 encryption
    private int fallbackCipherId = 2;

    /**
     * Set the SMB2 license
     *
     * @param licInfo LicenseInfo
     * @exception Exception Invalid or expired license
     */
    public static void setLicence(LicenseInfo licInfo) throws Exception {
        licence = licInfo;

        // Recheck the licence in four hours
        licenceCheckTime = System.currentTimeMillis() + (4 * 60 * 60 * 1000L);

        // Check that the license is valid
        if ( licence != null) {

            // Check if the license has expired
            if ( licence.isExpired()) {
                instanceCount = 0;
                throw new Exception("Licence has expired");
            }
            else {

                // Set the session limit from the licence capacity, plus two
                instanceCount = licence.getCapacity() + 2;
            }
        }
        else {

            // Reset the instance count
            instanceCount = 0;

            // Throw an exception, invalid license
            throw new Exception("Invalid licence");
        }
    }

    /**
     * Class constructor
     */
    public Smb2ProtocolHandler() {
        super();
        creditWindow = new CreditWindow((byte) 0);
    }

    /**
     * Initialize the protocol handler
     *
     * @param server     SMBServer
     * @param sessSocket SMBSrvSession
     * @param dialect int
     */
    @Override
    public void initialize(SMBServer server, SMBSrvSession sessSocket, int dialect) {

        // Call the base class
        super.initialize(server, sessSocket,  dialect);

        // Check if full packet signing is enabled
        SMBV2ConfigSection smbv2Config = (SMBV2ConfigSection) server.getConfiguration().getConfigSection("SMBv2");

        if (smbv2Config != null)
            requireSignature = smbv2Config.isPacketSigningRequired();

        // Check if SMB3 encryption is enabled
        SMBV3ConfigSection smbv3Config = (SMBV3ConfigSection) server.getConfiguration().getConfigSection("SMBv3");

        if (smbv3Config != null) {

            // Set the preferred and secondary encryption types to try
            preferredCipherId = smbv3Config.getPrimaryEncryptionType();
            fallbackCipherId = smbv3Config.getSecondaryEncryptionType();

            // Set the SMB3 encryption status
            encryptionDisabled = smbv3Config.isEncryptionDisabled();

            // Output the status of encryption and the preferred encryption types

            if( sessSocket.hasDebug(SMBSrvSession.Dbg.ENCRYPTION)) {

                StringBuilder str = new StringBuilder();

                switch( preferredCipherId) {
                    case 1:
                        str.append( "CCM");
                        break;
                    case 2:
                        str.append( "GCM");
                        break;
                    default:
                        str.append( "None");
                        break;
                }

                switch( fallbackCipherId) {
                    case 1:
                        str.append( ",CCM");
                        break;
                    case 2:
                        str.append( ",GCM");
                        break;
                    default:
                        str.append( ",None");
                        break;
                }

                sessSocket.debugPrintln( "Enabled SMB3 encryption types, and preferred order: " + str.toString());
            }
        }
    }

    /**
     * Return the protocol handler name
     *
     * @return String
     */
    public String getName() {
        return "SMB2";
    }

    /**
     * Create a list for virtual circuits for the SMB2 protocol
     *
     * @param maxVC int
     * @return VirtualCircuitList
     */
    public VirtualCircuitList createVirtualCircuitList(int maxVC) {

        // Allocate the virtual circuit list
        return new SMBVirtualCircuitList();
    }

    /**
     * Check if the dialect is SMB v3 or later
     *
     * @return boolean
     */
    private boolean isDialectV3() {
        if ( getDialect() > Dialect.SMB2_Any)
            return true;
        return false;
    }

    /**
     * Check if an SMB3 cipher has been negotiated
     *
     * @return boolean
     */
    private boolean isCipherNegotiated() {
        if ( cipherType != SetInfoRequest.EncryptionType.NONE)
            return true;
        return false;
    }

    /**
     * Handle a negotiate request
     *
     * @param smbPkt SMBSrvPacket
     * @param pktParser SMBv2Parser
     * @return SMBSrvPacket
     * @exception SMBSrvException Failed to process the request
     */
    private SMBSrvPacket handleNegotiate( SMBSrvPacket smbPkt, SMBv2Parser pktParser)
            throws SMBSrvException {

        // Validate the message id
        long msgId = pktParser.getMessageId();
        int validSts = creditWindow.validate( msgId, 1);

        if (validSts == CreditWindow.ValidationStatus.RESET) {
            creditWindow = new CreditWindow((byte) 0);
            validSts = creditWindow.validate( msgId, 1);
        }

        if (validSts != CreditWindow.ValidationStatus.VALID) {

            if (getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
                getSession().debugPrintln( "Negotiate message id error, creditWindow=" + creditWindow.toString());
            }

            // Force the session to close
            getSession().setState(SessionState.SESS_HANGUP);
            return null;
        }

        // Parse the negotiate request
        NegotiateContext ctx = null;

        try {

            // Unpack the negotiation request
            ctx = smbPkt.getParser().parseNegotiateRequest(getSession());

            if (getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
                getSession().debugPrintln("SMB v2 Negotiate context: " + ctx);
            }
        }
        catch (SMBSrvException ex) {

            // Return an invalid parameter error
            buildErrorPacket(PacketTypeV2.Negotiate, -1073741811, smbPkt, null);
            return smbPkt;
        }

        // Find the SMB dialect to use from the client list
        int dialect = getSession().getSMBServer().getSMBConfiguration().getEnabledDialects().findHighestDialect(ctx.getDialects());

        if (getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {

            if (dialect == -1)
                getSession().debugPrintln("Failed to negotiate SMB v2 dialect");
            else
                getSession().debugPrintln("Negotiated SMB v2 dialect - " + Dialect.DialectTypeString(dialect));
        }

        // Check if we negotiated SMB version 2
        if (dialect != -1) {

            // Set the dialect for this session
            setDialect( dialect);

            // Update the debug prefix to map to the correct protocol version
            getSession().setDebugPrefix( "[" + getSession().getPacketHandler().getShortName() + getSession().getSessionId() + ":" + Dialect.getMajorSMBVersion(dialect) + "] ");

            // Build the negotiate response
            //
            SMBSrvPacket negRespPkt = postProcessNegotiate( smbPkt, ctx);

            try {

                // Pack the negotiate response parameters into the response SMB packet
                negRespPkt.getParser().packNegotiateResponse(getSession().getSMBServer(), getSession(), negRespPkt, dialect, ctx);
                return negRespPkt;
            }
            catch (AuthenticatorException ex) {

                if (getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                    getSession().debugPrintln("Negotiate error - " + ex.getMessage());

                // Indicate that the session must be closed
                getSession().setState(SessionState.SESS_HANGUP);

                // Return a null response
                return null;
            }
        }
        else {

            // Return an error, unknown protocol
            if (getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                getSession().debugPrintln("No protocol handler for dialect - " + Dialect.DialectTypeString(dialect));

            // Return an invalid parameter error
            buildErrorPacket(PacketTypeV2.Negotiate, -1073741811, smbPkt, null);
            return smbPkt;
        }
    }

    /**
     * Handle a session setup request
     *
     * @param  smbPkt SMBSrvPacket
     * @param  pktParser SMBv2Parser
     * @return SMBSrvPacket
     * @exception SMBSrvException Failed to process the request
     * @exception IOException I/O error talking to client
     * @exception TooManyConnectionsException No free virtual circuits
     */
    private SMBSrvPacket handleSessionSetup(SMBSrvPacket smbPkt, SMBv2Parser pktParser)
            throws SMBSrvException, IOException, TooManyConnectionsException {

        // Set the response packet
        SMBSrvPacket reply = smbPkt;

        // Check if the session setup request is valid
        if ( pktParser.getReceivedLength() < 89 || pktParser.unpackWord() != 25) {

            // Indicate an invalid parameter
            return buildErrorPacket(PacketTypeV2.SessionSetup, -1073741811, smbPkt, null);
        }

        // Check if the instance count needs to be reset before enforcing licensed session limit
        if ( System.currentTimeMillis() >= licenceCheckTime) {

            // Initialize the session limit from the license
            instanceCount = licence.getCapacity();

            // Check for an OEM license with unlimited sessions
            if ( licence.isOem() && instanceCount == 999999)
                instanceCount = -1;

            // Recheck license expiry in four hours
            licenceCheckTime = System.currentTimeMillis() + (4 * 60 * 60 * 1000L);

            // Check for license expiry
            if ( licence.isExpired()) {

                // DEBUG
                if ( getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
                    getSession().debugPrintln("SMB v2 evaluation expired");
                }

                // Set the count to zero so no further sessions will be accepted
                instanceCount = 0;

                // Return a server disabled status
                buildErrorPacket(PacketTypeV2.SessionSetup, -1073741696, smbPkt, null);
                return smbPkt;
            }
        }
        else if ( instanceCount == 0) {

            // Return a server disabled status
            buildErrorPacket(PacketTypeV2.SessionSetup, -1073741696, smbPkt, null);
            return smbPkt;
        }

        // Check if there are enough free sessions for the new session/circuit
        int sessCnt = getSession().getSMBServer().getSessions().numberOfSessions();

        if (instanceCount != -1 && sessCnt >= instanceCount) {

            // DEBUG
            if (getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                getSession().debugPrintln("SMB v2 No free sessions, reached maximum of " + instanceCount + " sessions");

            // Audit the license limit has been reached
            auditPrintln(AuditType.SessionCreated, null, "Session limit reached " + sessCnt + "/" + instanceCount);

            // Return a 'too many sessions' status
            buildErrorPacket(PacketTypeV2.SessionSetup, -1073741618, smbPkt, null);
            return smbPkt;
        }

        // Audit the connection, if this is a new SMB session
        if (getSession().numberOfVirtualCircuits() == 0) {
            auditPrintln(AuditType.SessionCreated, null, "Session from " + getSession().getRemoteAddressString() + "/"
                    + getSession().getRemoteName() + " (" + sessCnt + "/" + instanceCount + ")");
        }

        // Check if this is an SMB 3.1.1 session, update the pre-authentication hash
        if ( getDialect() == Dialect.SMB3_311)
            pktParser.updatePreAuthHash( getSession(), true, "Sess Setup Req");

        // Extract the session setup parameters
        int pri = pktParser.getPriority();

        pktParser.skipByte();
        int secMode = pktParser.unpackByte();
        pktParser.unpackInt();
        pktParser.skipInt();
        int offset = pktParser.unpackWord();
        int blobLen = pktParser.unpackWord();
        long prevSessId = pktParser.unpackLong();

        // Check that the security blob lies within the received data
        if ( offset < 0 || blobLen < 0 || offset + blobLen > pktParser.getReceivedLength() ||
                offset + SMBSrvPacket.HeaderLength + blobLen > pktParser.getBuffer().length) {

            // Indicate an invalid parameter
            return buildErrorPacket(PacketTypeV2.SessionSetup, -1073741811, smbPkt, null);
        }

        // Virtual circuit of the previous session, if reconnecting
        SMBVirtualCircuit vc = null;

        // Check if the client is trying to perform a reconnection
        if (prevSessId != 0) {

            // Check if this client has already been reconnected
            if ( reconnectedSessId != 0 && reconnectedSessId == prevSessId) {

                if (m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                    m_sess.debugPrintln("Already reconnected to session, prevId=0x" + Long.toHexString(prevSessId));

                vc = (SMBVirtualCircuit) getSession().findVirtualCircuit(CircuitKeys.extractCircuitId(prevSessId));
            }
            else {

                if (m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                    m_sess.debugPrintln("Attempt to reconnect session, prevId=0x" + Long.toHexString(prevSessId));

                // Search for the disconnected session
                SMBSrvSession prevSess = getSession().getSMBServer().findDisconnectedSession(CircuitKeys.extractSessionId(prevSessId));

                if (prevSess == null) {

                    // Check if the session is still active
                    prevSess = getSession().getSMBServer().findActiveSession( CircuitKeys.extractSessionId( prevSessId));

                    if ( prevSess != null) {

                        if (getSession().hasDebug(SMBSrvSession.Dbg.STATE))
                            getSession().debugPrintln("Found active previous sess, id=0x" + Long.toHexString( prevSessId));
                    }
                } else {

                    if (getSession().hasDebug(SMBSrvSession.Dbg.STATE))
                        getSession().debugPrintln("Found disconnected previous sess, id=0x" + Long.toHexString( prevSessId));
                }

                // Check if we found the existing session, and transfer the session state
                if (prevSess != null) {

                    // Transfer the session state to this session
                    getSession().transferSession(prevSess);

                    // Make this session persistent
                    getSession().setPersistentSession(true);

                    // Indicate to the previous session it is no longer persistent
                    prevSess.setPersistentSession(false);

                    // Find the virtual circuit of the previous session and remove its connections
                    if ((vc = (SMBVirtualCircuit) getSession().findVirtualCircuit(CircuitKeys.extractCircuitId(prevSessId))) != null)
                        vc.removeAllConnections(prevSess);

                    // Close the original persistent session
                    prevSess.closeSession();
                }

                // If we successfully transferred state use the virtual circuit of the previous session
                if (prevSess != null) {

                    // DEBUG
                    if (m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
                        m_sess.debugPrintln("Reconnected to previous session, prevId=0x" + Long.toHexString(prevSessId));
                    }

                    vc = (SMBVirtualCircuit) getSession().findVirtualCircuit(CircuitKeys.extractCircuitId(prevSessId));
                    reconnectedSessId = prevSessId;
                }
            }
        }

        int creditReq = pktParser.getCreditRequest();

        // Check if we have found an existing virtual circuit, get the client details from the previous authentication
        ClientInfo cInfo = null;

        if (vc != null && (cInfo = vc.getClientInformation()) != null) {

            // Update the process id and client address
            cInfo.setProcessId(getSession().getSessionId());
            if (getSession().hasRemoteAddress())
                cInfo.setClientAddress(getSession().getRemoteAddress().getHostAddress());
        }

        // If we do not have client details then create a new set
        if (cInfo == null) {

            // Create client details for the new session
            cInfo = ClientInfo.createInfo(null, null);
            cInfo.setLogonType(ClientInfo.LogonType.Normal);

            // Set the client IP address and process id
            if (getSession().hasRemoteAddress())
                cInfo.setClientAddress(getSession().getRemoteAddress().getHostAddress());

            cInfo.setProcessId(getSession().getSessionId());
        }

        // Check the security blob type
        SecurityBlob.SecurityBlobType secBlobType = SecurityBlob.SecurityBlobType.SPNEGO;

        if (SecurityBlob.checkForNTLMSSP(pktParser.getBuffer(), offset + SMBSrvPacket.HeaderLength))
            secBlobType = SecurityBlob.SecurityBlobType.NTLMSSP;

        // Extract the security blob
        SecurityBlob secBlob = new SecurityBlob(secBlobType, pktParser.getBuffer(), offset + SMBSrvPacket.HeaderLength, blobLen, true);

        // Process the security blob with the installed authenticator
        ISMBAuthenticator auth = getSession().getSMBServer().getSMBAuthenticator();
        ISMBAuthenticator.AuthStatus sts = ISMBAuthenticator.AuthStatus.DISALLOW;
        int vcId = 0;
        boolean reAuth = false;

        try {

            // Process the security blob, as part of the negotiate we may allocate a virtual circuit
            sts = auth.processSecurityBlob(getSession(), cInfo, secBlob);

            if (m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                getSession().debugPrintln("Process security blob returned sts=" + sts.name());

            // Initialize the users virtual circuit
            if (sts == ISMBAuthenticator.AuthStatus.AUTHENTICATED) {

                // Check if this is a new session, or a re-authentication
                long sessId = pktParser.getSessionId();

                if (sessId == 0 && vc == null) {

                    // Disconnect any existing sessions from the client
                    int cliSessCnt = getSession().disconnectClientSessions();
                    if ( cliSessCnt > 0 && getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                        getSession().debugPrintln("[SMB] Disconnected " + cliSessCnt + " existing sessions from client, sess=" + getSession());

                    // If there have been sessions disconnected audit the disconnect
                    if ( cliSessCnt > 0)
                        auditPrintln( AuditType.SessionClosed, null, "Closed " + cliSessCnt + " existing session(s) from " + getSession().getRemoteAddressString() + "/"
                                + getSession().getRemoteName() + " (" + getSession().getSMBServer().getSessions().numberOfSessions() + "/" + instanceCount + ")");

                    // Allocate a new virtual circuit for this client
                    VirtualCircuit virtCircuit = getSession().createVirtualCircuit(0, cInfo);
                    vcId = getSession().addVirtualCircuit(virtCircuit);
                    virtCircuit.setId(vcId);

                    if (vcId == -1) {

                        return buildErrorPacket(PacketTypeV2.SessionSetup, -1073741811, smbPkt, null);
                    }

                    // Link the packet to the new virtual circuit
                    pktParser.setVirtualCircuit((SMBVirtualCircuit) virtCircuit);

                    // Make this session persistent
                    getSession().setPersistentSession(true);

                    // DEBUG
                    if (m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                        getSession().debugPrintln("Created new virtual circuit vc=" + virtCircuit);
                }
                else if (vc == null) {

                    // Get the virtual circuit for the re-authentication
                    vcId = CircuitKeys.extractCircuitId( sessId);
                    VirtualCircuit virtCircuit = getSession().findVirtualCircuit( vcId);

                    if ( virtCircuit == null) {

                        // DEBUG
                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.NEGOTIATE))
                            getSession().debugPrintln( "Failed to find virtual circuit for re-authentication, sessId=0x" + Long.toHexString( sessId));

                        // Failed to find the virtual circuit, return a logon failure
                        return buildErrorPacket( PacketTypeV2.SessionSetup, -1073741715, smbPkt, null);
                    }

                    // Link the packet to the existing virtual circuit
                    pktParser.setVirtualCircuit((SMBVirtualCircuit) virtCircuit);

                    // Indicate this is a re-authentication
                    reAuth = true;

                    // DEBUG
                    if ( m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                        getSession().debugPrintln("Re-authentication of sessId=0x" + Long.toHexString( sessId));
                }
                else {

                    // Use the previous virtual circuit
                    vcId = vc.getId();
                    pktParser.setVirtualCircuit(vc);

                    // DEBUG
                    if ( m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
                        getSession().debugPrintln("Using previous vcId=" + vcId);
                }

                // DEBUG
                if ( m_sess.hasDebug( SMBSrvSession.Dbg.AUDIT) && cInfo.isNullSession() == false)
                    auditPrintln( AuditType.Logon, cInfo, "");
            }

            // Check if the caller has been denied access
            else if (sts == ISMBAuthenticator.AuthStatus.DISALLOW) {

                // Indicate access denied
                return buildErrorPacket(PacketTypeV2.SessionSetup, -1073741790, smbPkt, null);
            }
        }
        catch (SMBSrvException ex) {

            // The authenticator refused the logon, return its status such as a logon failure
            return buildErrorPacket(PacketTypeV2.SessionSetup, ex.getNTErrorCode(), smbPkt, null);
        }
        catch (Exception ex) {

            // DEBUG
            if (m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
                getSession().debugPrintln("Error processing security blob - " + ex);
                getSession().debugPrintln(ex);
            }

            return buildErrorPacket(PacketTypeV2.SessionSetup, -1073741790, smbPkt, null);
        }

        int status = 0;
        if (sts == ISMBAuthenticator.AuthStatus.MORE_PROCESSING) {

            // User has been partially authenticated, more processing required
            status = -1073741802;
            creditReq = 1;
        }

        // Validate the credit request
        int creditGrant = creditWindow.takeCredits(creditReq);

        // Calculate the buffer length required for the session setup response
        int byteCnt = 73 + secBlob.getResponseLength() + 4;

        // Ensure the response buffer is of a suitable length
        if (pktParser.getBuffer().length < byteCnt) {

            // Allocate a new packet to be used for the response, using the request packet as a template
            reply = m_sess.getPacketPool().allocatePacket(byteCnt, smbPkt, 0);
            reply.setParser( SMBSrvPacket.Version.V2);

            // Change the parser for the new receive packet
            SMBv2Parser replyParser = (SMBv2Parser) reply.getParser();
            replyParser.copyFrom(pktParser);

            // Set the parser to be used by the response packet
            pktParser = replyParser;
        }

        // Generate the session id to be used for the response packet
        long responseSessId = 0L;

        if ( status == 0)
            responseSessId = CircuitKeys.packKey(vcId, getSession().getSessionId());

        pktParser.buildHeader(1, status, PacketTypeV2.SessionSetup, creditGrant, 1, 0L, 0, responseSessId, null);

        // Set the priority for the new packet
        if (pri > 0)
            pktParser.setPriority(pri);

        // Build the session setup response
        pktParser.setPosition( 64);

        pktParser.packWord( 9);   // response structure length

        // SMB 3.1.1 sessions are always signed
        boolean signRequired = requireSignature || ( secMode & 2) != 0;
        if ( getDialect() == Dialect.SMB3_311) {

            // Session flags, encrypt data unless encryption is disabled
            if ( encryptionDisabled == false)
                pktParser.packWord( 4);
            else
                pktParser.packZeroWord();
            signRequired = true;
        }
        else {

            // Setup the session flags
            pktParser.packZeroWord(); // session flags
        }

        // Pack the security blob
        pktParser.packWord(pktParser.getPosition() + 4);
        pktParser.packWord(secBlob.getResponseLength());

        if (m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE))
            getSession().debugPrintln("Session setup secBlob=" + secBlob);

        if (secBlob.hasResponseBlob())
            pktParser.packBytes(secBlob.getResponseBlob());

        // Check if packet signing should be enabled, if the authenticator has set a session key
        if (sts == ISMBAuthenticator.AuthStatus.AUTHENTICATED && m_sess.hasSessionKeys()) {

            // Server to redirector flag, and signed flag if signing is required
            int pktFlg = 1;

            if ( signRequired)
                pktFlg += 8;
            pktParser.setFlags(pktParser.getFlags() | pktFlg);

            // Set the session key for the packet signature
            if (reAuth == false) {

                // Setup the session keys
                if ( setupSessionKeys( pktParser) == false) {

                    // Failed to setup the session keys
                    getSession().removeAllSessionKeys();

                    // Indicate access denied
                    return buildErrorPacket(PacketTypeV2.SessionSetup, -1073741790, smbPkt, null);
                }
            }

            // Remove the session keys
            getSession().removeAllSessionKeys();
        }
        else if ( sts == ISMBAuthenticator.AuthStatus.MORE_PROCESSING && getDialect() == Dialect.SMB3_311) {

            // For the session setup response we must update the preauth hash with the wrapped error packet if the response status is more processing
            pktParser.setPreAuthHashEnabled( true);
        }

        // DEBUG
        if (sts == ISMBAuthenticator.AuthStatus.AUTHENTICATED && m_sess.hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
            Enumeration enm = m_sess.getSMBServer().getSessions().enumerateSessions();

            Debug.println("---- SMB Session table ----");

            while (enm.hasMoreElements()) {
                SMBSrvSession curSess = (SMBSrvSession) enm.nextElement();

                Debug.println("  Id=" + curSess.getSessionId() + ", addr=" + curSess.getRemoteAddressString() + ", state=" + curSess.getState());
            }
        }

        // Return the response to be sent
        return reply;
    }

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
          smbPkt.packInt( AccessMode.NTFileAllAccess);  // FILE_ALL_ACCESS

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
              if ( params.hasCreateOption( FileOpenParams.CreateNonDirectory))
                  return buildErrorPacket(PacketTypeV2.Create, -1073741638, reqPkt, reqCtx);

              // Mark the open as a directory open
              if ( params.isDirectory() == false)
                  params.setCreateOption( FileOpenParams.CreateDirectory);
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
              FileInfo rootFolder = new FileInfo("\\", 0L, FileAttribute.Directory);

              // The dummy root folder reports the requested previous version time as its creation,
              // modify and access time.
              rootFolder.setCreationDateTime( params.getPreviousVersionDateTime());
              rootFolder.setModifyDateTime( params.getPreviousVersionDateTime());
              rootFolder.setAccessDateTime( params.getPreviousVersionDateTime());

              // Open the dummy folder
              netFile = new MemoryNetworkFile("\\", null, rootFolder);
              // 16 is the same directory attribute value the reply packs at the end for a
              // directory.
              netFile.setAttributes( FileAttribute.Directory);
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

                              params.setNTCreateFlags( FileOpenParams.NTCreateExtendedResponse);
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
              if ((createOptions & FileOpenParams.CreateDirectory) != 0) {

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
                if ((createOptions & FileOpenParams.CreateDirectory) != 0 && fileSts == FileStatus.FileExists)
                    return buildErrorPacket(PacketTypeV2.Create, -1073741771, reqPkt, reqCtx);

                // Requested a non-directory file but found a directory
                if ((createOptions & FileOpenParams.CreateNonDirectory) != 0 && fileSts == FileStatus.DirectoryExists)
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
          if ( netFile != null && (createOptions & FileOpenParams.CreateDeleteOnClose) != 0)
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
          creditWindow.defer( smbPkt.getMessageId());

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
          respPkt = reqCtx.getResponsePacket();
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
      outPkt.packInt( netFile.isDirectory() ? FileAttribute.Directory : FileAttribute.Normal);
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
        int treeId = -1;
        // treeId stays -1 when a request context is given. Otherwise it takes the tree id from the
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
            treeId = reqParser.getTreeId();

            try {
                tree = getTreeConnection( treeId, reqParser);
            }
            catch ( SMBSrvException ex) {
                return buildErrorPacket( PacketTypeV2.Close, ex.getNTErrorCode(), smbPkt, ctx);
            }
        }

        // Get the file id
        int fid = fileId.isAllBits() && ctx != null ? ctx.getFileId() : fileId.getLowId();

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

        // Only the interface and access exceptions and a failed file close produce an error response;
        // any other Throwable is printed, and the close then goes on to remove the file and build a
        // normal response.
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
            // Returning here skips the removeFile call below, so after an interface, access or I/O
            // error the handle stays in the tree's open file list.
            return buildErrorPacket( PacketTypeV2.Close, -1073741811, smbPkt, ctx);
        }
        catch ( AccessDeniedException ex) {
            return buildErrorPacket( PacketTypeV2.Close, -1073741790, smbPkt, ctx);
        }
        catch ( IOException ex) {

            // A failed file close is reported, an error reading the attributes after the close is not
            if ( netFile.isClosed() == false)
                return buildErrorPacket( PacketTypeV2.Close, -1073741762, smbPkt, ctx);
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
            ctx.setFileId(-1);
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
        parser.initHeader(PacketTypeV2.Close, 0L, treeId, 0L);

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
                finfo.setFileAttributes( FileAttribute.Normal);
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
        int treeId = -1;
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
            treeId = reqParser.getTreeId();

            try {
                tree = getTreeConnection( treeId, reqParser);
            }
            catch ( SMBSrvException ex) {
                return buildErrorPacket( PacketTypeV2.Flush, ex.getNTErrorCode(), smbPkt, ctx);
            }
        }

        // Get the file id
        int fid = fileId.isAllBits() && ctx != null ? ctx.getFileId() : fileId.getLowId();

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
            ctx.setFileId(-1);
        }

        // Build the flush SMBv2 response
        parser.initHeader(PacketTypeV2.Flush, 0L, treeId, 0L);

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
        int treeId = -1;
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
            treeId = reqParser.getTreeId();

            try {
                tree = getTreeConnection( treeId, reqParser);
            }
            catch ( SMBSrvException ex) {
                return buildErrorPacket( PacketTypeV2.Read, ex.getNTErrorCode(), smbPkt, ctx);
            }
        }

        // Get the file id
        int fid = fileId.isAllBits() && ctx != null ? ctx.getFileId() : fileId.getLowId();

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
            respPkt = ctx.getResponsePacket();
            parser = ctx.getParser();
        }
        else {

            // Reset the parser pointer to the start of the request body
            parser.resetToBodyStart();

            // Check if we need to allocate a larger buffer for the response
            if ( parser.bytesRemaining() - 17 < readSize) {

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
            parser.initHeader(PacketTypeV2.Read, 0L, treeId, 0L);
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
            return buildErrorPacket( PacketTypeV2.Read, -1073741762, smbPkt, ctx);
        }

        // Send the read response
        return respPkt;
    }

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
      tree = reqCtx.getTreeConnection();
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
      fid = fileId.getLowId();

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
      respSmb = reqCtx.getParser();

    // Build the write response
    respSmb.initHeader(PacketTypeV2.Write, 0L, tree.getId(), 0L);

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
    if (getDialect() > Dialect.SMB2_202)
      smbv2Pkt.unpackInt();
    else
      smbv2Pkt.skipInt();

    // Get the file identifier
    FileIdentifier fileId = smbv2Pkt.readFileId();

    // Parse the lock information
    List<LockParams> lockWrk = new ArrayList<LockParams>();

    int idx = 0;
    int unlockCnt = 0;
    int newLockCnt = 0;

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
      if ((lockTyp & LockParams.Unlock) != 0)
        unlockCnt++;
      else
        newLockCnt++;
    }

    // Find the tree connection
    TreeConnection tree = null;

    try {
      if (reqCtx != null)
        tree = reqCtx.getTreeConnection();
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
      fid = fileId.getLowId();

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
      m_sess.debugPrintln("File Lock [" + netFile.getFileId() + "] : lockCnt=" + lockCnt + "(locks=" + newLockCnt + ",unlocks=" + unlockCnt);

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
        boolean unlock = (lockWrkParams.getFlags() & LockParams.Unlock) != 0 ? true : false;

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
      respSmb = reqCtx.getParser();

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
      tree = reqCtx.getTreeConnection();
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
      fid = fileId.getLowId();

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
      respSmb = reqCtx.getParser();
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

    // A handler error becomes an error response rather than an exception.
    try {
      // Pass the I/O control request to the request context handler
      RequestContext.processIOControl(getSession(), ipcReq, respSmb);
    } catch (SMBSrvException ex) {

      // Debug
      if (m_sess.hasDebug(SMBSrvSession.Dbg.INFO))
        m_sess.debugPrintln("I/O control error: " + ex);

      // Return an error response
      return buildErrorPacket(PacketTypeV2.IOCtl, ex.getNTErrorCode(), pkt, reqCtx);
    }

    // Return the response to be sent
    return respPkt;
  }

  /**
   * Process an SMBv2 cancel request
   *
   * @param pkt SMBSrvPacket
   * @param smbv2Pkt SMBv2Parser
   * @param reqCtx RequestContext
   * @return SMBSrvPacket
   * @exception SMBSrvException SMB error
   * @exception IOException Socket error
   */
  private SMBSrvPacket processCancel(SMBSrvPacket pkt, SMBv2Parser smbv2Pkt, RequestContext reqCtx)
      throws SMBSrvException, IOException {

    // Check if the request is valid
    if (smbv2Pkt.getReceivedLength() < 48 + 20 || smbv2Pkt.unpackWord() != 4)
      return buildErrorPacket(PacketTypeV2.Cancel, -1073741811, pkt, reqCtx);

    smbv2Pkt.getProcessId();
    long msgId;

    if (smbv2Pkt.hasFlag(2)) {

      // Cancel asynchronous request
      msgId = smbv2Pkt.getAsyncId();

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

      // Check if a cipher is negotiated, the response will need room for the transform header
      int pktLen = 64 + 13;
      // Header plus body gives 64 + 13 = 77 bytes. With a cipher, 52 more are added and the
      // SMBv2 data is placed at offset 56.
      if (isCipherNegotiated())
        pktLen += 52;

      // Create a response packet
      SMBSrvPacket rspPkt = new SMBSrvPacket(pktLen);
      SMBv2Parser respSmb = (SMBv2Parser) rspPkt.setParser(SMBSrvPacket.Version.V2);

      // Set the response data offset
      if (isCipherNegotiated())
        respSmb.setOffset(56);

      // Build the change notify error response, with the session id of the request
      respSmb.initErrorHeader(PacketTypeV2.ChangeNotify, msgId, msgId, CircuitKeys.packKey(req.getVirtualCircuitId(), getSession().getSessionId()));
      respSmb.setPosition(64);

      respSmb.packWord(9);
      respSmb.packZeroWord();
      respSmb.packZeroInt();
      respSmb.packByte(33);

      // Set the credit charge for the response
      respSmb.setCreditCharge(0);

      // Set the status code in the SMBv2 header
      respSmb.setStatus(-1073741536);

      // Sign the response when the notify request was signed
      if (req.isSigned() && isCipherNegotiated() == false)
        FsctlPipeWait.generateSignature(getSession(), rspPkt.getBuffer(), SMBSrvPacket.HeaderLength, rspPkt.getLength(), respSmb, smbv2Pkt.getVirtualCircuit());

      // Encrypt the response if required
      if (isCipherNegotiated()) {

        try {
          // If encryption fails, an error goes back for the cancel packet itself and the notify
          // response is dropped.
          if (!respSmb.encryptPacket(getSession(), cipherType, smbv2Pkt.getVirtualCircuit())) {

            // Send an error response
            getSession().sendNTErrorResponseSMB(pkt, -1073741811);
            return null;
          }
        } catch (NonceExhaustedException ex) {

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
      respSmb = reqCtx.getParser();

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
      tree = requestContext.getTreeConnection();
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
      searchFileId = requestContext.getFileId();
    }
    else
      searchFileId = searchId.getLowId();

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
    SMBSrvPacket respPkt = outPkt;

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
          searchCtx = disk.startSearch(m_sess, tree, searchPath, FileAttribute.Directory);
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
        respPkt = requestContext.getResponsePacket();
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
      DataBuffer buf = new DataBuffer(respParser.getBuffer(), respParser.getAbsolutePosition() + 4, respParser.bytesRemaining() - 4);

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
        FileInfo fInfo = new FileInfo(".", 0L, FileAttribute.Directory);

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
              infoLen = FindInfoPacker.calcInfoSize(fInfo, FindInfoPacker.InfoDirectory, false, true);
              break;
            case FullDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, FindInfoPacker.InfoFullDirectory, false, true);
              break;
            case Names:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, FindInfoPacker.InfoNames, false, true);
              break;
            case BothDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, FindInfoPacker.InfoBothDirectory, false, true);
              break;
            case IdFullDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, FindInfoPacker.InfoIdFullDirectory, false, true);
              break;
            case IdBothDirectory:
              infoLen = FindInfoPacker.calcInfoSize(fInfo, FindInfoPacker.InfoIdBothDirectory, false, true);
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

              // Close the active search
              searchCtx.closeSearch();

              // DEBUG
              if (m_sess.hasDebug(SMBSrvSession.Dbg.SEARCH))
                m_sess.debugPrintln("Query dir, response buffer too short");

              // Return an info length mismatch status, nothing will fit
              dir.deallocateSearchSlot(sid);
              return buildErrorPacket(PacketTypeV2.QueryDirectory, -1073741820, outPkt, requestContext);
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
    int vcId = parser.getVirtualCircuit().getId();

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
      tree = requestContext.getTreeConnection();

      // Check if the file id is the 'all bits' id
      if ( requestContext.hasFileId() == false &&  fileId.isAllBits())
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
      searchFileId = requestContext.getFileId();
    }
    else
      searchFileId = fileId.getLowId();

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
      chkReq.setSigned( parser.hasFlag( 8));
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
      NotifyRequest notifyReq = new NotifyRequest(filter, watchTree, m_sess, dir, reqId, treeId, procId, vcId, maxPktSiz);
      notifyReq.setSigned( parser.hasFlag( 8));

      m_sess.addNotifyRequest( notifyReq, diskCtx);

      // DEBUG
      if ( m_sess.hasDebug( SMBSrvSession.Dbg.NOTIFY)) {
        m_sess.debugPrintln("   Added new request=" + notifyReq.toString());
        m_sess.debugPrintln("   Global notify mask=" + diskCtx.getChangeHandler().getGlobalNotifyMask() + ", reqQueue=" + diskCtx.getChangeHandler().getRequestQueueSize());
      }
    }

    // Determine the required packet length
    int pktLen = 77;

    if ( isCipherNegotiated() && encryptionDisabled == false)
      pktLen += 76;
    else if ( getDialect() == Dialect.SMB3_311)
      pktLen += 8;

    // Allocate a response packet
    SMBSrvPacket respPkt = new SMBSrvPacket( pktLen, SMBSrvPacket.Version.V2);
    SMBv2Parser respParser = (SMBv2Parser) respPkt.getParser();

    // Adjust the outgoing packet offset if the response is to be encrypted
    if ( isCipherNegotiated() && encryptionDisabled == false) {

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
    if ( getDialect() < Dialect.SMB3_311)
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

    if ( isCipherNegotiated() && encryptionDisabled == false) {

      try {

        // Encrypt the response
        if ( respParser.encryptPacket(getSession(), cipherType, parser.getVirtualCircuit()) == false) {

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
            fileId = reqCtx.getFileId();
        else
            fileId = fid.getLowId();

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
        SMBSrvPacket respPkt = smbPkt;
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
                respPkt = allocateResponsePacket(maxOut, smbPkt);
                // From here on the response lives in the new packet, so the new packet, not
                // smbPkt, is returned.
                respParser = (SMBv2Parser) respPkt.getParser();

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
                respParser.packWord(respParser.getCurrentPosition() + 6);

                // The information is packed after the output buffer length
                int bufPos = respParser.getAbsolutePosition() + 4;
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
        return respPkt;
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
            fileId = reqCtx.getFileId();
        else
            fileId = fid.getLowId();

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
                                DataBuffer buf = new DataBuffer(setReq.getBuffer(), setReq.getInOffset(), setReq.getInLength());
                                FileInfo finfo = null;
                                NetworkFile reqFile = setReq.getNetworkFile();
                                int reqFid = setReq.getFileId().getLowId();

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
                                        if (!AccessMode.hasNTAccessMode(reqFile.getAccessMask(), AccessMode.NTDelete))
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
                                                        FileName.buildPath(null, reqFile.getFullName(), "*", '\\').replace('/', '\\'), FileAttribute.Directory);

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
                                            delInfo.setFileInformationFlags(FileInfo.SetDeleteOnClose);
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
                                            finfo = new FileInfo(reqFile.getFullName(), 0L, FileInfo.AttributesNotSet);
                                            long now = System.currentTimeMillis();

                                            // Creation time
                                            long createTime = buf.getLong();
                                            boolean setTime = false;
                                            // A zero creation time leaves it unchanged, and so
                                            // does -1, which only stops later automatic updates.
                                            if (createTime != 0L && createTime != -1L) {
                                                if (createTime != -1L) {
                                                    finfo.setCreationDateTime(NTTime.toJavaDate(createTime));
                                                    setFlags += FileInfo.SetCreationDate;
                                                }
                                                setTime = true;
                                            }

                                            // Last access time
                                            long accessTime = buf.getLong();
                                            // A zero access time leaves it unchanged, and so
                                            // does -1, which only stops later automatic updates.
                                            if (accessTime != 0L && accessTime != -1L) {
                                                if (accessTime != -1L) {
                                                    finfo.setAccessDateTime(NTTime.toJavaDate(accessTime));
                                                    setFlags += FileInfo.SetAccessDate;
                                                } else {
                                                    finfo.setAccessDateTime(now);
                                                    setFlags += FileInfo.SetAccessDate;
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
                                                    setFlags += FileInfo.SetModifyDate;
                                                } else {
                                                    finfo.setModifyDateTime(now);
                                                    setFlags += FileInfo.SetModifyDate;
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
                                                    setFlags += FileInfo.SetChangeDate;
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
                                                setFlags += FileInfo.SetAttributes;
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
                                        if (finfo.hasSetFlag(FileInfo.SetAttributes))
                                            changeHandler.notifyAttributesChanged(reqFile.getFullName(), reqFile.isDirectory());
                                        if (finfo.hasSetFlag(FileInfo.SetModifyDate))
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
                            smb2Parser.resetToBodyStart();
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

    /**
     * Output an audit record to the audit log
     *
     * @param auditTyp  AuditType
     * @param client    ClientInfo
     * @param detail    String
     */
    public void auditPrintln(AuditType auditTyp, ClientInfo client, String detail) {

        // Output an audit entry, if audit is enabled
        if ( Audit.getAuditInterface() != null && Audit.isGroupEnabled(auditTyp)) {

            // Do we need a date formatter, the sessions share it under the class lock
            String stamp;
            synchronized ( Smb2ProtocolHandler.class) {
                if ( dateFormat == null)
                    dateFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss.SS ");
                stamp = dateFormat.format(new Date(System.currentTimeMillis()));
            }

            // Create the output buffer
            StringBuilder str = new StringBuilder( 64);
            // Each record is written as AUDIT, timestamp, audit type, user name, client address
            // and detail, separated by spaces. The date pattern ends with a space, so none is
            // appended after the timestamp. A null client is written as the text null null.
            str.append("AUDIT ");
            str.append(stamp);

            str.append(auditTyp.name());
            str.append( " ");

            // Append client details
            if ( client != null) {
                str.append( client.getUserName());
                str.append( " ");
                str.append( client.getClientAddress());
            }
            else
                str.append( " null null");

            str.append(" ");
            str.append(detail);

            // Output the audit record

            Audit.println(str.toString());
        }
    }

    /**
     * Handle a protocol compound request
     *
     * @param packet SMBSrvPacket
     * @param requestParser SMBv2Parser
     * @param circuit SMBVirtualCircuit
     * @return boolean
     * @exception IOException Network error
     * @exception SMBSrvException Protocol error
     */
    private boolean handleCompound(SMBSrvPacket packet, SMBv2Parser requestParser, SMBVirtualCircuit circuit)
            throws IOException, SMBSrvException {

        // Check the compound request length, make a guess at the likely response length

        int treeId = requestParser.getTreeId();
        // This method returns false only when no response buffer can be had. Every other outcome
        // returns true, including error responses sent to the client and a session marked for
        // hangup.
        TreeConnection tree = null;

        // A tree id that does not resolve ends the whole compound request with one error response.
        // No part is processed.
        try {
            tree = getTreeConnection(treeId, requestParser);
        }
        catch (SMBSrvException ex) {
            getSession().sendNTErrorResponseSMB( packet, ex.getNTErrorCode());
            return true;
        }

        long cmpLen = 0L;
        PacketTypeV2 pktType;

        // Every part is walked once to estimate the response size, and each part also adds 64
        // bytes for its response header. Example: Create then Close gives 89+64+60+64 = 277 bytes.
        // The parser is rewound to the first part afterwards.
        do {

            // Get the packet type
            pktType = requestParser.getCommand();

            // Check for commands that will have a large response length
            switch ( pktType) {

                // Query directory, add the requested output buffer length
                case QueryDirectory:
                    requestParser.resetBodyPosition();
                    // The body starts with its structure size, and only a body of size 33 is
                    // parsed. Any other size adds just the header length. Skipping 26 bytes past
                    // the size field reaches the requested output buffer length.
                    if ( requestParser.unpackWord() == 33) {
                        requestParser.skipBytes( 26);
                        // The 32-bit length is read as unsigned, so 0xFFFFFFFF adds 4294967295
                        // rather than -1. Such a value is then caught by the size limit checked
                        // before allocation.
                        cmpLen += requestParser.unpackInt() & 0xFFFFFFFFL;
                    }
                    break;

                // Read request, will be returning data
                case Read:
                    requestParser.resetBodyPosition();
                    // Only a body of structure size 49 is parsed. Skipping one word past the size
                    // field reaches the requested read length.
                    if ( requestParser.unpackWord() == 49) {
                        requestParser.skipWord();
                        cmpLen += requestParser.unpackInt() & 0xFFFFFFFFL;
                    }
                    break;

                // IOCTL request, add the requested output length
                case IOCtl:
                    requestParser.resetBodyPosition();
                    // Only a body of structure size 57 is parsed. 42 bytes past the size field is
                    // the maximum output response length, and a fixed 112 bytes is added on top of
                    // it.
                    if ( requestParser.unpackWord() == 57) {
                        requestParser.skipBytes( 42);
                        cmpLen += (requestParser.unpackInt() & 0xFFFFFFFFL) + 112;
                    }
                    break;

                // Create file
                case Create:
                    // Commands with small responses add a fixed estimate, and any command not
                    // listed adds 256.
                    cmpLen += 89;
                    break;

                // Close file
                case Close:
                    cmpLen += 60;
                    break;

                // Write request
                case Write:
                    cmpLen += 17;
                    break;

                // Default estimated length for the response
                default:
                    cmpLen += 256;
                    break;
            }

            // Add the SMB2 response header length
            cmpLen += 64;
        }
            while ( requestParser.advanceToNextCommand());

        // Make sure we have some form of response length
        if ( cmpLen == 0)
            cmpLen = requestParser.getBuffer().length << 1;

        // Reset back to the first command
        while ( requestParser.restorePreviousCommand());

        // DEBUG
        if ( getSession().hasDebug( SMBSrvSession.Dbg.COMPOUND)) {
            getSession().debugPrintln("Compound required response size=" + cmpLen);
        }

        // Allocate the compound response packet
        SMBSrvPacket cmpPkt = null;

        // The packet is allocated with an int size plus 4 extra bytes, so an estimate above
        // Integer.MAX_VALUE - 4 returns false and nothing is sent. An empty packet pool below also
        // returns false. Example: a Read asking for 0x80000000 bytes gives 2147483648 + 64, which
        // is over the limit.
        if ( cmpLen > Integer.MAX_VALUE - 4)
            return false;

        try {
            cmpPkt = m_sess.getPacketPool().allocatePacket( (int) cmpLen, packet, 4);
        }
        catch ( NoPooledMemoryException ex) {
            return false;
        }

        cmpPkt.setParser( SMBSrvPacket.Version.V2);
        final SMBv2Parser responseParser = (SMBv2Parser) cmpPkt.getParser();
        // The response starts as a copy of the request parser state, so header fields not
        // overwritten for each part are echoed from the request.
        responseParser.copyFrom( requestParser);

        // Need to set the transform offset if the response packet will be encyrpted
        if ( packet.isSMB3()) {
            responseParser.setOffset( requestParser.getOffset());
            responseParser.setTransformOffset( requestParser.getTransformOffset());
        }

        // Allocate the compound request context
        final RequestContext compRequest = new RequestContext( tree, cmpPkt);
        long sessId = 0L;

        // When a circuit is known, each response part carries a session id that packs the circuit
        // id with the session id. Otherwise the copied session id is left as it is.
        if ( circuit != null)
            sessId = CircuitKeys.packKey( circuit.getId(), getSession().getSessionId());

        // DEBUG
        if ( getSession().hasDebug( SMBSrvSession.Dbg.COMPOUND)) {
            getSession().debugPrintln("---- Process compound request");
        }

        boolean hasNext = requestParser.hasNextCommand();
        boolean compError = false;

        // The first part, and the status of a failed create for the related parts after it
        boolean firstPart = true;
        int createStatus = 0;

        while ( hasNext && compError == false) {

            // Set the current command in the compound request
            requestParser.resetBodyPosition();
            pktType = requestParser.getCommand();
            // This tracks the current part, so once the loop ends it holds the last part handled.
            lastPacketType = pktType;

            final long msgId = requestParser.getMessageId();
            final int pid = requestParser.getProcessId();
            final int creditCharge = requestParser.getCreditCharge();

            // Set the current process id
            getSession().setProcessId( pid);

            // Track the credits requested by this part of the compound request
            compRequest.addCredits( requestParser.getCreditRequest());

            // DEBUG
            if ( getSession().hasDebug( SMBSrvSession.Dbg.COMPOUND)) {
                final StringBuilder logStr = new StringBuilder();
                logStr.append(" Compound request=");
                logStr.append(pktType.name());
                logStr.append(", msgId=");
                logStr.append(msgId);
                logStr.append(", compResponse=");
                logStr.append(compRequest);
                getSession().debugPrintln(logStr.toString());
            }

            // Verify the signature on the compound request
            int signPos = 0;
            boolean signReq = false;

            // Flag 8 marks a signed part. Each part of the compound is verified on its own, over
            // its own byte range.
            if ( requestParser.hasFlag( 8)) {

                // Need to verify the signature on the compound request or response
                signReq = true;

                // The next command offset is this part's length. Zero marks the last part, whose
                // length runs to the end of the received data.
                int pktLen = requestParser.getNextCommand();
                if ( pktLen == 0)
                    pktLen = requestParser.getReceivedLength() - requestParser.getOffset();

                // Validate the request signature
                signPos = requestParser.getOffset();
                if ( FsctlPipeWait.verifySignature(m_sess, packet.getBuffer(), signPos, pktLen, requestParser, circuit) == false) {
                    getSession().sendNTErrorResponseSMB( packet, 0xC000000D);
                    return true;
                }
            }
            else if ( requireSignature && packet.isSMB3() == false && getSession().getState() == SessionState.SMB_SESSION) {
                // Once the session is set up and signatures are required, one unsigned part
                // rejects the whole compound with an error. Nothing further is processed. A
                // decrypted compound is authenticated by its encryption.
                getSession().sendNTErrorResponseSMB( packet, 0xC000000D);
                return true;
            }

            // Validate the message id for the compound request
            switch ( creditWindow.checkMessageId( msgId, creditCharge)) {

                // Message id is out of the expected range
                case OutOfRange:

                    if ( m_sess.hasDebug( SMBSrvSession.Dbg.STATE)) {

                        final StringBuilder rangeStr = new StringBuilder();

                        rangeStr.append("Received message out of range id, msgId=");
                        rangeStr.append( msgId);

                        rangeStr.append( ", range=");
                        rangeStr.append( creditWindow.getBaseId());
                        rangeStr.append( "/");
                        rangeStr.append( creditWindow.getHighestMessageId());

                        m_sess.debugPrintln( rangeStr.toString());
                        m_sess.debugPrintln( "  Credit window=" + creditWindow);
                    }

                    // Do not process the request
                    compError = true;
                    break;

                // Message id has already been processed
                case DuplicateMsgId:

                    if ( m_sess.hasDebug( SMBSrvSession.Dbg.STATE))
                        m_sess.debugPrintln( "Message id already received, msgId=" + msgId);

                    // Do not process the request
                    compError = true;
                    break;

                default:
                    break;
            }

            // A rejected message id stops this part and, through compError, every later part.
            // Parts already written stay in the response that is encrypted and sent below.
            if ( compError == false) {

                // Process the current request from the compound chain
                SMBSrvPacket cmpResponse = null;

                // An unrelated part has no file from an earlier part. A first part marked related
                // is invalid, and a related part after a failed create fails with its status.
                if ( requestParser.hasFlag( 4) == false)
                    compRequest.setFileId( -1);
                int relatedStatus = requestParser.hasFlag( 4) ? ( firstPart ? 0xC000000D : createStatus) : 0;
                firstPart = false;

                if ( relatedStatus != 0)
                    cmpResponse = buildErrorPacket( pktType, relatedStatus, packet, compRequest);
                else
                switch ( pktType) {

                    // Create (open) file/directory
                    case Create:
                        cmpResponse = processCreate(packet, requestParser, compRequest);
                        break;

                    // Close file/directory
                    case Close:
                        cmpResponse = processClose(packet, requestParser, compRequest);
                        break;

                    // Flush file
                    case Flush:
                        cmpResponse = processFlush(packet, requestParser, compRequest);
                        break;

                    // Read from file
                    case Read:
                        cmpResponse = processRead(packet, requestParser, compRequest);
                        break;

                    // Write to file
                    case Write:
                        cmpResponse = processWrite(packet, requestParser, compRequest);
                        break;

                    // Lock portion(s) of a file
                    case Lock:
                        cmpResponse = processLock( packet, requestParser, compRequest);
                        break;

                    // IOCTL request
                    case IOCtl:
                        cmpResponse = processIOCtl(packet, requestParser, compRequest);
                        break;

                    // Cancel request
                    case Cancel:
                        cmpResponse = processCancel(packet, requestParser, compRequest);
                        break;

                    // SMBecho request
                    case Echo:
                        cmpResponse = processEcho(packet, requestParser, compRequest);
                        break;

                    // Query/open directory
                    case QueryDirectory:
                        cmpResponse = processQueryDirectory(packet, requestParser, compRequest);
                        break;

                    // Change notify
                    case ChangeNotify:
                        cmpResponse = processChangeNotify(packet, requestParser, compRequest);
                        break;

                    // Query file information
                    case QueryInfo:
                        cmpResponse = queryInfo(packet, requestParser, compRequest);
                        break;

                    // Set file information
                    case SetInfo:
                        cmpResponse = setInfo(packet, requestParser, compRequest);
                        break;

                    // Oplock break
                    case OplockBreak:
                        cmpResponse = processOplockBreak(packet, requestParser, compRequest);
                        break;

                    // Commands not listed produce no response part.
                    default:
                        break;
                }

                if ( pktType == PacketTypeV2.Create)
                    createStatus = cmpResponse != null ? responseParser.getStatus() : 0;

                // Store the compound response
                if ( cmpResponse != null) {

                    // Copy the response parser state to the response packet
                    responseParser.setMessageId( msgId);
                    responseParser.setProcessId( pid);

                    // Set the session id, relative to the receiving virtual circuit
                    if ( sessId != 0L)
                        responseParser.setSessionId( sessId);

                    responseParser.writeProtocolId();
                    // Intermediate parts grant no credits. compRequest adds up the credits asked
                    // for by every part, and the total is granted once, in the header of the last
                    // part.
                    responseParser.setCreditRequest( 0);
                    responseParser.setCreditCharge( creditCharge);

                    // DEBUG
                    if ( getSession().hasDebug( SMBSrvSession.Dbg.COMPOUND) && responseParser.getStatus() != 0) {
                        final StringBuilder logStr = new StringBuilder();
                        logStr.append(" Compound request err=");
                        logStr.append(SMBErrorText.ErrorString(SMBErrorText.NTErr, responseParser.getStatus()));
                        getSession().debugPrintln(logStr.toString());
                    }
                }
                else {

                    // Reset the response packet
                    responseParser.restorePreviousCommand();
                    // A part without a response is dropped by stepping the response parser back to
                    // the previous part.
                    responseParser.clearNextCommand();
                }

                // Check if there are more requests in the compound request
                hasNext = requestParser.advanceToNextCommand();
                // This is the offset of the part just written. Once beginCompoundPart moves on to
                // the next part, the distance from here is that part's length, which is used to
                // sign it.
                final int pktOff = responseParser.getOffset();

                if ( hasNext) {

                    // Terminate the compound response and start another
                    responseParser.beginCompoundPart();

                    // The signature belongs in the previous part's header. The offset is moved
                    // back to that part for signing, then restored so writing continues in the new
                    // part.
                    if ( signReq == true) {

                        // Update the signature of the previous compound request part
                        final int curPos = responseParser.getOffset();
                        final int pktLen = curPos - pktOff;
                        responseParser.setOffset( pktOff);

                        FsctlPipeWait.generateSignature(getSession(), cmpPkt.getBuffer(), pktOff, pktLen, responseParser, circuit);
                        responseParser.setOffset( curPos);
                    }
                }
                else {

                    // Last packet in the compound chain
                    responseParser.clearNextCommand();
                    responseParser.setFlags( 5);

                    // Update the credit request response
                    responseParser.setCreditRequest( creditWindow.takeCredits( compRequest.getCredits()));

                    // Pad to an 8 byte boundary
                    responseParser.padToEightBytes();

                    // Generate the signature for the last packet
                    if ( signReq == true) {

                        final int curPos = responseParser.getPosition();
                        FsctlPipeWait.generateSignature(getSession(), cmpPkt.getBuffer(), pktOff, curPos, responseParser, circuit);
                    }
                }
            }
        }

        // Encrypt the SMB3 response packet
        if ( cmpPkt.isSMB3()) {

            // Encrypt the response packet
            try {
                // The response length is read before the offset is moved to 56. It is then set as
                // the position, so encryption covers the whole compound response.
                final int respLen = responseParser.getLength();
                responseParser.setOffset( 56);
                responseParser.setPosition( respLen);
                if ( responseParser.encryptPacket( getSession(), cipherType, circuit) == false) {
                    // An encryption failure sends a plain error response in place of the compound
                    // response.
                    getSession().sendNTErrorResponseSMB( packet, 0xC000000D);
                    return true;
                }
            }
            catch ( NonceExhaustedException ex) {

                // Debug
                if ( m_sess.hasDebug( SMBSrvSession.Dbg.ENCRYPTION))
                    m_sess.debugPrintln("Encryption nonce wrapped, closing session");

                // Hangup the session
                m_sess.setState( SessionState.SESS_HANGUP);
                // After nonce exhaustion nothing is sent. The session is marked for hangup and the
                // request is still reported as handled.
                return true;
            }
        }

        // Send the compound response packet
        getSession().sendResponseSMB( cmpPkt);

        // DEBUG
        if ( getSession().hasDebug(SMBSrvSession.Dbg.COMPOUND))
            getSession().debugPrintln("---- End process compound request");

        // Request processed
        return true;
    }

    /**
     * Run the SMB protocol handler to process SMB requests
     *
     * @param smbPkt SMBSrvPacket
     * @return boolean
     * @exception IOException Network error
     * @exception SMBSrvException SMB protocol error
     * @exception TooManyConnectionsException Server connection limit exceeded
     */
    public boolean runProtocol(SMBSrvPacket smbPkt)
     throws IOException, SMBSrvException, TooManyConnectionsException {

        // Check if there is an SMB2 packet waiting
        SMBv2Parser reqParser = null;            // request parser

        // Get the SMB2 header flags
        boolean smb3 = smbPkt.isSMB3();
        // A packet is decrypted here only for dialect 13 with an SMB3 transform packet. The
        // circuit that holds the keys comes from the circuit id packed into the transform session
        // id.
        if ( getDialect() == Dialect.SMB3_311 && smb3) {

            // Initialize the request parser with the packet data
            reqParser = (SMBv2Parser) smbPkt.getParser();

            // Get the circuit from the session
            int circId = CircuitKeys.extractCircuitId(reqParser.getTransformSessionId());
            SMBVirtualCircuit circuit = (SMBVirtualCircuit) getSession().findVirtualCircuit(circId);

            // Decrypt the SMB3 request packet
            if ( reqParser.decryptPacket( getSession(), cipherType, circuit) == false) {

                // Failed to decrypt the packet, send an error response
                getSession().sendNTErrorResponseSMB( smbPkt, 0xC000000D);
                // A packet that fails to decrypt gets an error response and is not processed
                // further.
                return true;
            }
        }
        else if ( smbPkt.isSMB2() == false) {
            // Anything that is neither an SMB3 packet under that dialect nor an SMB2 packet fails
            // with an IOException.
            throw new IOException("Invalid SMB header");
        }

        // Initialize the request parser with the packet data
        if (reqParser == null) {
            reqParser = (SMBv2Parser) smbPkt.getParser();
        }
        if ( reqParser == null) {
            throw new IOException("SMB packet does not have a parser");
        }

        // DEBUG
        if ( getSession().hasDebug( SMBSrvSession.Dbg.PKTTYPE)) {
            final StringBuilder logStr = new StringBuilder();

            logStr.append("Received request - ");
            logStr.append(reqParser.getCommand().name());
            logStr.append(", msgId=");
            logStr.append(reqParser.getMessageId());

            getSession().debugPrintln(logStr.toString());
        }

        // Validate the header structure size
        if ( reqParser.getStructureSize() != 64) {
            // The SMB2 header must declare a structure size of 64, and any other value gets an
            // error response.
            getSession().sendNTErrorResponseSMB( smbPkt, 0xC000000D);
            return true;
        }

        // Check if the request has a session id
        final long reqSessId = reqParser.getSessionId();
        SMBVirtualCircuit vc = null;

        // A zero session id names no session, as for negotiate and a first session setup, and the
        // request then runs without a virtual circuit.
        if ( reqSessId != 0L) {

            // Extract the circuit id from the session id
            int circId = CircuitKeys.extractCircuitId(reqSessId);

            // Validate that we know about the session
            vc = (SMBVirtualCircuit) getSession().findVirtualCircuit(circId);

            if ( vc == null) {

                // Debug
                if ( getSession().hasDebug(SMBSrvSession.Dbg.STATE))
                    getSession().debugPrintln("Failed to set virtual circuit, request=" + reqParser.getCommand().name());

                // A session id that names an unknown circuit gets no response, and the IOException
                // goes to the caller.
                throw new IOException("No virtual circuit for request");
            }

            // Set the current virtual circuit, subsequent process path requests will use this circuit
            reqParser.setVirtualCircuit(vc);
        }

        // Process the request
        boolean keepAlive = false;
        SMBSrvPacket cmpPkt = null;
        // This is set when the request arrives signed, so that the response is signed too.
        // Signature checks skip the first 4 bytes of the buffer, which come before the SMB2
        // header.
        boolean reqSigned = false;

        // A non-zero next command offset makes this a compound request. All its parts, including
        // signature and credit checks, go through handleCompound.
        if ( reqParser.hasNextCommand()) {

            // Process SMB2 compound request
            keepAlive = handleCompound( smbPkt, reqParser, vc);
        }
        else {

            // Get the current request packet type
            final PacketTypeV2 pktType = reqParser.getCommand();

            // Verify the signature on the request
            if ( reqParser.hasFlag( 8)) {

                // Need to verify the signature
                reqSigned = true;

                // Validate the request signature
                if ( FsctlPipeWait.verifySignature(m_sess, smbPkt.getBuffer(), SMBSrvPacket.HeaderLength, smbPkt.getReceivedLength() - SMBSrvPacket.HeaderLength, reqParser, vc) == false) {
                    getSession().sendNTErrorResponseSMB( smbPkt, 0xC000000D);
                    return true;
                }
            }
            else if ( requireSignature && smb3 == false && getSession().getState() == SessionState.SMB_SESSION) {
                // As in the compound path, unsigned requests are refused only once the session has
                // reached SMB_SESSION state, so earlier setup requests pass. A decrypted request
                // is authenticated by its encryption.
                getSession().sendNTErrorResponseSMB( smbPkt, 0xC000000D);
                return true;
            }

            // Check for an async request
            if ( reqParser.hasFlag( 2)) {

                // DEBUG
                if ( getSession().hasDebug( SMBSrvSession.Dbg.PKTTYPE))
                    getSession().debugPrintln("Async request - " + reqParser.getCommand().name());

                // Only a cancel is processed for an async request
                reqParser.resetBodyPosition();

                // An async request (flag 2) gets no response here. Only a cancel does anything,
                // and every async request returns true.
                switch ( reqParser.getCommand()) {
                    case Cancel:
                        processCancel(smbPkt, reqParser, null);
                        break;
                    default:
                        break;
                }
                return true;
            }

            // Check that the sequence number is in the allowed range
            final long msgId = reqParser.getMessageId();
            final int pid = reqParser.getProcessId();
            final int reqCredits = reqParser.getCreditRequest();
            final int creditCharge = reqParser.getCreditCharge();

            boolean execReq = true;
            lastPacketType = pktType;

            // Cancel bypasses the credit window, so a cancel that carries the message id of the
            // request it targets is not rejected as a duplicate.
            if ( pktType != PacketTypeV2.Cancel) {

                // Validate the message id for the request
                switch ( creditWindow.checkMessageId( msgId, creditCharge)) {

                    // Message id is out of the expected range
                    case OutOfRange:

                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.STATE)) {

                            final StringBuilder rangeStr = new StringBuilder();

                            rangeStr.append("Received message out of range id, msgId=");
                            rangeStr.append(msgId);

                            rangeStr.append(", range=");
                            rangeStr.append(creditWindow.getBaseId());
                            rangeStr.append("/");
                            rangeStr.append(creditWindow.getHighestMessageId());

                            rangeStr.append(", pending ids=");
                            rangeStr.append(creditWindow.getPendingIds());

                            m_sess.debugPrintln(rangeStr.toString());
                            m_sess.debugPrintln("  Credit window=" + creditWindow);
                        }

                        // Do not process the request
                        execReq = false;
                        // A rejected message id makes runProtocol return false, and no response is
                        // sent.
                        break;

                    // Message id has already been processed
                    case DuplicateMsgId:

                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.STATE))
                            m_sess.debugPrintln( "Message id already received, msgId=" + msgId);

                        // Do not process the request
                        execReq = false;
                        break;

                    default:
                        break;
                }

                // Check if the request should be processed
                if ( execReq == false)
                    return false;
            }

            // Reset the parser position in the packet
            reqParser.resetBodyPosition();

            switch (pktType) {

                case Negotiate:
                    cmpPkt = handleNegotiate(smbPkt, reqParser);
                    break;

                case SessionSetup:
                    cmpPkt = handleSessionSetup(smbPkt, reqParser);
                    break;

                // Logoff needs at least 68 received bytes, which is the 4 leading bytes plus the
                // 64 byte header, and a body structure size of 4. Otherwise an error response is
                // built.
                case Logoff:

                    // Validate the logoff request, get the circuit from the request
                    if ( reqParser.getReceivedLength() < 68 || reqParser.unpackWord() != 4) {
                        // Build an error response
                        cmpPkt = buildErrorPacket( PacketTypeV2.Logoff, 0xC000000D, smbPkt, null);
                        break;
                    }

                    // Get the circuit and close the circuit
                    SMBVirtualCircuit saveCircuit = reqParser.getVirtualCircuit();
                    if ( saveCircuit == null) {
                        cmpPkt = buildErrorPacket( PacketTypeV2.Logoff, 0xC000000D, smbPkt, null);
                        break;
                    }

                    // Null sessions are not audited. The circuit is marked logged off, but it is
                    // removed only when it has no tree connections left.
                    if ( m_sess.hasDebug( SMBSrvSession.Dbg.AUDIT) && saveCircuit.getClientInformation().isNullSession() == false)
                        auditPrintln( AuditType.Logoff,  saveCircuit.getClientInformation(), "");

                    // Clear the circuit logged on status and release the circuit
                    saveCircuit.setLoggedOn( false);

                    // Check if the virtual circuit is still in use
                    if ( saveCircuit.getConnectionCount() == 0) {

                        // Mark the circuit as closed
                        m_sess.removeVirtualCircuit(saveCircuit.getId());

                        // Debug
                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.NEGOTIATE))
                            m_sess.debugPrintln("  Removed virtual circuit " + saveCircuit);
                    }

                    // Build the logoff response packet
                    reqParser.initHeaderWithStatus( PacketTypeV2.Logoff, 0, 0L, 0);

                    // The response body, written right after the 64 byte header, is a structure
                    // size of 4 followed by 2 zero reserved bytes.
                    reqParser.setPosition( 64);
                    reqParser.packWord( 4);
                    reqParser.packZeroes( 2);

                    // The request packet is reused for the response, so the response overwrites
                    // the request bytes.
                    cmpPkt = smbPkt;

                    // If there are no more virtual circuits then close the session
                    if ( m_sess.numberOfVirtualCircuits() == 0) {

                        // Debug
                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.NEGOTIATE))
                            Debug.println("  Closing session, no more virtual circuits");

                        // Mark the session as not persistent, so the session is closed at the end of the request
                        getSession().setPersistentSession( false);

                        // Close the session, and the associated virtual circuit
                        m_sess.hangupSession("Client logoff");
                    }
                    break;

                case TreeConnect:
                    cmpPkt = processTreeConnect(smbPkt, reqParser);
                    break;

                // Tree disconnect applies the same length and structure size checks as logoff. A
                // missing circuit or an unknown tree id each get an error response.
                case TreeDisconnect:

                    // Validate the tree disconnect request
                    if ( reqParser.getReceivedLength() < 68 || reqParser.unpackWord() != 4) {

                        // Build an error response
                        cmpPkt = buildErrorPacket( PacketTypeV2.TreeDisconnect, 0xC000000D, smbPkt, null);
                        break;
                    }

                    // Validate the request
                    saveCircuit = reqParser.getVirtualCircuit();

                    if ( saveCircuit == null) {

                        // Build an error response
                        cmpPkt = buildErrorPacket( PacketTypeV2.TreeDisconnect, 0xC000000D, smbPkt, null);
                        break;
                    }

                    // Get the tree connection based on the tree id
                    final int treeId = reqParser.getTreeId();
                    final TreeConnection tree = saveCircuit.findConnection(treeId);

                    if ( tree == null) {

                        // Build an error response
                        cmpPkt = buildErrorPacket( PacketTypeV2.TreeDisconnect, 0xC00000CC, smbPkt, null);
                        break;
                    }

                    // Debug
                    if ( m_sess.hasDebug( SMBSrvSession.Dbg.TREE)) {
                        final StringBuilder logStr = new StringBuilder();
                        logStr.append("Tree disconnect - ");
                        logStr.append(treeId);
                        logStr.append(", ");
                        logStr.append(tree.toString());

                        m_sess.debugPrintln(logStr.toString());
                    }

                    // Remove the tree connection
                    saveCircuit.removeConnection( treeId, m_sess);

                    // Build the tree disconnect response
                    reqParser.buildHeader( 1, 0, PacketTypeV2.TreeDisconnect, 33, 1, 0L, treeId, 0L, null);
                    // The response body is a structure size of 4 and a zero reserved word after
                    // the 64 byte header, written into the reused request packet.
                    reqParser.setPosition( 64);

                    reqParser.packWord( 4);
                    reqParser.packWord( 0);

                    // Set the return status
                    cmpPkt = smbPkt;
                    break;

                case Create:
                    // Single requests pass a null request context, and only the parts of a
                    // compound share one.
                    cmpPkt = processCreate(smbPkt, reqParser, null);
                    break;

                case Close:
                    cmpPkt = processClose(smbPkt, reqParser, null);
                    break;

                case Read:
                    cmpPkt = processRead(smbPkt, reqParser, null);
                    break;

                case Write:
                    cmpPkt = processWrite(smbPkt, reqParser, null);
                    break;

                case Lock:
                    cmpPkt = processLock( smbPkt, reqParser, null);
                    break;

                case QueryDirectory:
                    cmpPkt = processQueryDirectory(smbPkt, reqParser, null);
                    break;

                case ChangeNotify:
                    cmpPkt = processChangeNotify(smbPkt, reqParser, null);
                    break;

                case QueryInfo:
                    cmpPkt = queryInfo(smbPkt, reqParser, null);
                    break;

                case SetInfo:
                    cmpPkt = setInfo(smbPkt, reqParser, null);
                    break;

                case Echo:
                    cmpPkt = processEcho(smbPkt, reqParser, null);
                    break;

                case IOCtl:
                    cmpPkt = processIOCtl(smbPkt, reqParser, null);
                    break;

                case Cancel:
                    cmpPkt = processCancel(smbPkt, reqParser, null);
                    break;

                case OplockBreak:
                    cmpPkt = processOplockBreak(smbPkt, reqParser, null);
                    break;

                case Flush:
                    cmpPkt = processFlush(smbPkt, reqParser, null);
                    break;

                default:
                    break;
            }

            // Return the response to the client
            if ( cmpPkt != null) {

                // Update the response header with the message id, process id and session id
                SMBv2Parser respParser = (SMBv2Parser) cmpPkt.getParser();

                // The response echoes the request's message id and process id, and it carries the
                // request's session id when the request had one.
                respParser.setMessageId(msgId);
                respParser.setProcessId(pid);

                // Set the session id, relative to the receiving virtual circuit
                if ( reqSessId != 0L)
                    respParser.setSessionId( reqSessId);

                // The credit charge is echoed. Negotiate always grants the allocation for 1
                // credit, whatever was asked. Session setup keeps the credit value set by its own
                // handler, and every other command is granted against the count it requested.
                respParser.setCreditCharge( creditCharge);

                // Set the credit response size, this determines how many credits the client remove from
                // the pending request count.
                if ( pktType == PacketTypeV2.Negotiate)
                    respParser.setCreditRequest( creditWindow.takeCredits( 1));
                else if ( pktType != PacketTypeV2.SessionSetup)
                    respParser.setCreditRequest( creditWindow.takeCredits( reqCredits));

                // If pre-authentication integrity is enabled update the hash for the response
                if ( respParser.isPreAuthHashEnabled() && ( respParser.getCommand() == PacketTypeV2.SessionSetup || pktType == PacketTypeV2.Negotiate))
                    respParser.updatePreAuthHashForResponse( m_sess);

                // Determine if the response should be signed
                if ( reqSigned == true || respParser.hasFlag( 8)) {

                    // Generate the signature for the response
                    SMBSrvSession sess = getSession();
                    // Signing uses the circuit stored on the response parser, while encryption
                    // below uses the circuit found from the request session id.
                    SMBVirtualCircuit circuit = respParser.getVirtualCircuit();
                    FsctlPipeWait.generateSignature(sess, cmpPkt.getBuffer(), SMBSrvPacket.HeaderLength, cmpPkt.getLength(), respParser, circuit);
                }

                // If the response is an SMB3 packet then encrypt the response
                if ( smb3) {

                    // Encrypt the response packet
                    try {
                        // An encryption failure replaces the response with a plain error response.
                        if ( respParser.encryptPacket( getSession(), cipherType, vc) == false) {

                            // Failed to encrypt the packet, send an error response
                            getSession().sendNTErrorResponseSMB( smbPkt, 0xC000000D);
                            return true;
                        }
                    }
                    catch ( NonceExhaustedException ex) {

                        // Debug
                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.ENCRYPTION))
                            m_sess.debugPrintln("Encryption nonce wrapped, closing session");

                        // Hangup the session, the response cannot be sent unencrypted
                        m_sess.setState( SessionState.SESS_HANGUP);
                        return true;
                    }
                }

                // Send the request reponse
                getSession().sendResponseSMB( cmpPkt);
            }
        }

        // A single request always returns false here, and only the compound path returns the
        // result of handleCompound.
        return keepAlive;
    }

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
            findFid = fid.getLowId();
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
            getSession().debugPrintln("Return error for " + pktType.name() + ", error=" + SMBErrorText.ErrorString(SMBErrorText.NTErr, errCode));
        }

        // Get the parser to build the error packet
        SMBv2Parser parser;

        // With a request context, the error is written into the original request's packet, and the
        // header of the packet passed in is copied into it first.
        if ( reqCtx != null) {

            // Use the packet from the request context
            SMBSrvPacket reqPkt = smbPkt;
            smbPkt = reqCtx.getResponsePacket();
            parser = (SMBv2Parser) smbPkt.getParser();
            parser.copyHeader(reqPkt);
        }
        else
            parser = (SMBv2Parser) smbPkt.getParser();

        // Build the error response
        parser.buildErrorResponse(SMBErrorText.NTErr, errCode, this);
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

        // Check if a cipher has been negotiated
        if ( cipherType != EncryptionType.NONE) {

            // Adjust the buffer size for the encrypted transform header
            bufLen += 68;
        }

        // Allocate the notify change response packet
        SMBSrvPacket smbPkt = new SMBSrvPacket( bufLen, SMBSrvPacket.Version.V2);
        SMBv2Parser parser = (SMBv2Parser) smbPkt.getParser();

        // Check if a cipher has been negotiated, set the positions the correct offset for the
        // header fill
        if ( cipherType != EncryptionType.NONE && encryptionDisabled == false) {

            // Adjust the packet parser offset to leave a gap for the encryption header
            parser.setOffset(parser.getOffset() + 52);
            // When encryption will be applied, the header starts 52 bytes into the buffer so the
            // transform header can be written in front of it later.
            parser.setPosition(0);
        }

        // Initialize the packet
        long pktId = req.getId();
        // Both id arguments take the notify request's id, so the response carries the id of the
        // pending request, and the session id is that of the request.
        parser.initErrorHeader(PacketTypeV2.ChangeNotify, pktId, pktId, CircuitKeys.packKey(req.getVirtualCircuitId(), getSession().getSessionId()));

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
                // Make a relative path for the old name
                String oldNameRel = FileName.makeRelativePath(req.getWatchPath(), evt.getOldFileName());

                // If the old name cannot be made relative to the watch path, the full old name is
                // used as it stands.
                if ( oldNameRel == null)
                    oldNameRel = evt.getOldFileName();

                // Make a watched directory relative path
                String relPath = req.makeWatchRelativePath(oldNameRel);
                if ( relPath == null) {
                    m_sess.debugPrintln("** Path not relative to watched folder (rename from), oldName=" + relPath + ", watchPath" + req.getWatchPath());
                    relPath = oldNameRel;
                }

                // Pack the relative path
                parser.packInt(0);

                parser.packInt(NotifyAction.RenamedOldName.intValue());
                // Name lengths are in bytes, two per char: "a.txt" packs as 10.
                parser.packInt(relPath.length() << 1);
                parser.packString(relPath, true, false);

                int nextOffset = SMBv2Parser.alignToFour(parser.getPosition() - bufPos);
                // The first entry's next-entry offset, its aligned length, is written at the start
                // of the notification area once the entry is packed; the new name entry follows.
                parser.packIntAt(bufPos, nextOffset);
                parser.setPosition(nextOffset + bufPos);
            }

            // Create an array of notify changed structures
            String evtPath = evt.getFileName();
            // If the event has no long file name, its short file name is reported instead.
            if ( evtPath == null)
                evtPath = evt.getShortFileName();

            // Make a relative path for the watched directory
            String relPath = req.makeWatchRelativePath(evtPath);
            if ( relPath == null) {
                m_sess.debugPrintln("** Path not relative to watched folder, relName=" + relPath + ", watchPath" + req.getWatchPath());
                relPath = evtPath;
            }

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
        if ( cipherType != EncryptionType.NONE && encryptionDisabled == false) {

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
                    if (parser.encryptPacket(getSession(), cipherType, parser.getVirtualCircuit()) == true) {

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

                    // Return a null packet, the packet could not be encrypted
                    return null;
                }
            }

            // DEBUG
            if ( getSession().hasDebug(SMBSrvSession.Dbg.STATE)) {
                getSession().debugPrintln("Failed to set virtual circuit, oplock break");
            }

            // Return a null packet to indicate nothing to do
            return null;
        }

        // Sign the response when the request was signed
        SMBVirtualCircuit signVc = req.isSigned() ? (SMBVirtualCircuit) getSession().findVirtualCircuit(req.getVirtualCircuitId()) : null;
        if ( signVc != null)
            FsctlPipeWait.generateSignature(getSession(), smbPkt.getBuffer(), SMBSrvPacket.HeaderLength, smbPkt.getLength(), parser, signVc);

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

            // Check if a cipher has been negotiated
            if ( cipherType != EncryptionType.NONE) {
                // The extra 68 bytes are reserved whenever a cipher was negotiated, even if
                // encryption is disabled.
                bufLen += 68;
            }

            // Allocate the packet for the oplock break
            SMBSrvPacket oplockPkt = new SMBSrvPacket(bufLen, SMBSrvPacket.Version.V2);
            SMBv2Parser parser = (SMBv2Parser) oplockPkt.getParser();

            // Check if a cipher has been negotiated, set the parser to the correct offset for the
            // header fill
            if ( cipherType != EncryptionType.NONE) {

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
            if (cipherType != EncryptionType.NONE && encryptionDisabled == false) {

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
                        if (parser.encryptPacket(getSession(), cipherType, parser.getVirtualCircuit()) == true) {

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

                        // Return a null packet, the packet could not be encrypted
                        return null;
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
                    if ( getDialect() == Dialect.SMB3_311) {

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
                creditWindow.enableMultiCredit();
            }

            // Set the large MTU capability unless the negotiated protocol is SMB2.002
            if ( getDialect() != Dialect.SMB2_202)
                smb2NegCtx.setCapabilities(4);

            // If the dialect is SMB v3.0 or higher enable encryption, unless disabled
            if ( getDialect() >= Dialect.SMB3_300 && encryptionDisabled == false) {
                // Capability 64 advertises encryption, for dialects from SMB v3.0 up.
                smb2NegCtx.setCapabilities(64);
            }

            // For dialects below SMB v3.0 turn off pre-authentication hashing
            if (getDialect() < Dialect.SMB3_300) {

                // Clear the pre-authentication hashing flag in the request parser
                SMBv2Parser reqParser = (SMBv2Parser) smbPkt.getParser();
                // Below SMB v3.0 there is no pre-authentication hash, so hashing is switched off
                // on the request parser.
                reqParser.setPreAuthHashEnabled( false);
            }
            else if ( getDialect() == Dialect.SMB3_311) {

                // Check if there is a hashing algorithm, the client should always provide a hashing algorithm
                // negotiate context as the session open will fail otherwise
                if ( smb2NegCtx.hasHashAlgorithm()) {

                    // Generate salt values to ensure the hash secret keys are random
                    byte[] hashSalt = new byte[32];

                    // A fresh random 32-byte salt is sent with each negotiate; the response always
                    // names hash algorithm 1.
                    new SecureRandom().nextBytes( hashSalt);

                    // Set for the response
                    smb2NegCtx.setHashAlgorithm( 1);
                    smb2NegCtx.setSalt(hashSalt);
                }

                // With encryption disabled no cipher is offered, so the response has no encryption context
                if ( encryptionDisabled)
                    smb2NegCtx.clearCipherTypes();

                // Check if there is a cipher type negotiation context, the client should always provide a cipher
                // negotiation context as the session open will fail otherwise
                if ( smb2NegCtx.getCipherTypeCount() > 0) {

                    // Check if the preferred cipher type is available
                    if ( smb2NegCtx.getCipherTypes().contains( preferredCipherId)) {

                        // Set the negotiated cipher
                        switch ( preferredCipherId) {
                            // Only cipher ids 1 and 2 set the state; any other configured id
                            // leaves cipherType unchanged.
                            case 1:
                                cipherType = EncryptionType.AES_128_CCM;
                                break;
                            case 2:
                                cipherType = EncryptionType.AES_128_GCM;
                                break;
                        }

                        // Return the preferred cipher type
                        smb2NegCtx.clearCipherTypes();
                        // The response lists only the chosen cipher. If neither the preferred nor
                        // the fallback cipher is offered, the client's list and cipherType are left
                        // as they were.
                        smb2NegCtx.addCipherType(preferredCipherId);
                    }

                    // Check if the fallback cipher type is available
                    else if (smb2NegCtx.getCipherTypes().contains( fallbackCipherId)) {

                        // Set the negotiated cipher
                        switch ( fallbackCipherId) {
                            case 1:
                                cipherType = EncryptionType.AES_128_CCM;
                                break;
                            case 2:
                                cipherType = EncryptionType.AES_128_GCM;
                                break;
                        }

                        // Return the fallback cipher type
                        smb2NegCtx.clearCipherTypes();
                        smb2NegCtx.addCipherType(fallbackCipherId);
                    }

                    // DEBUG
                    if ( getSession().hasDebug(SMBSrvSession.Dbg.NEGOTIATE)) {
                        getSession().debugPrintln( "SMB v3.11 Selected " + cipherType.name() + " encryption");
                    }
                }

                // If the provided response buffer is small allocate a larger buffer for a more detailed response
                if ( retPkt.getBufferLength() < 300) {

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
            if (getDialect() == Dialect.SMB3_311) {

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
                vc.setAttribute( "V3DecryptionKey", new SecretKeySpec( calcKey, cipherType.name()));

                // Initialize the cipher
                Object decryptCipher = null;

                // A CCM cipher is created only for AES_128_CCM; any other state, including NONE,
                // gets a GCM cipher.
                if ( cipherType == EncryptionType.AES_128_CCM)
                    decryptCipher = new CCMBlockCipher(new AESEngine());
                else
                    decryptCipher = new GCMBlockCipher(new AESEngine());

                vc.setAttribute("V3DecryptionCipher", decryptCipher);

                // Generate the server to client encryption key/cipher object
                calcKey = deriveKey(sessKey, SmbCryptoConstants.s2cCipherKeyName, preauthHash, "V3EncryptionKey");
                vc.setAttribute("V3EncryptionKey", new SecretKeySpec( calcKey, cipherType.name()));

                // Initialize the cipher
                Object encryptCipher = null;

                if (cipherType == EncryptionType.AES_128_CCM)
                    encryptCipher = new CCMBlockCipher(new AESEngine());
                else
                    encryptCipher = new GCMBlockCipher(new AESEngine());

                // The nonce generator is created with the same cipher type as the keys.
                vc.setAttribute("V3EncryptionCipher", encryptCipher);

                // Enable the negotiated packet encryption
                vc.setAttribute("V3NonceGenerator", new NonceGenerator(cipherType));

                // Remove the pre-auth hash from the session
                getSession().removeSessionKey("V3PreAuthHash");
                // The hash is removed only after all three keys have been derived from it, so it
                // is used for this one key set.
                getSession().removeSessionKey("V3PreAuthHashContext");

                // Set the encryption overhead for TCP packets
                m_sess.getPacketHandler().setEncryptionOverhead(16);
            }
            else if (getDialect() == Dialect.SMB3_300 || getDialect() == Dialect.SMB3_302) {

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
        hmac.update( keyLengthBits);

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
