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
    private static final byte[] flagBytesHighBit = { 0, 0, 0, (byte) 0x80};

    // Licence information
    //
    private static LicenseInfo licence = null;

    // Licensed session limit, and time of the next licence check
    private static int instanceCount;
    private static long licenceCheckTime;

    // Credit window
    private CreditWindow creditWindow;

    // Authentication state
    private QueryInfoRequest2.EncryptionType authState = QueryInfoRequest2.EncryptionType.NONE;
    private PacketTypeV2 lastPacketType = PacketTypeV2.Invalid;

    // SMB3 encryption disabled and packet signing required flags
    private boolean encryptionDisabled = false;
    private boolean requireSignature = false;

    // Id of the previous session this session has been reconnected to
    private long lastActivityTime;

    // Preferred and secondary encryption types
    private int preferredCipherId = 1;
    private int creditRequestCount = 2;

    // Date formatter
    private static SimpleDateFormat dateFormat;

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
            creditRequestCount = smbv3Config.getSecondaryEncryptionType();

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

                switch( creditRequestCount) {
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
        if ( getDialect() > 10)
            return true;
        return false;
    }

    /**
     * Check if the protocol handler has valid session state
     *
     * @return boolean
     */
    private boolean hasSessionState() {
        if ( authState != QueryInfoRequest2.EncryptionType.NONE)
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
        if ( getDialect() == 13)
            pktParser.updatePreAuthHash( getSession(), true, "Sess Setup Req");

        // Extract the session setup parameters
        int pri = pktParser.getPriority();

        pktParser.skipByte();
        pktParser.unpackByte();
        pktParser.unpackInt();
        pktParser.skipInt();
        int offset = pktParser.unpackWord();
        int blobLen = pktParser.unpackWord();
        long prevSessId = pktParser.unpackLong();

        // Check that the security blob lies within the received data
        if ( offset < 0 || blobLen < 0 || offset + blobLen > pktParser.getReceivedLength() ||
                offset + 4 + blobLen > pktParser.getBuffer().length) {

            // Indicate an invalid parameter
            return buildErrorPacket(PacketTypeV2.SessionSetup, -1073741811, smbPkt, null);
        }

        // Virtual circuit of the previous session, if reconnecting
        SMBVirtualCircuit vc = null;

        // Check if the client is trying to perform a reconnection
        if (prevSessId != 0) {

            // Check if this client has already been reconnected
            if ( lastActivityTime != 0 && lastActivityTime == prevSessId) {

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
                    lastActivityTime = prevSessId;
                }
            }
        }

        int crQs = pktParser.getCreditRequest();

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

        if (SecurityBlob.checkForNTLMSSP(pktParser.getBuffer(), offset + 4))
            secBlobType = SecurityBlob.SecurityBlobType.NTLMSSP;

        // Extract the security blob
        SecurityBlob secBlob = new SecurityBlob(secBlobType, pktParser.getBuffer(), offset + 4, blobLen, true);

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
            crQs = 1;
        }

        // Validate the credit request
        int creditGrant = creditWindow.grant(crQs);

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
        boolean signRequired = requireSignature;
        if ( getDialect() == 13) {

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
        else if ( sts == ISMBAuthenticator.AuthStatus.MORE_PROCESSING && getDialect() == 13) {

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

}
