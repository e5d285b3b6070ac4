package org.syvovik.smb.server.smbv2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.syvovik.debug.Debug;
import org.syvovik.server.auth.AuthenticatorException;
import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.locking.OpLockDetailsAdapter;
import org.syvovik.smb.Dialect;
import org.syvovik.smb.NTTime;
import org.syvovik.smb.PacketTypeV2;
import org.syvovik.smb.SMBErrorText;
import org.syvovik.smb.dcerpc.UUID;
import org.syvovik.smb.server.NegotiateContext;
import org.syvovik.smb.server.ProtocolHandler;
import org.syvovik.smb.server.SMBParser;
import org.syvovik.smb.server.SMBServer;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.SessionState;
import org.syvovik.smb.server.smbv2.config.SMBV2ConfigSection;
import org.syvovik.smb.server.smbv2.createctx.CreateContextType;
import org.syvovik.smb.server.smbv2.createctx.CreateContext;
import org.syvovik.smb.server.smbv2.createctx.CreateContextFactory;
import org.syvovik.util.DataPacker;
import org.syvovik.util.HexDump;

/**
 * <p>SMBv2 packet parser class.
 *
 */
public final class SMBv2Parser extends SMBParser {

    // SMB v2 packet signature
    private static final byte[] smb2HeaderSignature   = { (byte) 0xFE, 'S', 'M', 'B' };

    // SMB v3 transform header signature
    private static final byte[] smb2TransformSignature = { (byte) 0xFD, 'S', 'M', 'B' };

    // Stack of saved request offsets and positions, used for compound requests
    private List<Integer> offsetStack;

    // Preauth integrity hash enabled
    private boolean preAuthHashEnabled = false;

    // Offset to encryption header in the buffer
    private int transformOffset;

    // Virtual circuit
    private SMBVirtualCircuit virtualCircuit;

    // Flag to indicate if the payload has been decrypted
    private boolean decrypted = false;

    /**
     * Construct a parser for the received message
     *
     * @param buf      byte[]
     * @param bufOff   int
     */
    public SMBv2Parser(byte[] buf, int bufOff) {
        super(buf, bufOff);

        // Set the request offset, the packet starts with a NetBIOS session header
        m_reqOffset = SMBSrvPacket.HeaderLength;
        transformOffset = SMBSrvPacket.HeaderLength;
    }

    /**
     * Return the protocol name
     *
     * @return String
     */
    public final String getName() { return "SMBv2"; }

    /**
     * Return the packet type, if 1 or 2
     *
     * @return SMBSrvPacket.Version
     */
    @Override
    public final SMBSrvPacket.Version isType() {
        return SMBSrvPacket.Version.V2;
    }

    /**
     * Return a short form string representing the packet type
     *
     * @return String
     */
    public final String toShortString() {
        StringBuffer str = new StringBuffer();

        str.append("[V2 cmd=");
        str.append( getCommand().name());
        str.append("]");

        return str.toString();
    }

    /**
     * Check that the received packet looks like a valid SMB V2 request
     *
     * @param wordCnt  int
     * @param byteCnt  int
     * @return boolean
     */
    public final boolean checkPacketIsValid(int wordCnt, int byteCnt) {

        for ( int i = 0; i < 4; i++) {
            if (m_smbbuf[m_reqOffset + i] != smb2HeaderSignature[i])
                return false;
        }

        return true;
    }

    /**
     * Pack a success response
     */
    public final void packSuccessRespone() {

        // Set the status
        setStatus(0);

        // Set the response flag
        setResponse();
    }

    /**
     * Build an error response
     *
     * @param errClass int
     * @param errCode  int
     * @param proto ProtocolHandler
     */
    public final void buildErrorResponse(int errClass, int errCode, ProtocolHandler proto) {

        // Check if the error class is valid
        if (errClass != SMBErrorText.NTErr)
            throw new RuntimeException("SMB V2 requires NTErr class");

        // Set the error status code
        setStatus(errCode);

        // Set the response flag
        setResponse();
        setCreditCharge(0);

        // Reset the position to just past the SMB header, this is the start of the error packet
        setPosition(64);

        // Pack the error response
        packWord(9);            // [0] Structure size

        // Pack zeros for the rest of the error response, a flexible range of bytes
        // can be packed in the error data field
        packZeroes(6);

        if ( proto.getDialect() < Dialect.SMB3_311) {
            switch (errCode) {
                case 259:
                    packByte(0x21);     // [8]
                    break;

                default:
                    packZeroes(1);      // [8]
                    break;
            }
        }
        else {

            // Set the byte count field
            packInt(0);
            packInt(0);     // [8]
        }
    }

    /**
     * Copy an SMB v2 packet details from an existing packet
     *
     * @param pkt SMBv2Parser
     */
    public final void copyFrom(SMBv2Parser pkt) {

        // Copy various fields from the original packet
        virtualCircuit  = pkt.virtualCircuit;
        m_reqOffset     = pkt.getOffset();
        transformOffset = pkt.transformOffset;
    }

    /**
     * Determine if the preauth integrity hash is enabled
     *
     * @return boolean
     */
    public final boolean isPreAuthHashEnabled() { return preAuthHashEnabled; }

    /**
     * Set the preauth integrity hash state
     *
     * @param ena boolean
     */
    public final void setPreAuthHashEnabled(boolean ena) { preAuthHashEnabled = ena; }

    /**
     * Parse the negotiate request packet
     *
     * @param  sess SMBSrvSession
     * @return NegotiateContext
     * @throws SMBSrvException SMB processing error
     */
    @Override
    public final NegotiateContext parseNegotiateRequest( SMBSrvSession sess)
            throws SMBSrvException {

        // Check that the request is a valid negotiate request
        if ( getStructureSize() != 64 || getCommand() != PacketTypeV2.Negotiate ||
            getReceivedLength() < 100) {

            // Reject the negotiate
            throw new SMBSrvException( -1073741811);
        }

        // Set the buffer position to the start of the negotiate parameter block
        setPosition( 64);

        // Validate the parameter block length
        if ( unpackWord() != 36)
            throw new SMBSrvException( -1073741811);

        // Create the negotiate context used to store the dialects and other negotiation details
        Smb2NegotiateContext negCtx = new Smb2NegotiateContext();

        // Unpack the remaining fields from the request parameter block
        int dialectCount    = unpackWord();
        int secModeField    = unpackWord();

        // Skip the padding bytes
        skipBytes( 2);

        int capsField = unpackInt();
        UUID clientGUID     = new UUID( getBuffer(), getPosition());

        // Set the buffer to the start of the packed dialect list
        setPosition( 100);
        negCtx.setMessageId( getMessageId());
        negCtx.setMaxReadSize( getProcessId());
        negCtx.setSecurityMode( secModeField);
        negCtx.setClientGuid( clientGUID);
        negCtx.setCapabilities( capsField);
        negCtx.setPriority( getPriority());

        // Read the dialect list from the negotiate block
        boolean has311 = false;

        for ( int i = 0; i < dialectCount; i++) {

            // Get the current dialect from the list
            int dialectNum = unpackWord();
            int dialect = Dialect.SMB2DialectToId( dialectNum);
            if ( dialect != -1) {

                // Save the dialect and check for the SMB v3.1.1 dialect
                negCtx.getDialects().AddDialect( dialect);
                if (dialect == Dialect.SMB3_311)
                    has311 = true;
            }
        }

        // Process the negotiate contexts for SMB v3.1.1
        if ( has311) {

            // Get the size of the received negotiate request
            int negotiateSize = getReceivedLength() - getOffset();

            // Set the position to the negotiate context list offset in the fixed part of the negotiate request
            setPosition( 92);

            // Get the offset to the context list
            int ctxOff  = readInt();
            int ctxCnt  = unpackWord();

            // Set the position to the start of the negotiate context list
            setPosition( ctxOff);

            // Process the list of negotiate contexts
            while ( ctxCnt-- > 0) {

                // Get the current negotiate context type and data length
                int ctxType     = unpackWord();
                int ctxLen      = unpackWord();

                // Skip the reserved field
                skipInt();
                int ctxData = getPosition();

                // Process the current negotiate context details
                switch ( ctxType) {

                    // Pre-authentication context
                    case 1:
                        int haCnt   = unpackWord();
                        int saltLen = unpackWord();
                        int hash    = unpackWord();

                        // Skip the remaining hash algorithms
                        while ( haCnt-- > 1)
                            skipBytes( 2);

                        // Skip the optional salt bytes
                        unpackBytes( saltLen);
                        negCtx.setHashAlgorithm( hash);
                        break;

                    // Encryption capabilities
                    case 2:

                        // Get the cipher count and cipher list
                        int cphrCount = unpackWord();
                        while ( cphrCount-- > 0)
                            negCtx.addCipherType( unpackWord());
                        break;
                }

                // Move past the context data, so that the position is 8 byte aligned
                setPosition( ( ctxData + ctxLen + 7) & 0xFFFFFFF8);
            }

            // DEBUG
            if ( sess.hasDebug( SMBSrvSession.Dbg.NEGOTIATE)) {
                if ( negCtx.hasHashAlgorithm())
                    sess.debugPrintln("SMB v3.11 PreAuth hash alg=0x" + Integer.toHexString( negCtx.getHashAlgorithm()));
                if ( negCtx.getCipherTypeCount() > 0)
                    sess.debugPrintln("SMB v3.11 Encryption capabilities ciphers=" + negCtx.getCipherTypes());
            }

            // Check if we found a supported hash algorithm
            if ( negCtx.hasHashAlgorithm() == false || negCtx.getHashAlgorithm() != 1)
                throw new SMBSrvException( -1073741811);

            // Initialize the SHA-512 pre-authentication integrity hash
            try {

                // Initialize the SHA-512 digest
                MessageDigest sha512 = MessageDigest.getInstance("SHA-512");

                // Update the session setup hash with the 64 byte zeroed pre-auth integrity hash value
                byte[] zeroPreAuth = new byte[64];

                sha512.update( zeroPreAuth);

                // Update the hash with the received negotiate request details
                sha512.update( getBuffer(), getOffset(), negotiateSize);

                // Generate the current pre-authentication integrity hash value
                byte[] preAuthHash = sha512.digest();

                // Save the hashing context and current hash value as session attributes
                sess.addSessionKey("V3PreAuthHashContext", sha512);
                sess.addSessionKey("V3PreAuthHash", preAuthHash);

                // Set the preauth integrity hash enabled flag
                setPreAuthHashEnabled( true);

                // DEBUG
                if ( sess.hasDebug( SMBSrvSession.Dbg.NEGOTIATE))
                    sess.debugPrintln( "SMB v3.11 PreAuthHash (Neg Req)=" + HexDump.hexString( preAuthHash));
            }
            catch (Exception ex) {
                throw new SMBSrvException( -1073741811);
            }
        }

        // Return the negotiate context
        return negCtx;
    }

    /**
     * Determine the next session state for this dialect
     *
     * @param dialect int
     * @return SessionState
     */
    public final SessionState nextStateForDialect( int dialect) {
        if ( dialect == Dialect.SMB2_Any)
            return SessionState.SMB_NEGOTIATE;

        return SessionState.SMB_SESSSETUP;
    }

    /**
     * Pack a negotiate response packet
     *
     * @param server SMBServer
     * @param sess SMBSrvSession
     * @param pkt SMBSrvPacket
     * @param dialect int
     * @param negCtx NegotiateContext
     * @throws SMBSrvException SMB processing error
     * @throws AuthenticatorException Authenticator error
     */
    @Override
    public final void packNegotiateResponse( SMBServer server, SMBSrvSession sess, SMBSrvPacket pkt, int dialect,
                                             NegotiateContext negCtx)
        throws AuthenticatorException, SMBSrvException {

        // Get the specified dialect
        int smbDialect = Dialect.SMB2IdToDialect( dialect);

        if ( smbDialect == -1)
            throw new SMBSrvException( -1073741811);

        // Check if the negotiate is SMB v1 or V2
        Smb2NegotiateContext smb2Neg = null;

        if ( !( negCtx instanceof Smb2NegotiateContext)) {

            // Check if the selected dialect is an SMB v1 dialect
            if ( dialect <= Dialect.NT) {

                // Build an SMB v1 negotiate response
                pkt.setParser( SMBSrvPacket.Version.V1);
                pkt.getParser().packNegotiateResponse( server, sess, pkt, dialect, negCtx);
                return;
            }
        }
        else
            smb2Neg = (Smb2NegotiateContext) negCtx;

        // Calculate the number of negotiate contexts to return
        int ctxCnt = 0;

        if ( dialect == Dialect.SMB3_311 && smb2Neg != null) {

            // Check for a pre-authentication hash negotiate context
            if ( smb2Neg.hasHashAlgorithm())
                ctxCnt++;

            // Check for supported encryption ciphers
            if ( smb2Neg.getCipherTypeCount() > 0)
                ctxCnt++;
        }

        // Get the request message id and maximum read size
        long msgId = 0L;
        int maxClntRead = 0;

        if ( smb2Neg != null) {
            msgId = smb2Neg.getMessageId();
            maxClntRead = smb2Neg.getMaxReadSize();
        }

        // Initialize the SMB V2 response header
        initHeader(PacketTypeV2.Negotiate, msgId, 0, 0L);

        setProcessId( maxClntRead);
        setCreditRequest(1);
        
        // Set the position to the start of the parameter block
        setPosition(64);

        // Pack the length of the reply parameter block, as per the specification
        packWord(65);

        // Pack the security info
        int secMode = 0x01;

        SMBV2ConfigSection smbConfig = ( SMBV2ConfigSection) server.getConfiguration().getConfigSection(SMBV2ConfigSection.SectionName);

        if (( smbConfig != null && smbConfig.isPacketSigningRequired()) || ( smb2Neg != null && ( smb2Neg.getSecurityMode() & 2) != 0))
            secMode += 2;    // signing required
        packWord(secMode);

        // Pack the selected dialect
        packWord(smbDialect);

        // Pack the context count
        packWord( ctxCnt);

        // Pack the server GUID
        packBytes(sess.getSMBServer().getServerGUID().getBytes());

        // Pack the capabilities flags
        packInt( negCtx.getCapabilities());

        // Pack the maximum transaction/read/write size fields from the packet pool
        int maxSize = server.getPacketPool().getLargestSize();

        maxSize -= 113;

        packInt( maxSize);
        packInt( maxSize);
        packInt( maxSize);

        // Pack the system time
        packLong(NTTime.toNTTime(System.currentTimeMillis()));
        packLong(NTTime.toNTTime(server.getStartupTime()));

        // Set the offset to the security blob, and current position
        int secblobOff = ( getPosition() + 8);

        // Get the GSS-SPNEGO security blob to be sent to the client
        byte[] secBlob = null;
        ISMBAuthenticator auth = server.getSMBAuthenticator();

        if (auth.usingSPNEGO()) {

            // SPNEGO should only be enabled if we have additional SPNEGO blobs
            secBlob = auth.getNegTokenInit();
            if (secBlob == null)
                throw new SMBSrvException(-1073741637);
        }
        else
            throw new SMBSrvException(-1073741637);

        // Set the security blob offset
        packWord(secblobOff);
        packWord(secBlob.length);

        // Pack the negotiate context offset field, set later
        int negCtxOff = getPosition();

        packInt(0);

        // Pack the security blob
        packBytes(secBlob);

        // Pack the negotiate context list
        if ( ctxCnt > 0) {

            // Update the negotiate context offset field
            int ctxOff = ( getPosition() + 7) & 0xFFFFFFF8;
            setPosition( negCtxOff);
            packInt( ctxOff);

            // Set the position to the start of the negotiate contexts
            setPosition( ctxOff);

            // Pack the negotiate contexts
            if ( smb2Neg.hasHashAlgorithm() && smb2Neg.hasSalt()) {

                // Pack the preauth integrity capabilities negotiate context
                byte[] salt = smb2Neg.getSalt();

                packWord( 1);
                packWord( salt.length + 6);
                packZeroInt();

                packWord( 1);
                packWord( salt.length);
                packWord( smb2Neg.getHashAlgorithm());
                packBytes( salt);
            }

            // Update the position so that it is 8 byte aligned
            setPosition( ( getPosition() + 7) & 0xFFFFFFF8);

            // Pack the encryption capabilities negotiate context
            if ( smb2Neg.getCipherTypeCount() > 0) {

                // Pack the encryption capabilities, cipher list
                packWord( 2);
                packWord( 2 + ( smb2Neg.getCipherTypeCount() << 1));
                packZeroInt();

                packWord( smb2Neg.getCipherTypeCount());
                for ( Integer cipher : smb2Neg.getCipherTypes())
                    packWord( cipher.intValue());
            }
        }

        // Record the negotiated capabilities, the protocol handler updates the pre-authentication
        // integrity hash once the response header is complete
        sess.setServerCapabilities( negCtx.getCapabilities());
    }

    /**
     * Set the response flag
     */
    public final void setResponse() {

        // Set the response flag
        setFlags(getFlags() | 0x01);
    }

    /**
     * Return the length of the packet
     *
     * @return int
     */
    public final int getLength() {

        // Calculate the length of the header and data just written
        return m_pos + m_reqOffset - SMBSrvPacket.HeaderLength;
    }

    /**
     * Return the amount of space left in the receive data buffer
     *
     * @return int
     */
    public final int bytesRemaining() {

        // Calculate the space remaining
        return m_endpos - (m_pos + m_reqOffset);
    }

    /**
     * Return the class of an error packet
     *
     * @return int
     */
    public final int getErrorClass() {
        return SMBErrorText.NTErr;
    }

    /**
     * Return the error code from an error packet
     *
     * @return int
     */
    public final int getErrorCode() {
        return getStatus();
    }

    /**
     * Determin if this is a long error from the error packet
     *
     * @return boolean
     */
    public final boolean isLongErrorCode() {
        return true;
    }

    /**
     * Return the structure size in the request header/reply header
     *
     * @return int
     */
    public final int getStructureSize() {
        return DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 4);
    }

    /**
     * Return the credit charge for the request
     *
     * @return int
     */
    public final int getCreditCharge() {
        return DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 6);
    }

    /**
     * Return the status, only valid for responses
     *
     * @return int
     */
    public final int getStatus() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 8);
    }

    /**
     * Return the command code from the header
     *
     * @return PacketTypeV2
     */
    public final PacketTypeV2 getCommand() {
        return PacketTypeV2.fromInt( DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 12));
    }

    /**
     * Return the credit requested
     *
     * @return int
     */
    public final int getCreditRequest() {
        return DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 14);
    }

    /**
     * Return the flags field
     *
     * @return int
     */
    public final int getFlags() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 16);
    }

    /**
     * Check if the requested flag is set
     *
     * @param flag int
     * @return boolean
     */
    public final boolean hasFlag(int flag) {
        if (( getFlags() & flag) != 0)
            return true;
        return false;
    }

    /**
     * Check if there is a next command
     *
     * @return boolean
     */
    public final boolean hasNextCommand() {
        return getNextCommand() != 0 ? true : false;
    }

    /**
     * Return the offset to the next SMB v2 command
     *
     * @return int
     */
    public final int getNextCommand() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 20);
    }

    /**
     * Advance to the next command in the received request
     *
     * @return boolean
     */
    public final boolean advanceToNextCommand() {

        // Check if there is a next command
        if ( hasNextCommand() == false)
            return false;

        // Create the offset/position stack, if needed
        if ( offsetStack == null)
            offsetStack = new ArrayList<Integer>();

        // Push the current request offset and position
        offsetStack.add( m_reqOffset);
        offsetStack.add( m_pos);

        // Update the request offset to point to the next command in the request packet
        m_reqOffset += getNextCommand();

        // Indicate that we advanced to the next command
        return true;
    }

    /**
     * Restore to the previous command in the received request buffer
     *
     * @return boolean
     */
    public final boolean restorePreviousCommand() {
        // Check if there is a saved command
        if ( offsetStack == null || offsetStack.size() == 0)
            return false;

        // Pop the saved position and request offset from the stack
        m_pos = offsetStack.remove( offsetStack.size() - 1).intValue();
        m_reqOffset = offsetStack.remove( offsetStack.size() - 1);

        return true;
    }

    /**
     * Begin a new compound request part
     */
    public final void beginCompoundPart() {

        // Update the position so that it is 8 byte aligned
        int newPos = ( getPosition() + 7) & 0xFFFFFFF8;

        // Create the offset/position stack, if needed
        if ( offsetStack == null)
            offsetStack = new ArrayList<Integer>();

        // Push the current request offset and position
        offsetStack.add(m_reqOffset);
        offsetStack.add(m_pos);

        // Set the offset of the next command block
        setNextCommand(newPos);

        // Update the various flags/fields for the compound part
        if ( offsetStack.size() > 2) {

            // Set the related flag, second part onwards
            setFlags( getFlags() | 0x04);
        }

        // Update the current packet offset to point to the new command block
        m_reqOffset += newPos;

        // Set the position to zero, relative to the new request offset
        setPosition( 0);
    }

    /**
     * Return the message id from the header
     *
     * @return long
     */
    public final long getMessageId() {
        return DataPacker.getIntelLong(m_smbbuf, m_reqOffset + 24);
    }

    /**
     * Return the process id from the header
     *
     * @return int
     */
    public final int getProcessId() {
        return DataPacker.getIntelInt( m_smbbuf, m_reqOffset + 32);
    }

    /**
     * Return the tree id from the SMB header
     *
     * @return int
     */
    public final int getTreeId() {
        return DataPacker.getIntelInt( m_smbbuf, m_reqOffset + 36);
    }

    /**
     * Return the session VC number from the header
     *
     * @return long
     */
    public final long getSessionId() {
        return DataPacker.getIntelLong(m_smbbuf, m_reqOffset + 40);
    }

    /**
     * Return the packet priority
     *
     * @return int
     */
    public final int getPriority() {
        return (getFlags() & 0x70) >> 4;
    }

    /**
     * Return the signature bytes from the header, or null if the packet is not signed
     *
     * @return byte[]
     */
    public final byte[] getSignature() {

        // Check if the packet is signed
        byte[] sig = null;

        if ((getFlags() & 0x08) != 0) {

            // Get the signature bytes
            sig = new byte[16];
            System.arraycopy(m_smbbuf, m_reqOffset + 48, sig, 0, sig.length);
        }

        // Return the signature bytes
        return sig;
    }

    /**
     * Return the asynchronous id from the header
     *
     * @return long
     */
    public final long getAsyncId() {
        return DataPacker.getIntelLong(m_smbbuf, m_reqOffset + 32);
    }

    /**
     * Check if the packet is signed
     *
     * @return boolean
     */
    public final boolean isSigned() {
        if (( getFlags() & 0x08) != 0)
            return true;
        return false;
    }

    /**
     * Return the offset to the transform header
     *
     * @return int
     */
    public final int getTransformOffset() { return transformOffset; }

    /**
     * Return the encryption nonce for the current packet data
     *
     * @param encType EncryptionType
     * @return byte[]
     */
    private byte[] getNonce( SetInfoRequest.EncryptionType encType) {

        // Create the nonce array
        int nonceLen = encType == SetInfoRequest.EncryptionType.AES_128_CCM ? 11 : 12;
        byte[] nonce = new byte[nonceLen];

        // Copy the nonce bytes from the transform header
        System.arraycopy(m_smbbuf, transformOffset + 20, nonce, 0, nonceLen);

        // Return the filled in nonce
        return nonce;
    }

    /**
     * Return the session id for an encryption request
     *
     * @return long
     */
    public final long getTransformSessionId() {
        return DataPacker.getIntelLong(m_smbbuf, transformOffset + 44);
    }

    /**
     * Return the current packet position, relative to the start of the current request buffer
     *
     * @return int
     */
    public final int getCurrentPosition() { return m_pos; }

    /**
     * Return the absolute packet buffer position
     *
     * @return int
     */
    public final int getAbsolutePosition() { return m_pos + m_reqOffset; }

    /**
     * Align the specified value to the next four byte boundary
     *
     * @param val int
     * @return int
     */
    public static int alignToFour( int val) {
        return ( val + 3) & 0xFFFFFFFC;
    }

    /**
     * Zero bytes to fill out the packet to the next eight byte boundary
     */
    public final void padToEightBytes() {

        // Calculate the next eight byte aligned position
        int hdrLen = SMBSrvPacket.HeaderLength;

        int eightBPos = ( m_pos + 7 + hdrLen) & 0xFFFFFFF8;
        int zeroCnt = eightBPos - hdrLen - m_pos;

        packZeroes( zeroCnt);
    }

    /**
     * Reset the position back to the start of the SMB body block, just after the header
     */
    public final void resetBodyPosition() {
        m_pos = 64;
    }

    /**
     * Reset the packet buffer back to the start of the message body
     */
    public final void resetToBodyStart() {
        m_pos = 64;
    }

    /**
     * Write the protocol id bytes to the SMB header
     */
    public final void writeProtocolId() {
        System.arraycopy(smb2HeaderSignature, 0, m_smbbuf, m_reqOffset, smb2HeaderSignature.length);
    }

    /**
     * Set the credit charge field
     *
     * @param cc int
     */
    public final void setCreditCharge( int cc) {
        DataPacker.putIntelShort( cc, m_smbbuf, m_reqOffset + 6);
    }

    /**
     * Set the status code
     *
     * @param sts int
     */
    public final void setStatus( int sts) {
        DataPacker.putIntelInt( sts, m_smbbuf, m_reqOffset + 8);
    }

    /**
     * Set the command code
     *
     * @param cmd int
     */
    public final void setCommand( int cmd) {
        DataPacker.putIntelShort( cmd, m_smbbuf, m_reqOffset + 12);
    }

    /**
     * Set the credit request in the SMB header
     *
     * @param crdt int
     */
    public final void setCreditRequest( int crdt) {
        DataPacker.putIntelShort( crdt, m_smbbuf, m_reqOffset + 14);
    }

    /**
     * Set the flags in the SMB header
     *
     * @param flgs int
     */
    public final void setFlags( int flgs) {
        DataPacker.putIntelInt( flgs, m_smbbuf, m_reqOffset + 16);
    }

    /**
     * Set the offset to the next command in a compound request
     *
     * @param nxtCmd int
     */
    private void setNextCommand( int nxtCmd) {
        DataPacker.putIntelInt( nxtCmd, m_smbbuf, m_reqOffset + 20);
    }

    /**
     * Clear the next command offset field
     */
    public final void clearNextCommand() {
        setNextCommand(0);
    }

    /**
     * Set the message id for the current request/response
     *
     * @param id long
     */
    public final void setMessageId( long id) {
        DataPacker.putIntelLong( id, m_smbbuf, m_reqOffset + 24);
    }

    /**
     * Set the process id
     *
     * @param pid int
     */
    public final void setProcessId(int pid) {
        DataPacker.putIntelInt(pid, m_smbbuf, m_reqOffset + 32);
    }

    /**
     * Set the tree id
     *
     * @param tid int
     */
    public final void setTreeId(int tid) {
        DataPacker.putIntelInt(tid, m_smbbuf, m_reqOffset + 36);
    }

    /**
     * Set the session VC id
     *
     * @param vcId long
     */
    public final void setSessionId(long vcId) {
        DataPacker.putIntelLong(vcId, m_smbbuf, m_reqOffset + 40);
    }

    /**
     * Set the packet signature
     *
     * @param sig byte[]
     */
    public final void setSignature(byte[] sig) {

        // Null out the signature field if the array is null
        if ( sig == null) {

            // Null out the signature field
            for ( int i = 0; i < 16; i++)
                m_smbbuf[m_reqOffset + 48 + i] = 0;
        }
        else
            System.arraycopy(sig, 0, m_smbbuf, m_reqOffset + 48, 16);
    }

    /**
     * Set the packet priority
     *
     * @param pri int
     */
    public final void setPriority(int pri) {
        setFlags( getFlags() | ((pri << 4) & 0x70));
    }

    /**
     * Set the offset to the transform header
     *
     * @param offset int
     */
    public final void setTransformOffset( int offset) { transformOffset = offset; }

    /**
     * Get a short value from the byte buffer
     *
     * @return int
     */
    public final int readWord() {
        int val = DataPacker.getIntelShort(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 2;
        return val;
    }

    /**
     * Get an int from the byte buffer
     *
     * @return int
     */
    public final int readInt() {
        int val = DataPacker.getIntelInt(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 4;
        return val;
    }

    /**
     * Get an offset value from the byte buffer
     *
     * @return int
     */
    public final int readOffset()
    {
        int val = DataPacker.getIntelShort( m_smbbuf, m_reqOffset + m_pos);

        m_pos += 2;
        return val + m_reqOffset;
    }

    /**
     * Unpack an SMB V2 file id from the packet
     *
     * @return FileIdentifier
     */
    public final FileIdentifier readFileId()
    {
        FileIdentifier fid = new FileIdentifier( m_smbbuf, m_reqOffset + m_pos);
        m_pos += 16;

        return fid;
    }

    /**
     * Pack an SMB V2 file id into the packet
     *
     * @param fid FileIdentifier
     */
    public final void packFileId( FileIdentifier fid) {
        packBytes( fid.getBytes());
    }

    /**
     * Zero fill a byte at the current position
     */
    public final void packZeroByte() {
        m_smbbuf[m_pos + m_reqOffset] = (byte) 0;
        m_pos++;
    }

    /**
     * Zero fill a word at the current position
     */
    public final void packZeroWord() {
        DataPacker.putZeros( m_smbbuf, m_pos + m_reqOffset, 2);
        m_pos += 2;
    }

    /**
     * Zero fill an int at the current position
     */
    public final void packZeroInt() {
        DataPacker.putZeros( m_smbbuf, m_pos + m_reqOffset, 4);
        m_pos += 4;
    }

    /**
     * Zero fill a long at the current position
     */
    public final void packZeroLong() {
        DataPacker.putZeros( m_smbbuf, m_pos + m_reqOffset, 8);
        m_pos += 8;
    }

    /**
     * Pack a max GUID
     */
    public final void packMaxGuid() {
        for ( int i = 0; i < 16; i++)
            m_smbbuf[m_reqOffset + m_pos++] = (byte)0xFF;
    }

    /**
     * Pack an NT format time value to the packet
     *
     * @param timeStamp long
     */
    public final void packNTTime(long timeStamp) {
        DataPacker.putIntelLong(NTTime.toNTTime(timeStamp), m_smbbuf, m_pos + m_reqOffset);
        m_pos += 8;
    }

    /**
     * Initialize the SMB header for the response
     *
     * @param pktType PacketTypeV2
     * @param msgId long
     * @param treeId int
     * @param sessId long
     */
    public final void initHeader(PacketTypeV2 pktType, long msgId, int treeId, long sessId) {
        buildHeader(1, 0, pktType, 1, 0x01, msgId, treeId, sessId, null);
    }

    /**
     * Initialize the SMB header for the response with a status code
     *
     * @param pktType PacketTypeV2
     * @param treeId int
     * @param sessId long
     * @param sts int
     */
    public final void initHeaderWithStatus( PacketTypeV2 pktType, int treeId, long sessId, int sts) {
        buildHeader(1, sts, pktType, 1, 0x01, 0L, treeId, sessId, null);
    }

    /**
     * Build an SMB V2 header at the start of the packet buffer
     *
     * @param cc int
     * @param sts int
     * @param cmd PacketTypeV2
     * @param cr int
     * @param flgs int
     * @param msgId long
     * @param tid int
     * @param sess long
     * @param sig byte[]
     */
    public final void buildHeader(int cc, int sts, PacketTypeV2 cmd, int cr, int flgs, long msgId,
                                  int tid, long sess, byte[] sig) {

        // Write the protocol id bytes to the SMB header
        System.arraycopy(smb2HeaderSignature, 0, m_smbbuf, m_reqOffset, smb2HeaderSignature.length);

        // Initialize the SMB v2 response header
        setPosition( 4);

        // Pack the struct size, credit charge and status
        packWord( 64);
        packWord( cc);

        if ( sts != 0)
            packInt( sts);
        else
            packZeroInt();

        // Pack the command
        packWord( cmd.intValue());

        // Pack the credit request
        packWord( cr);

        // Pack the flags, next command offset and message id
        packInt( 1);
        packZeroInt();          // next command offset isn't set until we determine if this is a compound request

        if ( msgId != 0L)
            packLong( msgId);
        else
            packZeroLong();

        // Pack the process id, tree id and session id
        packZeroInt();      // set later in the request handling
        packInt( tid);
        packLong( sess);

        // Pack the signature bytes
        packZeroes( 16);
    }

    /**
     * Initialize the SMB V2 error header
     *
     * @param cmd PacketTypeV2
     * @param msgId long
     * @param treeId long
     * @param sessId long
     */
    public final void initErrorHeader( PacketTypeV2 cmd, long msgId, long treeId, long sessId) {

        // Write the protocol id bytes to the SMB header
        writeProtocolId();

        // Initialize the SMB v2 response header
        setPosition(4);

        // Pack the struct size, credit charge and status
        packWord( 64);
        packWord( 0x0001);

        packZeroInt();

        // Pack the command
        packWord( cmd.intValue());

        // Pack the credit request
        packZeroWord();

        // Pack the flags, next command offset and message id
        packInt( 3);
        packZeroInt();

        if ( msgId != 0L)
            packLong( msgId);
        else
            packZeroLong();

        // Pack the process id, tree id and session id
        packLong( treeId);
        packLong( sessId);

        // Pack the signature bytes
        packZeroes( 16);
    }

    /**
     * Pack the body of an error response, uses the reserved portion of the SMB packet as the data area
     * for the error response body
     */
    public final void packErrorBody() {

        // Reset the position to just past the SMB header, this is the start of the error packet
        setPosition( 64);

        // Pack the error response
        packWord( 9);           // [0] Structure size
        packZeroWord();         // [2] reserved
        packZeroInt();          // [4] byte count (for following error data)

        // Pack zeros for the rest of the error response, a flexible range of bytes
        // can be packed in the error data field
        packZeroByte();         // [8]
    }

    /**
     * Dump the SMB v2 packet details
     *
     * @param dumpData boolean
     * @param fullDetails boolean
     */
    public final void dumpPacket(boolean dumpData, boolean fullDetails) {

        // Dump the SMB V2 packet details
        System.out.print("** SMB V2 Packet Type: " + getCommand().name());
        if (( getFlags() & 0x01) != 0)
            System.out.println(" [Response]");
        else
            System.out.println();

        // Dump the SMB packet
        System.out.println("** SMB Packet Dump");
        System.out.println("Structure size: " + getStructureSize());
        System.out.println("Credit charge : " + getCreditCharge());
        System.out.println("Status        : 0x" + Integer.toHexString(getStatus()) + " - " + SMBErrorText.ErrorString(SMBErrorText.NTErr, getStatus()));
        System.out.println("Flags         : " + Integer.toBinaryString(getFlags()));
        System.out.println("Next command  : " + getNextCommand());
        System.out.println("Message Id    : " + getMessageId());
        System.out.println("Tree Id       : " + getTreeId());
        System.out.println("Session Id    : " + getSessionId());
    }

    /**
     * Unpack the create contexts from the packet
     *
     * @return CreateContextList
     */
    public final CreateContextList unpackCreateContexts() {

        // Unpack the create context offset/length in the packet
        int ctxOff = unpackInt();
        int ctxLen = unpackInt();

        // If there are create contexts attached to this packet, unpack them now
        CreateContextList ctxList = null;

        if ( ctxLen > 0) {

            // Create the create context list
            ctxList = new CreateContextList();

            // There are create contexts attached to this request
            setPosition( ctxOff);

            int nxtOff = 0;

            do {

                // Unpack the next offset and name
                nxtOff = unpackInt();
                String ctxName = unpackStringAt( ctxOff + unpackWord(), unpackInt(), false);

                // Unpack various fields for the current create context
                int dataOff = unpackWord();
                int dataLen = unpackInt();

                // Work out the create context type from the name
                try {

                    // Create the create context object
                    CreateContext ctx = CreateContextFactory.create( CreateContextType.valueOf( ctxName));

                    if ( ctx != null) {

                        // Read the data for the create context
                        ctx.readFrom( getBuffer(), ctxOff + dataOff + getOffset(), dataLen);

                        // Add the create context to the list
                        ctxList.addContext( ctx);
                    }
                }
                catch (IllegalArgumentException ex) {
                    Debug.println("unpackCreateContexts: Exception ex=" + ex);
                }

                // Update the create context offset, if there is another create context
                if ( nxtOff != 0) {
                    ctxOff += nxtOff;
                    setPosition(ctxOff);
                }
            } while (nxtOff != 0);
        }

        // Return the create context list
        return ctxList;
    }

    /**
     * Pack a create context list into the packet
     *
     * @param ctxList CreateContextList
     */
    public final void packCreateContexts(CreateContextList ctxList) {

        // If there are no create contexts then just pack two zeros int fields
        if (ctxList == null || ctxList.getCount() == 0) {
            packZeroInt();
            packZeroInt();
            return;
        }

        // Pack the create context offset, length filled in later
        int ctxOff      = getPosition();
        int ctxLenPos   = ctxOff + 4;

        packInt( ctxOff + 8);

        // Set the position for the create context data
        int ctxPos = ctxOff + 8;
        setPosition( ctxPos);

        // Pack the create contexts
        for (int i = 0; i < ctxList.getCount(); i++) {

            // Get the current create context
            CreateContext ctx = ctxList.getContext(i);

            // Get the create context data size
            int dataSize = ctx.getDataSize();

            if ( dataSize != -1) {

                // Get the name for the current create context, the header and name are padded to a multiple of 8 bytes
                String ctxName = ctx.getTypeName();
                int ctxLen = (ctxName.length() + 16 + 7) & 0xFFFFFFF8;

                // Pack the next offset for the current create context, 8 byte aligned
                int nextOff = ( ctxLen + dataSize + 7) & 0xFFFFFFF8;
                if ( i < ( ctxList.getCount() - 1))
                    packInt(nextOff);
                else
                    packZeroInt();

                // Pack the create context name offset and length
                packWord( 16);
                packWord(ctxName.length());

                // Reserved
                packZeroWord();

                // Pack the create context data offset, length and name
                packWord( ctxLen);                      // data offset
                packInt(dataSize);               // data length
                packString( ctxName, false, false);     // name

                // Set the position to the start of the create context data
                setPosition(ctxPos + ctxLen);

                // Allow the create context to write to the data buffer
                ctx.writeTo( getBuffer(), getAbsolutePosition());

                // Update the relative position as the create context data has been written into the packet
                ctxPos += i < ( ctxList.getCount() - 1) ? nextOff : ctxLen + dataSize;
                setPosition(ctxPos);
            }
        }

        // Update the create context list length field in the fixed length part of the reply
        int endPos = getPosition();
        setPosition( ctxLenPos);
        packInt(endPos - (ctxOff + 8));

        // Set the position back to the end of the packet
        setPosition(endPos);
    }

    /**
     * Calculate the credit charge for a response based on the payload size
     *
     * @param crdtReq int
     * @param payload int
     */
    public final void setCreditInfo(int crdtReq, int payload) {

        // Calculate the credit charge
        int charge = 1;

        if ( payload != -1) {

            // Calculate the credit charge assuming a 64K payload
            charge = ((payload - 1) / 65536) + 1;
        }

        // Set credit charge and request in the response
        setCreditCharge(charge);
        setCreditRequest(crdtReq);
    }

    /**
     * Update the pre-authentication integrity hash using the response packet details
     *
     * @param sess SMBSrvSession
     * @return boolean
     */
    public final boolean updatePreAuthHashForResponse(SMBSrvSession sess) {

        // Check if this is the session setup response
        String typ = "SetupResp";
        if ( getCommand() == PacketTypeV2.Negotiate)
            typ = "NegResp";

        // Update the pre-auth hash with the response details
        return updatePreAuthHash( sess, false, typ);
    }

    /**
     * Set the oplock owner details
     *
     * @param sess SMBSrvSession
     * @param oplock OpLockDetailsAdapter
     */
    public final void setOplockOwner(SMBSrvSession sess, OpLockDetailsAdapter oplock) {
        oplock.setOplockOwner( new Smb2OplockOwner( getSessionId(), getTreeId()));
    }

    /**
     * Copy the request header to the response
     *
     * @param smbPkt SMBSrvPacket
     */
    public final void copyHeader( SMBSrvPacket smbPkt) {

        // Get the request packet SMB v2 parser
        SMBv2Parser reqParser = (SMBv2Parser) smbPkt.getParser();
        if ( reqParser == null)
            throw new RuntimeException( "copyHeader(), V2 parser is null");

        // Copy the SMB v2 header from the request packet to the response
        System.arraycopy(reqParser.getBuffer(), reqParser.getOffset(), getBuffer(), getOffset(), 64);
    }

    /**
     * Update the pre-auth hash
     *
     * @param sess SMBSrvSession
     * @return boolean
     * @param useRcv boolean
     * @param typ String
     */
    public final boolean updatePreAuthHash( SMBSrvSession sess, boolean useRcv, String typ) {

        // Update the SHA-512 pre-authentication integrity hash using the packet details
        boolean updated = false;
        MessageDigest sha512 = (MessageDigest) sess.getSessionKey("V3PreAuthHashContext");
        byte[] preAuthHash = (byte[]) sess.getSessionKey("V3PreAuthHash");

        if ( sha512 != null && preAuthHash != null) {

            // Update the hash with the packet details
            int packetLen = useRcv ? getReceivedLength() - getOffset() : getLength();

            sha512.update( preAuthHash);
            sha512.update( getBuffer(), getOffset(), packetLen);

            // Replace the session preauth hash details
            preAuthHash = sha512.digest();

            sess.addSessionKey("V3PreAuthHash", preAuthHash);
            updated = true;

            // DEBUG
            if ( sess.hasDebug( SMBSrvSession.Dbg.NEGOTIATE)) {
                sess.debugPrintln( "SMB v3.11 PreAuthHash (" + typ + ")=" + HexDump.hexString( preAuthHash));
            }
        }

        // Return the updated flag
        return updated;
    }

    /**
     * Return the virtual circuit
     *
     * @return SMBVirtualCircuit
     */
    public final SMBVirtualCircuit getVirtualCircuit() { return virtualCircuit; }

    /**
     * Set the virtual circuit
     *
     * @param circuit SMBVirtualCircuit
     */
    public final void setVirtualCircuit(SMBVirtualCircuit circuit) { virtualCircuit = circuit; }

    /**
     * Decrypt the packet payload
     *
     * @param sess SMBSrvSession
     * @param encType EncryptionType
     * @param vcirc SMBVirtualCircuit
     * @return boolean
     */
    public final boolean decryptPacket(SMBSrvSession sess, SetInfoRequest.EncryptionType encType, SMBVirtualCircuit vcirc) {

        // Check if the packet is encrypted
        if ( encType == SetInfoRequest.EncryptionType.NONE)
            return false;

        // Check if the input virtual circuit has been set
        if ( vcirc == null) {

            // DEBUG
            if ( sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                sess.debugPrintln("Session virtual circuit is null in decryptPacket()");
            return false;
        }
        else if (decrypted) {
            // DEBUG
            if ( sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                sess.debugPrintln("Packet already decrypted");

            // Set the message offset and position, packet is already decrypted
            setOffset( transformOffset + 52);
            setPosition( 0);
            return true;
        }

        // Retrieve the decryption key and cipher from the virtual circuit
        SecretKeySpec encKey = (SecretKeySpec) vcirc.getAttribute("V3DecryptionKey");
        AEADBlockCipher cipher = (AEADBlockCipher) vcirc.getAttribute("V3DecryptionCipher");

        // Build the nonce bytes from the encryption block
        byte[] nonce = getNonce( encType);

        // Setup the decryption status
        boolean decOK = false;

        // Get the payload length
        int payLen = DataPacker.getIntelInt( m_smbbuf, transformOffset + 36);

        // If the received packet does not have enough space for the decrypted data then allocate a new buffer
        byte[] buf = getBuffer();
        int dataOff = transformOffset + 52;
        int bufOff = dataOff;

        // Check that the payload length is within the received data
        if ( payLen < 0 || payLen > getReceivedLength() - dataOff) {

            // DEBUG
            if ( sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                sess.debugPrintln("Invalid encrypted payload length=" + payLen + " in decryptPacket()");
            return false;
        }

        if ( getBuffer().length < ( payLen + 16 + 52 + getOffset())) {

            // Allocate a seperate buffer for the decrypted data
            buf = new byte[payLen + 16];
            bufOff = 0;

            // Copy the encrypted payload data to the start of the buffer
            System.arraycopy(getBuffer(), dataOff, buf, bufOff, payLen);

            // DEBUG
            if (sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                sess.debugPrintln("Using seperate buffer for decrypt");
        }

        // Copy the signature bytes from the packet into the payload buffer, the signature
        // bytes are expected at the end of the data block
        System.arraycopy(m_smbbuf, transformOffset + 4, buf, bufOff + payLen, 16);

        // Decrypt the payload
        int msgLen = 0;

        synchronized (cipher) {

            try {

                // Initialize the cipher for decryption
                cipher.init(false, new AEADParameters(new KeyParameter(encKey.getEncoded()), 128, nonce, null));

                // Add the transform header as associated data
                cipher.processAADBytes(getBuffer(), transformOffset + 20, 32);

                if ( encType == SetInfoRequest.EncryptionType.AES_128_CCM) {

                    // AES/CCM encryption
                    CCMBlockCipher ccmCipher = (CCMBlockCipher) cipher;
                    ccmCipher.processPacket(buf, bufOff, payLen + 16, buf, bufOff);

                } else {

                    // AES/GCM encryption
                    msgLen = cipher.processBytes(buf, bufOff, payLen + 16, buf, bufOff);
                    cipher.doFinal(buf, msgLen + bufOff);
                }

                // Copy the decrypted data from a separate buffer back into the packet
                if ( buf != getBuffer())
                    System.arraycopy( buf, bufOff, getBuffer(), dataOff, payLen);

                decOK = true;

                // Update the message offset to point to the start of the decrypted message SMB header, update the position
                setOffset( getOffset() + 52);
                setPosition( 0);

                decrypted = true;
            } catch (Exception ex) {

                // DEBUG
                if (sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                    sess.debugPrintln("Error during decrypt: " + ex);
                sess.debugPrintln(ex);
            }
        }

        // Return the decryption status
        return decOK;
    }

    /**
     * Encrypt the packet payload
     *
     * @param sess SMBSrvSession
     * @param encType EncryptionType
     * @param vcirc SMBVirtualCircuit
     * @return boolean
     * @exception NonceExhaustedException Required nonce values have been exhausted
     */
    public final boolean encryptPacket(SMBSrvSession sess, SetInfoRequest.EncryptionType encType, SMBVirtualCircuit vcirc)
        throws NonceExhaustedException {

        // Check if packet encryption is required
        if ( encType == SetInfoRequest.EncryptionType.NONE)
            return false;

        // DEBUG
        if (vcirc == null && sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
            sess.debugPrintln("Session virtual circuit is null in encryptPacket()");

        if (sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
            sess.debugPrintln("Encrypt packet: (before) cmd=" + getCommand().name());

        // Get the required encryption objects from the virtual circuit
        SecretKeySpec encKey = (SecretKeySpec) vcirc.getAttribute( "V3EncryptionKey");
        AEADBlockCipher cipher = (AEADBlockCipher) vcirc.getAttribute( "V3EncryptionCipher");
        NonceGenerator nonceGen = (NonceGenerator) vcirc.getAttribute( "V3NonceGenerator");
        boolean encOK = false;

        // Get the message size
        int msgSize = m_pos;

        // Encrypt the packet payload
        synchronized (cipher) {

            // Set the protocol id for the encryption header
            System.arraycopy(smb2TransformSignature, 0, m_smbbuf, transformOffset, smb2TransformSignature.length);

            // Generate the nonce bytes and save in the packet
            nonceGen.writeNonce( getBuffer(), transformOffset + 20);

            // Extract the generated nonce bytes from the packet
            byte[] nonce = getNonce( encType);

            // Fill in the rest of the encryption block
            DataPacker.putIntelInt( msgSize, m_smbbuf, transformOffset + 36);
            DataPacker.putZeros( m_smbbuf, transformOffset + 40, 2);
            DataPacker.putIntelInt( 1, m_smbbuf, transformOffset + 42);
            long sessId = CircuitKeys.packKey(vcirc.getId(), sess.getSessionId());
            DataPacker.putIntelLong( sessId, m_smbbuf, transformOffset + 44);

            // Initialize the cipher for encryption
            cipher.init(true, new AEADParameters(new KeyParameter(encKey.getEncoded()), 128, nonce, null));

            // Add the transform header as associated data
            cipher.processAADBytes(getBuffer(), transformOffset + 20, 32);

            // Encrypt the payload in place, if there is space
            int msgLen = 0;
            int dataOff = transformOffset + 52;
            int bufOff = dataOff;
            byte[] encData = getBuffer();

            // Check if the buffer has space for the encryption bytes
            boolean useTmpBuffer = false;

            if (getBuffer().length < (msgSize + 16 + 52 + 4)) {

                // Allocate a seperate buffer for the encrypted data
                encData = new byte[msgSize + 16];
                bufOff = 0;
                useTmpBuffer = true;

                // DEBUG
                if (sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                    sess.debugPrintln("Using seperate buffer for encrypt");
            }

            try {

                // Check if we are using AES/CCM encryption
                if ( encType == SetInfoRequest.EncryptionType.AES_128_CCM) {

                    // AES/CCM encryption
                    CCMBlockCipher ccmCipher = (CCMBlockCipher) cipher;

                    if ( sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                        sess.debugPrintln( "Encrypt CCM from=" + dataOff + ", length=" + msgSize + ", bufLen=" + getBuffer().length);

                    ccmCipher.processPacket( getBuffer(), dataOff, msgSize, encData, bufOff);
                }
                else {

                    // AES/GCM encryption
                    if ( sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                        sess.debugPrintln( "Encrypt GCM from=" + dataOff + ", length=" + msgSize + ", bufLen=" + getBuffer().length);

                    msgLen = cipher.processBytes(getBuffer(), dataOff, msgSize, encData, bufOff);
                    cipher.doFinal(encData, msgLen + bufOff);
                }

                // Save the authentication signature
                System.arraycopy(encData, bufOff + msgSize, getBuffer(), transformOffset + 4, 16);

                // If the packet is in a separate buffer then copy the encrypted data back into the request/response buffer
                if (useTmpBuffer) {
                    System.arraycopy(encData, bufOff, getBuffer(), dataOff, msgSize);
                }

                if ( sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION)) {
                    sess.debugPrintln( "Generated signature (encrypt) " + HexDump.hexString( getBuffer(), transformOffset + 4, 16, " "));
                }

                // Update the packet data length
                setPosition( msgSize);
                encOK = true;

                if ( sess.hasDebug( SMBSrvSession.Dbg.ENCRYPTION))
                    sess.debugPrintln( "Encrypted packet length=" + getLength() + ", msgSize=" + msgSize);
            }
            catch (Exception ex) {

                // DEBUG
                if (sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION))
                    sess.debugPrintln("Error during encrypt: " + ex);
                sess.debugPrintln( ex);
            }
        }

        if (sess.hasDebug(SMBSrvSession.Dbg.ENCRYPTION)) {
            sess.debugPrintln("Encrypt packet: (after) msgSize=" + msgSize);
            HexDump.Dump( getBuffer(), msgSize + 4 + 52, 0);
        }

        // Return the encryption status
        return encOK;
    }

}
