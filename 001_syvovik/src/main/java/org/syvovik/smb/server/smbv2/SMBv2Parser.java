package org.syvovik.smb.server.smbv2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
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
import org.syvovik.smb.server.smbv2.createctx.PreviousVersionContext;
import org.syvovik.smb.server.smbv2.createctx.SetInfoParams;
import org.syvovik.smb.server.smbv2.createctx.CreateContextName;
import org.syvovik.smb.server.smbv2.config.SMBV2ConfigSection;
import org.syvovik.util.DataPacker;
import org.syvovik.util.HexDump;

/**
 * SMBv2 Packet Parser Class
 *
 */
public final class SMBv2Parser extends SMBParser {

    // SMBv2 magic, version bytes
    private static final byte[] smb2Magic = {(byte) 0xFE, (byte) 'S', (byte) 'M', (byte) 'B'};

    // SMBv2 transform packet magic
    private static final byte[] transformMagic = {(byte) 0xFD, (byte) 'S', (byte) 'M', (byte) 'B'};

    // Compound replies, save the SMB header offsets
    private List offsetStack;

    // Pre-auth hash has been updated
    private boolean preAuthHashed = false;

    // Encryption parameters
    private int transformOffset;
    private SMB2VirtualCircuit virtualCircuit;

    // Packet has been decrypted
    private boolean decrypted = false;

    /**
     * Class constructor.
     *
     * @param buf  byte[]
     * @param pos  int
     */
    public SMBv2Parser(byte[] buf, int pos) {
        super(buf, pos);

        m_reqOffset = 4;
        transformOffset = 4;
    }

    /**
     * Return the SMB dialect
     *
     * @return String
     */
    public final String getName() { return "SMBv2"; }

    /**
     * Return the packet version
     *
     * @return Version
     */
    @Override
    public final SMBSrvPacket.Version isType() { return SMBSrvPacket.Version.V2; }

    /**
     * Return the SMB packet as a short string.
     *
     * @return String
     */
    public final String toShortString() {
        StringBuffer str = new StringBuffer();

        str.append("[V2 cmd=");
        str.append(getPacketType().name());
        str.append("]");

        return str.toString();
    }

    /**
     * Check if the packet type is valid for this parser.
     *
     * @param pktlen      int Packet length
     * @param maxlen      int Maximum packet length
     * @return boolean True if the packet is valid for this parser, else false
     */
    public final boolean checkPacketIsValid(int pktlen, int maxlen) {

        // Check for the SMBv2 header, \\FESMB
        for (int i = 0; i < 4; i++) {
            if (m_smbbuf[m_reqOffset + i] != smb2Magic[i])
                return false;
        }

        return true;
    }

    /**
     * Build a success response.
     */
    public final void packSuccessRespone() {
        setStatus(0);
        setResponse();
    }

    /**
     * Build an error response with no body
     *
     * @param errorClass int
     * @param errorCode int
     * @param handler ProtocolHandler
     */
    public final void buildErrorResponse(int errorClass, int errorCode, ProtocolHandler handler) {

        // Check if the error class is valid
        if (errorClass != 6)
            throw new RuntimeException("SMB V2 requires NTErr class");

        // Add the error code to the response header
        setStatus(errorCode);
        setResponse();

        setCreditCharge(0);

        setPosition(64);
        packWord(0x0009);
        packZeroes(6);

        // Check if the dialect is earlier than SMB 3.1.1
        if (handler.getDialect() < 13) {

            // Check the returned error code type
            switch (errorCode) {

                case 259:
                    packByte(33);
                    break;

                default:
                    packZeroes(1);
                    break;
            }
        }
        else {
            packInt(0);
            packInt(0);
        }
    }

    /**
     * Copy the virtual circuit from another parser instance
     *
     * @param v2Parser SMBv2Parser
     */
    public final void copyCircuitFrom(SMBv2Parser v2Parser) {
        virtualCircuit = v2Parser.virtualCircuit;
    }

    /**
     * Check if the pre-auth hash has been updated
     *
     * @return boolean
     */
    public final boolean isPreAuthHashed() {
        return preAuthHashed;
    }

    /**
     * Set/clear the pre-auth hash flag
     *
     * @param hashed boolean
     */
    public final void setPreAuthHashed(boolean hashed) {
        preAuthHashed = hashed;
    }

    /**
     * Parser the negotiate request from the client to determine the SMB dialect that the client
     * would like to use from the list offered.
     *
     * @param sess Server session
     * @return NegotiateContext
     */
    @Override
    public final NegotiateContext parseNegotiateRequest(SMBSrvSession sess) {

        // Check the received negotiate packet
        if (getStructureSize() != 64 || getPacketType() != PacketTypeV2.Negotiate || getReceivedLength() < 100)
            throw new SMBSrvException(-1073741811);

        // Reset the buffer position, and validate the request structure size
        setPosition(64);

        if (unpackWord() != 36)
            throw new SMBSrvException(-1073741811);

        NegotiateContextSMB2 negCtx = new NegotiateContextSMB2();

        int dialectCount    = unpackWord();
        int secMode         = unpackWord();
        skipBytes(2);       // reserved
        int capabs          = unpackInt();

        UUID clientGuid     = new UUID( getBuffer(), getPosition());
        setPosition(100);

        negCtx.setMessageId(getMessageId());
        negCtx.setProcessId(getProcessId());
        negCtx.setSecurityMode(secMode);
        negCtx.setClientGUID(clientGuid);
        negCtx.setCapabilities(capabs);
        negCtx.setPriority(getPriority());

        // Get the SMB dialects that the client has offered
        boolean v311Start = false;

        for (int i = 0; i < dialectCount; i++) {
            int smbVer = unpackWord();
            int dialect = Dialect.SMB2DialectToId(smbVer);

            if (dialect != -1) {
                negCtx.getDialects().AddDialect(dialect);
                if (dialect == 13)
                    v311Start = true;
            }
        }

        // If SMB 3.1.1 has been specified check for the contexts
        if (v311Start) {

            // Save the request buffer offset/length so that the SHA-512 hash can be generated
            int offset = getOffset();
            int len = getReceivedLength() - offset;

            // Get the offset to the negotiate contexts
            setPosition(92);
            int ctxPos = readDword();
            int ctxCount = unpackWord();

            // Set the position to the start of the contexts
            setPosition(ctxPos);

            // Unpack the contexts
            while (ctxCount-- > 0) {

                // Get the context type, skip the data length and the reserved int
                int ctxType = unpackWord();
                unpackWord();
                skipInt();

                // Parse/validate the context data
                switch (ctxType) {

                    // Preauth integrity capabilities
                    case 1:

                        // Get the salt count, salt length and hash algorithm
                        int saltCnt = unpackWord();
                        int saltLen = unpackWord();
                        int hashCnt = unpackWord();

                        while (saltCnt-- > 1)
                            skipInt();

                        unpackBytes(saltLen);

                        negCtx.setHashAlgorithm(hashCnt);
                        break;

                    // Encryption capabilities
                    case 2:

                        int cipherCnt = unpackWord();
                        while (cipherCnt-- > 0)
                            negCtx.addCipher(unpackWord());

                        break;
                }

                // Move to the next context
                setPosition((getPosition() + 7) & 0xFFFFFFF8);
            }

            // DEBUG
            if (sess.hasDebug(32)) {
                if ( negCtx.hasHashAlgorithm())
                    sess.debugPrintln("SMB v3.11 PreAuth hash alg=0x" + Integer.toHexString(negCtx.getHashAlgorithm()));
                if (negCtx.getCipherCount() > 0)
                    sess.debugPrintln("SMB v3.11 Encryption capabilities ciphers=" + negCtx.getCiphers());
            }

            // Make sure the hash algorithm is valid
            if ( negCtx.hasHashAlgorithm() == false || negCtx.getHashAlgorithm() != 1)
                throw new SMBSrvException(-1073741811);

            try {

                // Create the SHA-512 digest for the session
                MessageDigest sha512;
                sha512 = MessageDigest.getInstance("SHA-512");

                byte[] initPreHash = new byte[64];
                sha512.update(initPreHash);
                sha512.update(getBuffer(), offset, len);

                byte[] hash = sha512.digest();

                // Store the hash context and hash
                sess.addSessionKey("V3PreAuthHashContext", sha512);
                sess.addSessionKey("V3PreAuthHash", hash);

                preAuthHashed = true;

                if ( sess.hasDebug(32))
                    sess.debugPrintln("SMB v3.11 PreAuthHash (Neg Req)=" + HexDump.hexString(hash));
            }
            catch (Exception ex) {
                throw new SMBSrvException(-1073741811);
            }
        }

        // Return the parsed negotiate context
        return negCtx;
    }

    /**
     * Return the next session state based on the dialect that has been selected.
     *
     * @param dialect int
     * @return SessionState
     */
    public final SessionState nextStateForDialect(int dialect) {

        // Dialect id 10 stays in the negotiate state
        if (dialect == 10)
            return SessionState.SMB_NEGOTIATE;
        return SessionState.SMB_SESSSETUP;
    }

    /**
     * Pack a negotiate response SMB
     *
     * @param srv     SMBServer
     * @param sess     SMBSrvSession
     * @param respSMB SMBSrvPacket
     * @param dialect int
     * @param negCtx  NegotiateContext
     */
    @Override
    public final void packNegotiateResponse( SMBServer srv, SMBSrvSession sess, SMBSrvPacket respSMB, int dialect, NegotiateContext negCtx) {

        // Convert the dialect to a SMBv2 dialect
        int idx = Dialect.SMB2IdToDialect(dialect);
        if ( idx == -1)
            throw new SMBSrvException(-1073741811);

        // If the context is not an SMB v2 context then build an SMB v1 negotiate response
        NegotiateContextSMB2 v3NegCtx = null;

        if (negCtx instanceof NegotiateContextSMB2)
            v3NegCtx = (NegotiateContextSMB2) negCtx;
        else if (dialect <= 7) {
            respSMB.setParser( SMBSrvPacket.Version.V1);
            respSMB.getParser().packNegotiateResponse(srv, sess, respSMB, dialect, negCtx);
            return;
        }

        // Check if any SMB v3.1.1 contexts should be returned
        int ctxCnt = 0;

        if ( dialect == 13 && v3NegCtx != null) {

            if ( v3NegCtx.hasHashAlgorithm())
                ctxCnt++;
            if ( v3NegCtx.getCipherCount() > 0)
                ctxCnt++;
        }

        // Build the negotiate response
        long msgId  = 0L;
        int pversion = 0;

        if (v3NegCtx != null) {
            msgId = v3NegCtx.getMessageId();
            pversion = v3NegCtx.getProcessId();
        }

        writeHeaderSimple(PacketTypeV2.Negotiate, msgId, 0, 0L);
        setProcessId(pversion);

        setCreditResponse(1);
        setPosition(64);

        packWord(65);

        // Build the security mode response
        int secMode = 0x01;     // NegotiateSigningEnabled

        // Check if packet signing is required
        SMBV2ConfigSection v2Config = (SMBV2ConfigSection) srv.getConfiguration().getConfigSection("SMBv2");

        if (v2Config != null && v2Config.isPacketSigningRequired())
            secMode += 0x02;    // NegotiateSigningRequired

        packWord(secMode);
        packWord(idx);
        packWord( ctxCnt);

        byte[] srvGuid = sess.getSMBServer().getServerGUID().getBytes();
        packBytes(srvGuid);

        packInt(negCtx.getCapabilities());

        // Pack the maximum transaction size/read/write
        int maxSize = srv.getPacketPool().getLargestSize();
        maxSize -= 113;

        packInt(maxSize);
        packInt(maxSize);
        packInt(maxSize);

        // Pack the current server time
        packLong(NTTime.toNTTime(System.currentTimeMillis()));

        // Pack the server start time
        packLong(NTTime.toNTTime(srv.getStartupTime()));

        // Store the security buffer offset and the negotiate context offset field position
        int secBufOff = m_pos + 8;
        int secBufPtr = m_pos + 4;

        // Pack the security buffer parameters
        ISMBAuthenticator auth = srv.getSMBAuthenticator();

        if (auth.usingSPNEGO() && auth.getNegTokenInit() != null) {

            // Get the SPNEGO security blob via the authenticator
            byte[] secBlob = auth.getNegTokenInit();

            // Pack the security blob offset and length
            packWord(secBufOff);
            packWord(secBlob.length);

            // Pack the security buffer
            packInt(0);
            packBytes(secBlob);

            // Check if there are any negotiate contexts
            if ( ctxCnt > 0) {

                // Pad to an eight byte boundary
                int ctxOff = ((getPosition() + 7) & 0xFFFFFFF8);
                setPosition( secBufPtr);

                // Store the padded offset to the context list
                packInt(ctxOff);

                setPosition(ctxOff);

                // Pack the SMB v3.11 pre-auth integrity capabilities
                if ( v3NegCtx.hasHashAlgorithm() && v3NegCtx.hasSalt()) {

                    // Pack the context header
                    byte[] cipherSalt = v3NegCtx.getSalt();

                    packWord(1);
                    packWord(6 + cipherSalt.length);
                    writeZeroInt();

                    // Pack the hash algorithm list
                    packWord(1);
                    packWord(cipherSalt.length);
                    packWord( v3NegCtx.getHashAlgorithm());

                    // Pack the salt value
                    packBytes(cipherSalt);
                }

                // Pad to an eight byte boundary
                setPosition((getPosition() + 7) & 0xFFFFFFF8);

                // Pack the SMB v3.11 encryption capabilities list
                if ( v3NegCtx.getCipherCount() > 0) {

                    // Pack the context header
                    packWord(2);
                    packWord(( v3NegCtx.getCipherCount() << 1) + 2);
                    writeZeroInt();

                    // Pack the cipher list
                    packWord( v3NegCtx.getCipherCount());

                    for ( Integer cipher : (List<Integer>) v3NegCtx.getCiphers())
                        packWord( cipher);
                }
            }
        }
        else
            throw new SMBSrvException(-1073741637);

        // Update the session capabilities
        sess.setServerCapabilities( negCtx.getCapabilities());

        // Update the pre-auth hash
        if ( preAuthHashed)
            updatePreAuthHashForResponse(sess);
    }

    /**
     * Set the response bit in the flags
     */
    public final void setResponse() {

        int flags = getFlags();
        setFlags( flags | 0x0001);
    }

    /**
     * Get the receive packet sequence length
     *
     * @return int
     */
    public final int getLength()
    {
        return m_pos + m_reqOffset - 4;
    }

    /**
     * Return the remaining data length in the receive buffer
     *
     * @return int
     */
    public final int getRemainingLength()
    {
        return m_endpos - (m_pos + m_reqOffset);
    }

    /**
     * Return the error class code from a received packet
     *
     * @return int
     */
    public final int getErrorClass()
    {
        return 6;
    }

    /**
     * Return the error code, or zero if no error
     *
     * @return int
     */
    public final int getErrorCode()
    {
        return getStatus();
    }

    /**
     * Return the flag to indicate if the error code is 16bit DOS or 32bit NT
     *
     * @return boolean
     */
    public final boolean isLongErrorCode()
    {
        return true;
    }

    /**
     * Get the structure size value
     *
     * @return int
     */
    public final int getStructureSize() {
        return DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 4);
    }

    /**
     * Get the credit charge value
     *
     * @return int
     */
    public final int getCreditCharge() {
        return DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 6);
    }

    /**
     * Get the status value
     *
     * @return  int
     */
    public final int getStatus() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 8);
    }

    /**
     * Return the packet type
     *
     * @return PacketTypeV2
     */
    public final PacketTypeV2 getPacketType() {
        return PacketTypeV2.fromInt(DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 12));
    }

    /**
     * Return the requested credits
     *
     * @return int
     */
    public final int getCredits() {
        return DataPacker.getIntelShort(m_smbbuf, m_reqOffset + 14);
    }

    /**
     * Get the flags value
     *
     * @return int
     */
    public final int getFlags() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 16);
    }

    /**
     * Check if a particular flag is set
     *
     * @param flg int
     * @return boolean
     */
    public final boolean hasFlag(int flg) {
        if (( getFlags() & flg) != 0)
            return true;
        return false;
    }

    /**
     * Check if the request has a next command offset
     *
     * @return boolean
     */
    public final boolean hasNextCommand() {
        if ( getNextCommand() != 0)
            return true;
        return false;
    }

    /**
     * Get the next command offset value
     *
     * @return int
     */
    public final int getNextCommand() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 20);
    }

    /**
     * Advance to the next command in a compounded request
     *
     * @return boolean
     */
    public final boolean advanceToNextCommand() {

        // Check if there is a next command
        if ( hasNextCommand() == false)
            return false;

        // Create the offset stack is needed
        if ( offsetStack == null)
            offsetStack = new ArrayList();

        // Save the offset of the current command, and the request offset
        offsetStack.add(m_reqOffset);
        offsetStack.add(m_pos);

        // Update the request header offset and offset within the SMB V2 header
        m_reqOffset += getNextCommand();

        // Request has been advanced to the next command
        return true;
    }

    /**
     * Restore the request offset to the previous command header
     *
     * @return boolean
     */
    public final boolean restoreCompoundState() {

        // Check if there is a compound offset
        if (offsetStack == null || offsetStack.size() == 0)
            return false;

        // Restore the previous offsets
        m_pos = (Integer) offsetStack.remove(offsetStack.size() - 1);
        m_reqOffset = (Integer) offsetStack.remove(offsetStack.size() - 1);

        // Previous command state has been restored
        return true;
    }

    /**
     * Start of a compound response, save the current SMB command
     * position
     */
    public final void beginCompoundResponse() {

        // Calculate the start position of this command in the compounded response buffer
        int cmdPos = (getPosition() + 7) & 0xFFFFFFF8;

        // Create the offset stack is needed
        if ( offsetStack == null)
            offsetStack = new ArrayList();

        // Save the offset of the current command
        offsetStack.add(m_reqOffset);
        offsetStack.add(m_pos);

        // Set the next command offset field within the current header
        setNextCommand(cmdPos);

        // If the compound depth is greater than one set the related operation flag in the header
        if ( offsetStack.size() > 2)
            setFlags( getFlags() | 0x0004);

        // Update the offset to the current compound command
        m_reqOffset += cmdPos;

        // Reset the parser position within the current command response
        setPosition(0);
    }

    /**
     * Return the message id of the received request
     *
     * @return long
     */
    public final long getMessageId() {
        return DataPacker.getIntelLong(m_smbbuf, m_reqOffset + 24);
    }

    /**
     * Return the process id of the received request
     *
     * @return int
     */
    public final int getProcessId() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 32);
    }

    /**
     * Return the tree id of the received request
     *
     * @return int
     */
    public final int getTreeId() {
        return DataPacker.getIntelInt(m_smbbuf, m_reqOffset + 36);
    }

    /**
     * Return the session id of the received request
     *
     * @return long
     */
    public final long getSessionId() {
        return DataPacker.getIntelLong(m_smbbuf, m_reqOffset + 40);
    }

    /**
     * Return the request packet priority
     *
     * @return int
     */
    public final int getPriority() {

        int flags = getFlags();
        return (flags & 0x70) >> 4;
    }

    /**
     * Return the packet signature
     *
     * @return byte[]
     */
    public final byte[] getSignature() {

        byte[] sig = null;

        if (( getFlags() & 0x0008) != 0) {

            // Read the packet signature from the packet header
            sig = new byte[16];

            System.arraycopy(m_smbbuf, (m_reqOffset + 48), sig, 0, 16);
        }

        return sig;
    }

    /**
     * Return the async id for the request/session
     *
     * @return long
     */
    public final long getAsyncId() {
        return DataPacker.getIntelLong( m_smbbuf, m_reqOffset + 32);
    }

    /**
     * Check if the packet is signed
     *
     * @return boolean
     */
    public final boolean isSigned() {
        if (( getFlags() & 0x0002) != 0)
            return true;
        return false;
    }

    /**
     * Return the transform header offset
     *
     * @return int
     */
    public final int getTransformOffset() {
        return transformOffset;
    }

    /**
     * Get the nonce from the current packet
     *
     * @param encAlg EncryptionAlgorithm
     * @return byte[]
     */
    private byte[] getNonce(EncryptionAlgorithm encAlg) {

        int nonceLen = encAlg == EncryptionAlgorithm.AES_128_CCM ? 11 : 12;

        byte[] nonce = new byte[ nonceLen];
        System.arraycopy(m_smbbuf, transformOffset + 20, nonce, 0, nonceLen);

        return nonce;
    }

    /**
     * Return the session id from an encrypted SMB v2 packet
     *
     * @return long
     */
    public final long getTransformSessionId() {
        return DataPacker.getIntelLong(m_smbbuf, transformOffset + 44);
    }

    /**
     * Return the parser current write position, this will be the size of the packet
     *
     * @return int
     */
    public final int getWritePosition() {
        return m_pos;
    }

    /**
     * Return the absolute packet position
     *
     * @return int
     */
    public final int getAbsolutePosition() {
        return m_pos + m_reqOffset;
    }

    /**
     * Return a value aligned to a four byte boundary
     *
     * @param len int
     * @return int
     */
    public static int align4(int len) {
        return (len + 3) & 0xFFFFFFFC;
    }

    /**
     * Pad the packet to an 8 byte aligned
     */
    public final void padToEightAligned() {

        // Pad the packet to an 8 byte boundary, allowing for the four byte offset
        int podCnt = (((m_pos + 7) + 4) & 0xFFFFFFF8) - 4 - m_pos;
        if ( podCnt > 0) {
            packZeroes( podCnt);
        }
    }

    /**
     * Reset the packet position to the start of the SMBv2 data (after the 64byte header)
     */
    public final void resetToBody() {
        m_pos = 64;
    }

    /**
     * Set the parser position within the current SMBv2 header body
     */
    public final void resetBodyPosition() {
        m_pos = 64;
    }

    /**
     * Write the protocol id (FESMB)
     */
    public final void writeProtocolId() {
        System.arraycopy(smb2Magic, 0, m_smbbuf, m_reqOffset, 4);
    }

    /**
     * Set the credit charge
     *
     * @param credits int
     */
    public final void setCreditCharge(int credits) {
        DataPacker.putIntelShort(credits, m_smbbuf, m_reqOffset + 6);
    }

    /**
     * Set the status code
     *
     * @param status int
     */
    public final void setStatus(int status) {
        DataPacker.putIntelInt(status, m_smbbuf, m_reqOffset + 8);
    }

    /**
     * Set the command type
     *
     * @param cmd int
     */
    public final void setCommand(int cmd) {
        DataPacker.putIntelInt(cmd, m_smbbuf, m_reqOffset + 12);
    }

    /**
     * Set the credit response
     *
     * @param credits int
     */
    public final void setCreditResponse(int credits) {
        DataPacker.putIntelShort(credits, m_smbbuf, m_reqOffset + 14);
    }

    /**
     * Set the flags for the packet
     *
     * @param flags int
     */
    public final void setFlags(int flags) {
        DataPacker.putIntelInt(flags, m_smbbuf, m_reqOffset + 16);
    }

    /**
     * Set the offset to the next command in a compounded request
     *
     * @param offset int
     */
    private final void setNextCommand(int offset) {
        DataPacker.putIntelInt(offset, m_smbbuf, m_reqOffset + 20);
    }

    /**
     * Clear the next command offset
     */
    public final void clearNextCommand() {
        setNextCommand(0);
    }

    /**
     * Set the message id
     *
     * @param id long
     */
    public final void setMessageId(long id) {
        DataPacker.putIntelLong(id, m_smbbuf, m_reqOffset + 24);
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
     * Set the tree id for the response
     *
     * @param id int
     */
    public final void setTreeId(int id) {
        DataPacker.putIntelInt(id, m_smbbuf, m_reqOffset + 36);
    }

    /**
     * Set the server assigned session id
     *
     * @param sessId long
     */
    public final void setSessionId(long sessId) {
        DataPacker.putIntelLong(sessId, m_smbbuf, m_reqOffset + 40);
    }

    /**
     * Set the packet signature
     *
     * @param sig byte[]
     */
    public final void setSignature(byte[] sig) {

        if ( sig == null) {

            // Clear the signature
            for ( int i = 0; i < 16; i++)
                m_smbbuf[ m_reqOffset + 48 + i] = (byte) 0;

        }
        else {

            // Set the packet signature
            System.arraycopy(sig, 0, m_smbbuf, m_reqOffset + 48, 16);
        }
    }

    /**
     * Set the priority for the packet
     *
     * @param pri int
     */
    public final void setPriority(int pri) {
        setFlags(getFlags() | ((pri << 4) & 0x70));
    }

    /**
     * Set the transform header offset
     *
     * @param offset int
     */
    public final void setTransformOffset(int offset) {
        transformOffset = offset;
    }

    /**
     * Set the credit charge and response for a packet
     *
     * @param credits      Credits requested in response
     * @param maxPayloadSize Maximum payload size to allow credits for
     */
    public final void setCredits(int credits, int maxPayloadSize) {

        // Set the credit charge for the response
        int chargeCredits = 1;
        if ( maxPayloadSize != -1)
            chargeCredits = ((maxPayloadSize - 1) / 65536) + 1;

        // Set the credit charge and response
        setCreditCharge( chargeCredits);
        setCreditResponse( credits);
    }

    /**
     * Update the pre-authentication integrity hash value after the response has been built
     *
     * @param sess      SMBSrvSession
     * @return boolean
     */
    public final boolean updatePreAuthHashForResponse(SMBSrvSession sess) {

        // Update the pre-authentication integrity hash
        String logType = getPacketType() == PacketTypeV2.Negotiate ? "NegResp" : "SetupResp";
        return updatePreAuthHash(sess, false, logType);
    }

    /**
     * Set the oplock or lease details from the received packet details
     *
     * @param sess SMBSrvSession
     * @param oplock OpLockDetailsAdapter
     */
    public final void setOplockOwner(SMBSrvSession sess, OpLockDetailsAdapter oplock) {

        // Create the owner details
        oplock.setOplockOwner(new OpLockOwnerV2( getSessionId(), getTreeId()));
    }

    /**
     * Copy the header details from the specified packet
     *
     * @param pkt Packet whose header is to be copied to this packet
     */
    public final void copyHeader(SMBSrvPacket pkt) {

        // Get the SMB v2 parser
        SMBv2Parser v2Pkt = (SMBv2Parser) pkt.getParser();

        if (v2Pkt == null)
            throw new RuntimeException("copyHeader(), V2 parser is null");

        // Copy the SMB v2 header
        System.arraycopy( v2Pkt.getBuffer(), v2Pkt.getOffset(), getBuffer(), getOffset(), 64);
    }

    /**
     * Update the pre-authentication integrity hash value
     *
     * @param sess      SMBSrvSession
     * @param fromReq   boolean
     * @param typeForLog String
     * @return boolean
     */
    public final boolean updatePreAuthHash(SMBSrvSession sess, boolean fromReq, String typeForLog) {

        // Get the pre-auth hash context/for this session
        MessageDigest sha512 = (MessageDigest) sess.getSessionKey("V3PreAuthHashContext");
        byte[] preAuthHash = (byte[]) sess.getSessionKey("V3PreAuthHash");

        boolean updated = false;

        if (sha512 != null && preAuthHash != null) {

            // Get the received packet, or response packet, buffer offset and data length
            int offset = getOffset();
            int len = fromReq ? getReceivedLength() - offset : getLength();

            // Generate the next hash using the hash context
            sha512.update(preAuthHash);
            sha512.update(getBuffer(), offset, len);

            byte[] hash = sha512.digest();

            // Update the session setup hash value
            sess.addSessionKey("V3PreAuthHash", hash);

            // DEBUG
            if (sess.hasDebug(32))
                sess.debugPrintln("SMB v3.11 PreAuthHash (" + typeForLog + ")=" + HexDump.hexString(hash));

            // Indicate that the pre-auth integrity hash has been updated
            updated = true;
        }

        // Return the updated status flag
        return updated;
    }

    /**
     * Get the associated virtual circuit
     *
     * @return SMB2VirtualCircuit
     */
    public final SMB2VirtualCircuit getVirtualCircuit() { return virtualCircuit; }

    /**
     * Set the associated virtual circuit
     *
     * @param vc SMB2VirtualCircuit
     */
    public final void setVirtualCircuit( SMB2VirtualCircuit vc) { virtualCircuit = vc; }

    /**
     * Decrypt an encrypted request
     *
     * @param sess SMBSrvSession
     * @param encAlg EncryptionAlgorithm
     * @param vc SMB2VirtualCircuit
     * @return boolean
     */
    public final boolean decryptPacket(SMBSrvSession sess, EncryptionAlgorithm encAlg, SMB2VirtualCircuit vc) {

        // Check if encryption is enabled
        if ( encAlg == EncryptionAlgorithm.NONE)
            return false;

        // Check if we have a session virtual circuit
        if (vc == null) {
            if ( sess.hasDebug( Integer.MIN_VALUE))
                sess.debugPrintln("Session virtual circuit is null in decryptPacket()");
            return false;
        }
        else if ( decrypted) {

            // Already decrypted the packet, just update the parser position
            if ( sess.hasDebug( Integer.MIN_VALUE))
                sess.debugPrintln("Packet already decrypted");

            setOffset(transformOffset + 52);
            setPosition(0);

            return true;
        }

        // Get the secret key and the cipher used to decrypt the packet
        SecretKeySpec secKey = (SecretKeySpec) vc.getSessionObject("V3DecryptionKey");
        AEADBlockCipher cipher = (AEADBlockCipher) vc.getSessionObject("V3DecryptionCipher");

        // Get the nonce, initialization vector for the packet
        byte[] nonce = getNonce( encAlg);

        // Decrypt the packet
        boolean decryptOK = false;

        // Get the message data length
        int msgLen = DataPacker.getIntelInt(m_smbbuf, transformOffset + 36);

        // Make sure the message data length is within the receive buffer
        if ( msgLen < 0 || msgLen > getBuffer().length - (transformOffset + 52)) {
            if ( sess.hasDebug( Integer.MIN_VALUE))
                sess.debugPrintln("Invalid encrypted message length=" + msgLen + " in decryptPacket()");
            return false;
        }

        // Check if there is enough space for the signature
        byte[] decryptBuf = getBuffer();

        int dataPos = transformOffset + 52;

        if (( msgLen + 16 + 52 + getOffset()) > getBuffer().length) {

            // Allocate a temporary buffer for the decrypt
            decryptBuf = new byte[msgLen + 16];
            dataPos = 0;

            System.arraycopy( getBuffer(), transformOffset + 52, decryptBuf, 0, msgLen);

            if ( sess.hasDebug( Integer.MIN_VALUE))
                sess.debugPrintln("Using seperate buffer for decrypt");
        }

        // Copy the cipher signature to the decode buffer, just after the message data
        System.arraycopy( m_smbbuf, transformOffset + 4, decryptBuf, dataPos + msgLen, 16);

        synchronized ( cipher) {

            try {

                // Initialize the cipher with the key and nonce
                cipher.init(false, new AEADParameters(new KeyParameter(secKey.getEncoded()),
                        128, nonce, null));

                // Add the unencrypted fields of the transform header to the cipher
                cipher.processAADBytes( getBuffer(), transformOffset + 20, 32);

                // Decrypt the packet
                if (encAlg == EncryptionAlgorithm.AES_128_CCM) {
                    ((CCMBlockCipher) cipher).processPacket(decryptBuf, dataPos, msgLen + 16, decryptBuf, dataPos);
                }
                else {
                    int decLen = cipher.processBytes( getBuffer(), transformOffset + 52, msgLen + 16, decryptBuf, dataPos);
                    cipher.doFinal(decryptBuf, dataPos + decLen);
                }

                decryptOK = true;

                // Set the packet buffer offset/position
                setOffset( getOffset() + 52);
                setPosition( 0);

                decrypted = true; // Mark as already decrypted
            }
            catch (Exception ex) {

                if ( sess.hasDebug( Integer.MIN_VALUE))
                    sess.debugPrintln("Error during decrypt: " + ex);

                sess.debugPrintln(ex);
            }
        }

        // Return the decrypt status
        return decryptOK;
    }

    /**
     * Encrypt the current packet
     *
     * @param sess SMBSrvSession
     * @param encAlg EncryptionAlgorithm
     * @param vc SMB2VirtualCircuit
     * @return boolean
     */
    public final boolean encryptPacket(SMBSrvSession sess, EncryptionAlgorithm encAlg, SMB2VirtualCircuit vc) {

        // Check if encryption is enabled
        if ( encAlg == EncryptionAlgorithm.NONE)
            return false;

        if (vc == null && sess.hasDebug( Integer.MIN_VALUE))
            sess.debugPrintln("Session virtual circuit is null in encryptPacket()");

        if ( sess.hasDebug( Integer.MIN_VALUE)) {
            sess.debugPrintln("Encrypt packet: (before) cmd=" + getPacketType().name());
            HexDump.Dump( getBuffer(), getLength() + 4, 0);
        }

        // Get the secret key and the cipher used to encrypt the packet
        SecretKeySpec secKey = (SecretKeySpec) vc.getSessionObject("V3EncryptionKey");
        AEADBlockCipher cipher = (AEADBlockCipher) vc.getSessionObject("V3EncryptionCipher");
        NonceGenerator nonceGen = (NonceGenerator) vc.getSessionObject("V3NonceGenerator");

        boolean encryptOK = false;
        int msgSize = m_pos;

        synchronized (cipher) {

            // Write the transform header protocol id
            System.arraycopy(transformMagic, 0, m_smbbuf, transformOffset, 4);

            // Set the nonce for the packet
            nonceGen.generateNonce(getBuffer(), transformOffset + 20);

            // Get the nonce for the packet
            byte[] nonce = getNonce( encAlg);

            // Add the message size
            DataPacker.putIntelInt( msgSize, m_smbbuf, transformOffset + 36);

            DataPacker.putZeros( m_smbbuf, transformOffset + 40, 2);
            DataPacker.putIntelInt( 0x01, m_smbbuf, transformOffset + 42);

            // Add the session id
            long transformId = EncryptionIds.buildTransformSessionId( vc.getId(), sess.getSessionId());
            DataPacker.putIntelLong( transformId, m_smbbuf, transformOffset + 44);

            // Initialize the cipher with the key and nonce
            cipher.init(true, new AEADParameters(new KeyParameter(secKey.getEncoded()),
                    128, nonce, null));

            // Add the transform header bytes following the signature to the cipher
            cipher.processAADBytes( getBuffer(), transformOffset + 20, 32);

            // Encrypt the packet, the transform header is not encrypted
            byte[] encryptBuf = getBuffer();
            int dataPos = transformOffset + 52;

            boolean reEncrypt = false;

            // Check if there is enough space for the signature
            if ((msgSize + 16 + 52 + 4) > getBuffer().length) {

                // Use a separate buffer for the encrypted data
                encryptBuf = new byte[msgSize + 16];
                dataPos = 0;

                reEncrypt = true;

                if ( sess.hasDebug( Integer.MIN_VALUE))
                    sess.debugPrintln("Using seperate buffer for encrypt");
            }

            try {

                // Encrypt the packet
                if ( encAlg == EncryptionAlgorithm.AES_128_CCM) {

                    if ( sess.hasDebug( Integer.MIN_VALUE))
                        sess.debugPrintln("Encrypt CCM from=" + (transformOffset + 52) + ", length=" + msgSize);

                    // Use the CCM specific processor
                    ((CCMBlockCipher) cipher).processPacket(getBuffer(), transformOffset + 52,
                            msgSize, encryptBuf, dataPos);
                }
                else {
                    if ( sess.hasDebug( Integer.MIN_VALUE))
                        sess.debugPrintln("Encrypt GCM from=" + (transformOffset + 52) + ", length=" + msgSize);

                    int encLen = cipher.processBytes( getBuffer(), transformOffset + 52, msgSize,
                            encryptBuf, dataPos);
                    cipher.doFinal(encryptBuf, dataPos + encLen);
                }

                // Copy the cipher signature to the transform header
                System.arraycopy( encryptBuf, dataPos + msgSize,
                        getBuffer(), transformOffset + 4, 16);

                // If a temp buffer was used for the encryption copy the encrypted data back over the
                // unencrypted SMB buffer
                if ( reEncrypt)
                    System.arraycopy( encryptBuf, dataPos, getBuffer(), transformOffset + 52, msgSize);

                if ( sess.hasDebug( Integer.MIN_VALUE))
                    sess.debugPrintln("Generated signature (encrypt) " +
                            HexDump.hexString( getBuffer(), transformOffset + 4, 16, " "));

                // Update the request packet position
                setPosition(msgSize);

                encryptOK = true;

                if ( sess.hasDebug( Integer.MIN_VALUE))
                    sess.debugPrintln("Encrypted packet length=" + getLength() + ", msgSize=" + msgSize);
            }
            catch (Exception ex) {

                if ( sess.hasDebug( Integer.MIN_VALUE))
                    sess.debugPrintln("Error during encrypt: " + ex);

                sess.debugPrintln(ex);
            }
        }

        if ( sess.hasDebug( Integer.MIN_VALUE)) {
            sess.debugPrintln( "Encrypt packet: (after) msgSize=" + msgSize);
            HexDump.Dump(getBuffer(), msgSize + 4 + 52, 0);
        }

        // Return the encryption status
        return encryptOK;
    }

    /**
     * Get a short value (16 bits)
     *
     * @return int
     */
    public final int readWord() {
        int val = DataPacker.getIntelShort(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 2;
        return val;
    }

    /**
     * Read a dword value (32 bits)
     *
     * @return int
     */
    public final int readDword() {
        int val = DataPacker.getIntelInt(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 4;
        return val;
    }

    /**
     * Get a offset word for a packet offset and convert to an absolute buffer offset from the request start
     *
     * @return int
     */
    public final int readOffsetWord() {
        int val = DataPacker.getIntelShort(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 2;
        return val + m_reqOffset;
    }

    /**
     * Get a 16byte file id
     *
     * @return FileId
     */
    public final FileId readFileId() {
        FileId val = new FileId(m_smbbuf, m_reqOffset + m_pos);
        m_pos += 16;
        return val;
    }

    /**
     * Pack a file id into the packet
     *
     * @param fileId FileId
     */
    public final void writeFileId(FileId fileId) {
        packBytes( fileId.getBytes());
    }

    /**
     * Write a zero byte
     */
    public final void writeZeroByte() {
        m_smbbuf[m_pos + m_reqOffset] = 0;
        m_pos++;
    }

    /**
     * Write a zero word
     */
    public final void writeZeroWord() {
        DataPacker.putZeros( m_smbbuf, m_pos + m_reqOffset, 2);
        m_pos += 2;
    }

    /**
     * Write a zero int
     */
    public final void writeZeroInt() {
        DataPacker.putZeros( m_smbbuf, m_pos + m_reqOffset, 4);
        m_pos += 4;
    }

    /**
     * Write a zero long
     */
    public final void writeZeroLong() {
        DataPacker.putZeros( m_smbbuf, m_pos + m_reqOffset, 8);
        m_pos += 8;
    }

    /**
     * Write a ones byte array
     */
    public final void writeOnesBytes() {
        for ( int i = 0; i < 16; i++)
            m_smbbuf[m_reqOffset + m_pos++] = (byte) -1;
    }

    /**
     * Set an NT timestamp using a system timestamp
     *
     * @param timestamp long
     */
    public final void setNTTimestamp(long timestamp) {
        DataPacker.putIntelLong(NTTime.toNTTime(timestamp), m_smbbuf, m_pos + m_reqOffset);
        m_pos += 8;
    }

    /**
     * Write a minimal SMBv2 header
     *
     * @param cmd PacketTypeV2
     * @param messageId long
     * @param treeId int
     * @param sessId long
     */
    public final void writeHeaderSimple(PacketTypeV2 cmd, long messageId, int treeId, long sessId) {
        writeHeaderFull(1, 0, cmd, 1, 1, messageId, treeId, sessId, null);
    }

    /**
     * Write an error response header
     *
     * @param cmd PacketTypeV2
     * @param treeId int
     * @param sessId long
     * @param status int
     */
    public final void writeHeaderWithStatus(PacketTypeV2 cmd, int treeId, long sessId, int status) {
        writeHeaderFull(1, status, cmd, 1, 1, 0, treeId, sessId, null);
    }

    /**
     * Write an SMBv2 header with full details
     *
     * @param crCharge int
     * @param status int
     * @param cmdCode PacketTypeV2
     * @param creditReq int
     * @param flags int
     * @param messageId long
     * @param treeId int
     * @param sessId long
     * @param signature byte[]
     */
    public final void writeHeaderFull(int crCharge, int status, PacketTypeV2 cmdCode, int creditReq, int flags,
            long messageId, int treeId, long sessId, byte[] signature) {

        // Write the protocol id
        System.arraycopy( smb2Magic, 0, m_smbbuf, m_reqOffset, 4);

        // Pack the header fields
        setPosition(4);

        packWord( 64);
        packWord( crCharge);

        // Pack the status code
        if ( status != 0)
            packInt( status);
        else
            writeZeroInt();

        packWord( cmdCode.intValue());
        packWord( creditReq);

        packInt( 1); // flags
        writeZeroInt(); // next command

        if (messageId != 0)
            packLong( messageId);
        else
            writeZeroLong();

        writeZeroInt(); // reserved
        packInt( treeId);
        packLong( sessId);
        packZeroes( 16); // signature
    }

    /**
     * Write an SMBv2 session setup response header to the start of the packet buffer.
     *
     * @param cmdCode PacketTypeV2
     * @param messageId long
     * @param treeId long
     * @param sessId long
     */
    public final void writeSessionHeader(PacketTypeV2 cmdCode, long messageId, long treeId, long sessId) {

        // Write the protocol id
        writeProtocolId();

        // Pack the header fields
        setPosition(4);

        packWord(64);
        packWord(1);	    // credit charge

        // Pack the status code
        writeZeroInt();

        packWord( cmdCode.intValue());
        writeZeroWord();    // credit req/resp

        packInt( 3);        // flags
        writeZeroInt(); // next command

        if (messageId != 0)
            packLong( messageId);
        else
            writeZeroLong();

        packLong( treeId);
        packLong( sessId);

        packZeroes( 16); // signature
    }

    /**
     * Pack a minimal error response SMB
     */
    public final void packErrorBody() {

        setPosition(64);
        packWord(9);

        writeZeroWord();
        writeZeroInt();
        writeZeroByte();
    }

    public final void dumpPacket( boolean flow, boolean headeronly) {

        // Dump out the SMB header details

        System.out.print("** SMB V2 Packet Type: " + getPacketType().name());

        if (( getFlags() & 0x0001) != 0)
            System.out.println(" [Response]");
        else
            System.out.println();

        System.out.println("** SMB Packet Dump");

        System.out.println("Structure size: " + getStructureSize());
        System.out.println("Credit charge : " + getCreditCharge());
        System.out.println("Status        : 0x" + Integer.toHexString( getStatus()) +
                " - " + SMBErrorText.ErrorString( 6, getStatus()));
        System.out.println("Flags         : " + Integer.toBinaryString( getFlags()));
        System.out.println("Next command  : " + getNextCommand());
        System.out.println("Message Id    : " + getMessageId());
        System.out.println("Tree Id       : " + getTreeId());
        System.out.println("Session Id    : " + getSessionId());
    }

    /**
     * Read the create contexts from the request
     *
     * @return CreateContextList
     */
    public final CreateContextList readCreateContexts() {

        int ctxOffset = unpackInt();
        int ctxLen = unpackInt();

        CreateContextList ctxList = null;

        if ( ctxLen > 0) {

            // Create the context list
            ctxList = new CreateContextList();

            // Set the position for reading the contexts
            setPosition(ctxOffset);

            // Read the context list
            int nextCtx;

            do {

                // Unpack the context header
                nextCtx = unpackInt();
                int nameLen = unpackWord();

                // Unpack the context name
                String ctxName = unpackStringAt(ctxOffset + nameLen, unpackInt(), false);

                int dataOff = unpackWord();
                int dataLen = unpackInt();

                try {

                    // Check if the create context is a known type
                    PreviousVersionContext v4Ctx = SetInfoParams.createContext(CreateContextName.fromName( ctxName));

                    if ( v4Ctx != null) {

                        // Save the context data
                        v4Ctx.unpackData( getBuffer(), ctxOffset + dataOff + getOffset(), dataLen);
                        ctxList.addContext(v4Ctx);
                    }
                }
                catch ( IllegalArgumentException ex) {
                }

                // Update the context offset
                if ( nextCtx != 0) {
                    ctxOffset += nextCtx;
                    setPosition( ctxOffset);
                }
            }
            while ( nextCtx != 0);
        }

        // Return the parsed context list
        return ctxList;
    }

    /**
     * Write the create contexts to the response
     *
     * @param ctxList CreateContextList
     */
    public final void writeCreateContexts( CreateContextList ctxList) {

        if ( ctxList == null || ctxList.numberOfContexts() == 0) {
            writeZeroInt();
            writeZeroInt();
            return;
        }

        // Save the current position so the header can be back filled
        int hdrPos = m_pos;

        // Pack the create context offset, the length is back filled
        packInt(hdrPos + 8);
        int dataPos = hdrPos + 8;

        // Set the data position
        setPosition(dataPos);

        int pos = 0;

        while ( pos < ctxList.numberOfContexts()) {

            // Get the current context
            PreviousVersionContext v4Ctx = ctxList.getContextAt( pos++);

            int ctxLen = v4Ctx.getDataLength();
            if ( ctxLen == -1)
                continue;

            // Get the context name
            String ctxName = v4Ctx.getName();
            int nameLen = 16 + ctxName.length();

            int nameOff = (nameLen + 7) & 0xFFFFFFF8;

            // Write the create context header
            if ( pos < ctxList.numberOfContexts()) {

                // Pack the location of the next create context
                packInt(nameOff + ctxLen);
            }
            else {

                // Zero the next context location
                writeZeroInt();
            }

            // Pack the remaining create context header information
            packWord(16);
            packWord(ctxName.length());
            writeZeroWord();
            packWord(nameOff);
            packInt(ctxLen);
            packString(ctxName, false, false);

            // Set the data position
            setPosition(dataPos + nameOff);

            // Write the create context body
            v4Ctx.packData( getBuffer(), getAbsolutePosition());

            // Update the data position for the next context
            dataPos += nameOff + ctxLen;
            setPosition(dataPos);
        }

        // Backfill the create context length
        int endPos = getPosition();
        setPosition(hdrPos + 4);
        packInt(endPos - (hdrPos + 8));

        // Reset the data position
        setPosition(endPos);
    }


}
