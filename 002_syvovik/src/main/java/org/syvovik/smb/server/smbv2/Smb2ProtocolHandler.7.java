package org.syvovik.smb.server.smbv2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.syvovik.audit.Audit;
import org.syvovik.audit.AuditType;
import org.syvovik.debug.Debug;
import org.syvovik.server.auth.ClientInfo;
import org.syvovik.server.core.NoPooledMemoryException;
import org.syvovik.server.filesys.TooManyConnectionsException;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.SMBErrorText;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.SessionState;
import org.syvovik.smb.server.smbv2.QueryInfoRequest2.EncryptionType;

/**
 * SMB v2/v3 Protocol Handler Class
 *
 */
public class Smb2ProtocolHandler extends ProtocolHandler {

    // Encryption type used when decrypting requests and encrypting responses
    private EncryptionType authState = EncryptionType.NONE;

    // Last packet type received
    private PacketTypeV2 lastPacketType = PacketTypeV2.Invalid;

    private boolean encryptionDisabled = false;

    // Reject unsigned requests once the session is set up
    private boolean requireSignature = false;

    private long lastActivityTime;

    private int creditRequestCount = 2;

    // Credit window data
    private CreditWindow creditWindow;

    private static int instanceCount;

    // Byte[] containing integer of value 1
    private static final byte[] intOneBytes = { (byte) 0, (byte) 0, (byte) 0, (byte) 1 };

    private static final byte[] zeroByte = { (byte) 0x00 };

    // Date formatter for audit entries

    private static SimpleDateFormat dateFormat;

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

            // Do we need a date formatter
            if ( dateFormat == null)
                dateFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss.SS ");

            // Create the output buffer
            StringBuilder str = new StringBuilder( 64);
            // Each record is written as AUDIT, timestamp, audit type, user name, client address
            // and detail, separated by spaces. The date pattern ends with a space, so none is
            // appended after the timestamp. A null client is written as the text null null.
            str.append("AUDIT ");
            str.append(dateFormat.format(new Date(System.currentTimeMillis())));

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
            compRequest.addCreditRequest( requestParser.getCreditRequest());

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
            else if ( requireSignature && getSession().getState() == SessionState.SMB_SESSION) {
                // Once the session is set up and signatures are required, one unsigned part
                // rejects the whole compound with an error. Nothing further is processed.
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
                        rangeStr.append( creditWindow.getLowestMessageId());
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
                        logStr.append(SMBErrorText.ErrorString(6, responseParser.getStatus()));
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
                    responseParser.setCreditRequest( creditWindow.allocateCredits( compRequest.getCreditRequest()));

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
                if ( responseParser.encryptPacket2( getSession(), authState, circuit) == false) {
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
        if ( getDialect() == 13 && smb3) {

            // Initialize the request parser with the packet data
            reqParser = (SMBv2Parser) smbPkt.getParser();

            // Get the circuit from the session
            int circId = CircuitKeys.extractCircuitId(reqParser.getTransformSessionId());
            SMBVirtualCircuit circuit = (SMBVirtualCircuit) getSession().findVirtualCircuit(circId);

            // Decrypt the SMB3 request packet
            if ( reqParser.decryptPacket2( getSession(), authState, circuit) == false) {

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
                if ( FsctlPipeWait.verifySignature(m_sess, smbPkt.getBuffer(), 4, smbPkt.getReceivedLength() - 4, reqParser, vc) == false) {
                    getSession().sendNTErrorResponseSMB( smbPkt, 0xC000000D);
                    return true;
                }
            }
            else if ( requireSignature && getSession().getState() == SessionState.SMB_SESSION) {
                // As in the compound path, unsigned requests are refused only once the session has
                // reached SMB_SESSION state, so earlier setup requests pass.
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
                            rangeStr.append(creditWindow.getLowestMessageId());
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
                    cmpPkt = processCreate(smbPkt, reqParser, (RequestContext) null);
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
                    respParser.setCreditRequest( creditWindow.allocateCredits( 1));
                else if ( pktType != PacketTypeV2.SessionSetup)
                    respParser.setCreditRequest( creditWindow.allocateCredits( reqCredits));

                // If pre-authentication integrity is enabled update the hash for the response
                if ( respParser.isPreAuthHashEnabled() && respParser.getCommand() == PacketTypeV2.SessionSetup)
                    respParser.updatePreAuthHashForResponse( m_sess);

                // Determine if the response should be signed
                if ( reqSigned == true || respParser.hasFlag( 8)) {

                    // Generate the signature for the response
                    SMBSrvSession sess = getSession();
                    // Signing uses the circuit stored on the response parser, while encryption
                    // below uses the circuit found from the request session id.
                    SMBVirtualCircuit circuit = respParser.getVirtualCircuit();
                    FsctlPipeWait.generateSignature(sess, cmpPkt.getBuffer(), 4, cmpPkt.getLength(), respParser, circuit);
                }

                // If the response is an SMB3 packet then encrypt the response
                if ( smb3) {

                    // Encrypt the response packet
                    try {
                        // An encryption failure replaces the response with a plain error response.
                        if ( respParser.encryptPacket2( getSession(), authState, vc) == false) {

                            // Failed to encrypt the packet, send an error response
                            getSession().sendNTErrorResponseSMB( smbPkt, 0xC000000D);
                            return true;
                        }
                    }
                    catch ( NonceExhaustedException ex) {

                        // Debug
                        if ( m_sess.hasDebug( SMBSrvSession.Dbg.ENCRYPTION))
                            m_sess.debugPrintln("Encryption nonce wrapped, closing session");

                        // Hangup the session
                        m_sess.setState( SessionState.SESS_HANGUP);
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

}
