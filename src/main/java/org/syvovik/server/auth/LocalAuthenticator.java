package org.syvovik.server.auth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.ietf.jgss.Oid;
import org.springframework.extensions.config.ConfigElement;
import org.syvovik.debug.Debug;
import org.syvovik.server.auth.ntlm.AuthenticateMessage;
import org.syvovik.server.auth.ntlm.NTLM;
import org.syvovik.server.auth.ntlm.NTLMMessage;
import org.syvovik.server.auth.spnego.NegTokenInit;
import org.syvovik.server.auth.spnego.NegTokenTarg;
import org.syvovik.server.auth.spnego.OID;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.SecurityConfigSection;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.smb.NTTime;
import org.syvovik.smb.server.SMBConfigSection;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Local Authenticator Class
 *
 * <p>Logs users on against the user accounts of the security configuration section with NTLM (NTLMv2,
 * or NTLMv1 with or without extended session security), sent as raw NTLMSSP messages or inside SPNEGO.
 * An anonymous NTLM logon gives a null session. After a password logon the exported session key is
 * stored on the session as "SessionKey", for SMB2 signing and encryption.
 *
 * <p>Inside SPNEGO the final accept-completed carries the server's mechanism list MIC when the client
 * sent one (clients such as smbclient check it); the client's MIC is not checked.
 *
 * <p>An unknown user or a wrong password throws an SMBSrvException with the LOGON_FAILURE status. A
 * message that cannot be decoded, or that does not fit the exchange, gives DISALLOW.
 *
 * <p>SPNEGO is always offered, as the SMB2 negotiate response needs its NegTokenInit. Subclasses add
 * Kerberos through hasKerberosLogon() and doKerberosLogon().
 */
public class LocalAuthenticator implements ISMBAuthenticator {

    // NT status for an unknown user or a wrong password, LOGON_FAILURE
    public static final int StatusLogonFailure = 0xC000006D;

    // Name of the session key that SMB2 signing uses
    public static final String SessionKeyName = "SessionKey";

    // Server configuration, and the accounts that may log on
    private ServerConfiguration m_config;
    private UserAccountList m_userList = new UserAccountList();

    // Offer SPNEGO in the negotiate response
    protected boolean m_useSPNEGO = true;

    // Debug output enabled
    private boolean m_debug;

    // Random source for the server challenges
    private final SecureRandom m_random = new SecureRandom();

    // Logons in progress, by session
    private final Map<SMBSrvSession, LogonContext> m_logons = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Logon Context Class
     *
     * <p>State kept between the session setup requests of one logon.
     */
    private static final class LogonContext {

        // Server challenge and the flags of the challenge message, null until the challenge is sent
        private byte[] m_challenge;
        private int m_flags;

        // Mechanism the server chose in SPNEGO when the client's preferred one was not used
        private Oid m_mech;

        // Encoded SPNEGO mechanism list from the client, null for raw NTLMSSP
        private byte[] m_mechList;

        // Exported session key, set by a successful NTLM logon, which also narrows the flags to the
        // negotiated ones
        private byte[] m_sessKey;
    }

    /**
     * Default constructor
     */
    public LocalAuthenticator() {
    }

    /**
     * Initialize the authenticator, the accounts come from the security configuration section
     *
     * @param config ServerConfiguration
     * @param params ConfigElement
     * @exception InvalidConfigurationException Invalid configuration
     */
    @Override
    public void initialize(ServerConfiguration config, ConfigElement params) throws InvalidConfigurationException {
        m_config = config;

        // User accounts, none if there is no security section
        SecurityConfigSection secConfig = (SecurityConfigSection) config.getConfigSection(SecurityConfigSection.SectionName);
        if (secConfig != null)
            m_userList = secConfig.getUserAccounts();

        // Debug output
        if (params != null && params.getChild("Debug") != null)
            setDebug(true);
    }

    /**
     * Process a session setup security blob, raw NTLMSSP or SPNEGO, and set the response blob
     *
     * @param sess SMBSrvSession
     * @param client ClientInfo
     * @param secBlob SecurityBlob
     * @return AuthStatus
     * @exception SMBSrvException Logon failure
     */
    @Override
    public AuthStatus processSecurityBlob(SMBSrvSession sess, ClientInfo client, SecurityBlob secBlob) throws SMBSrvException {
        byte[] blob = secBlob.getSecurityBlob();

        try {
            if (secBlob.isSPNEGO())
                return processSPNEGO(sess, client, secBlob, blob);

            // Raw NTLMSSP, NEGOTIATE or AUTHENTICATE
            int msgType = NTLMMessage.getMessageType(blob);
            if (msgType == NTLM.Type1) {
                secBlob.setResponseBlob(startNTLMLogon(sess, blob, null));
                return AuthStatus.MORE_PROCESSING;
            }
            else if (msgType == NTLM.Type3)
                return endNTLMLogon(sess, client, m_logons.remove(sess), blob);

            if (hasDebugOutput())
                debugOutput("[SMB] Unexpected NTLMSSP message type " + msgType);
        }
        catch (IOException ex) {

            // The blob could not be decoded
            if (hasDebugOutput())
                debugOutput("[SMB] Invalid security blob, " + ex.getMessage());
        }

        m_logons.remove(sess);
        return AuthStatus.DISALLOW;
    }

    /**
     * Process a SPNEGO blob: a NegTokenInit starts the exchange, a NegTokenTarg carries the later tokens
     *
     * @param sess SMBSrvSession
     * @param client ClientInfo
     * @param secBlob SecurityBlob
     * @param blob byte[]
     * @return AuthStatus
     * @exception IOException Invalid token
     * @exception SMBSrvException Logon failure
     */
    private AuthStatus processSPNEGO(SMBSrvSession sess, ClientInfo client, SecurityBlob secBlob, byte[] blob)
            throws IOException, SMBSrvException {
        if (blob.length == 0)
            throw new IOException("Empty SPNEGO blob");
        int tag = blob[0] & 0xFF;

        // NegTokenInit, with or without the GSS-API header
        if (tag == 0x60 || tag == 0xA0) {
            NegTokenInit negInit = new NegTokenInit(blob);
            m_logons.remove(sess);

            if (hasDebugOutput())
                debugOutput("[SMB] SPNEGO " + negInit);

            // Use the client's preferred mechanism if it sent a token for it and the server supports it
            Oid mech = negInit.getPreferredMech();
            byte[] token = negInit.getMechtoken();

            if (token != null && isSupportedMech(mech)) {
                if (OID.isKerberos(mech))
                    return doKerberosLogon(sess, client, secBlob, negInit, mech);

                // NTLMSSP, the token must be the NEGOTIATE message
                if (NTLMMessage.getMessageType(token) != NTLM.Type1)
                    throw new IOException("SPNEGO NTLMSSP token is not an NTLM negotiate message");
                byte[] challenge = startNTLMLogon(sess, token, negInit.getMechListBytes());
                secBlob.setResponseBlob(new NegTokenTarg(NegTokenTarg.AcceptIncomplete, OID.NTLMSSP, challenge).getBytes());
                return AuthStatus.MORE_PROCESSING;
            }

            // Choose the first mechanism in the client's list that the server supports, the client then
            // sends that mechanism's first token
            for (Oid cliMech : negInit.getMechTypes()) {
                if (isSupportedMech(cliMech)) {
                    LogonContext ctx = new LogonContext();
                    ctx.m_mech = cliMech;
                    ctx.m_mechList = negInit.getMechListBytes();
                    m_logons.put(sess, ctx);
                    secBlob.setResponseBlob(new NegTokenTarg(NegTokenTarg.AcceptIncomplete, cliMech, null).getBytes());
                    return AuthStatus.MORE_PROCESSING;
                }
            }

            // No common mechanism
            if (hasDebugOutput())
                debugOutput("[SMB] SPNEGO no supported mechanism");
            secBlob.setResponseBlob(new NegTokenTarg(NegTokenTarg.Reject, null, null).getBytes());
            return AuthStatus.DISALLOW;
        }

        // NegTokenTarg, the next token of the mechanism
        if (tag != 0xA1)
            throw new IOException("Unknown SPNEGO token, tag 0x" + Integer.toHexString(tag));
        NegTokenTarg negTarg = new NegTokenTarg(blob);
        byte[] token = negTarg.getResponseToken();
        if (token == null)
            throw new IOException("SPNEGO NegTokenTarg without a token");

        int msgType = NTLMMessage.getMessageType(token);
        LogonContext ctx = m_logons.remove(sess);

        if (msgType == NTLM.Type1) {

            // NTLM negotiate, after the server chose NTLMSSP
            byte[] challenge = startNTLMLogon(sess, token, ctx != null ? ctx.m_mechList : null);
            secBlob.setResponseBlob(new NegTokenTarg(NegTokenTarg.AcceptIncomplete, null, challenge).getBytes());
            return AuthStatus.MORE_PROCESSING;
        }
        else if (msgType == NTLM.Type3) {

            // NTLM authenticate, complete the logon
            AuthStatus sts = endNTLMLogon(sess, client, ctx, token);
            if (sts == AuthStatus.AUTHENTICATED) {
                NegTokenTarg negResp = new NegTokenTarg(NegTokenTarg.AcceptCompleted, null, null);

                // Answer a client's mechanism list MIC with the server's, the NTLM signature of the
                // mechanism list. Clients that send one check the server's.
                if (negTarg.hasMechListMIC() && ctx.m_mechList != null && ctx.m_sessKey != null
                        && (ctx.m_flags & NTLM.FlagExtendedSecurity) != 0)
                    negResp.setMechListMIC(NTLM.serverSignature(ctx.m_sessKey, ctx.m_flags, ctx.m_mechList));
                secBlob.setResponseBlob(negResp.getBytes());
            }
            return sts;
        }

        // Kerberos token, after the server chose Kerberos
        if (ctx != null && ctx.m_mech != null && OID.isKerberos(ctx.m_mech) && hasKerberosLogon())
            return doKerberosLogon(sess, client, secBlob, new NegTokenInit(new Oid[] { ctx.m_mech }, token), null);

        throw new IOException("Unexpected SPNEGO token");
    }

    /**
     * Check if the server supports a SPNEGO mechanism
     *
     * @param mech Oid
     * @return boolean
     */
    private boolean isSupportedMech(Oid mech) {
        return OID.NTLMSSP.equals(mech) || (OID.isKerberos(mech) && hasKerberosLogon());
    }

    /**
     * Answer an NTLM NEGOTIATE message with a CHALLENGE message, and keep the challenge for the session
     *
     * @param sess SMBSrvSession
     * @param type1 byte[]
     * @param mechList byte[], encoded SPNEGO mechanism list, null for raw NTLMSSP
     * @return byte[], the CHALLENGE message
     * @exception IOException Invalid message
     */
    private byte[] startNTLMLogon(SMBSrvSession sess, byte[] type1, byte[] mechList) throws IOException {

        // Echo the client's flags that the server supports, NTLM and target info are always on
        int cliFlags = NTLMMessage.getNegotiateFlags(type1);
        int flags = NTLM.FlagNTLM | NTLM.FlagTargetInfo | NTLM.FlagTypeDomain
                | (cliFlags & (NTLM.FlagUnicode | NTLM.FlagRequestTarget | NTLM.FlagSign | NTLM.FlagSeal
                        | NTLM.FlagAlwaysSign | NTLM.FlagExtendedSecurity | NTLM.Flag128Bit | NTLM.Flag56Bit
                        | NTLM.FlagKeyExchange));
        if ((flags & NTLM.FlagUnicode) == 0)
            flags |= NTLM.FlagOEM;

        // Random server challenge
        byte[] challenge = new byte[8];
        m_random.nextBytes(challenge);

        // Target name is the domain, the target info carries the server names and the time
        String domain = getDomainName();
        String server = getServerName();
        byte[] targetInfo = NTLMMessage.buildTargetInfo(domain, server, server.toLowerCase(Locale.ROOT),
                NTTime.toNTTime(System.currentTimeMillis()));

        LogonContext ctx = new LogonContext();
        ctx.m_challenge = challenge;
        ctx.m_flags = flags;
        ctx.m_mechList = mechList;
        m_logons.put(sess, ctx);

        if (hasDebugOutput())
            debugOutput("[SMB] NTLM challenge, client flags=0x" + Integer.toHexString(cliFlags) + ", flags=0x" + Integer.toHexString(flags));

        return NTLMMessage.buildChallenge(flags, challenge, domain, targetInfo);
    }

    /**
     * Check an NTLM AUTHENTICATE message against the challenge sent to the session, and set the client
     * details and the session key. The context gets the exported session key and the negotiated flags.
     *
     * @param sess SMBSrvSession
     * @param client ClientInfo
     * @param ctx LogonContext, the session's logon context, null if there is none
     * @param type3 byte[]
     * @return AuthStatus
     * @exception IOException Invalid message
     * @exception SMBSrvException Unknown user or wrong password
     */
    private AuthStatus endNTLMLogon(SMBSrvSession sess, ClientInfo client, LogonContext ctx, byte[] type3)
            throws IOException, SMBSrvException {

        // The challenge must have been sent on this session
        if (ctx == null || ctx.m_challenge == null)
            throw new IOException("NTLM authenticate message without a challenge");

        AuthenticateMessage msg = new AuthenticateMessage(type3);
        if (hasDebugOutput())
            debugOutput("[SMB] NTLM logon " + msg);

        // Anonymous logon, a null session without a session key
        if (msg.isAnonymous()) {
            client.setUserName("");
            client.setDomain(msg.getDomain());
            client.setLogonType(ClientInfo.LogonType.Null);
            return AuthStatus.AUTHENTICATED;
        }

        // Check the response with the account's password
        UserAccount account = m_userList.findUser(msg.getUserName());
        int flags = msg.getNegotiateFlags() & ctx.m_flags;
        byte[] keyExchKey = account != null ? checkResponse(account.getPassword(), msg, ctx.m_challenge, flags) : null;

        if (keyExchKey == null) {
            if (hasDebugOutput())
                debugOutput("[SMB] NTLM logon failed, user=" + msg.getUserName() + ", " + (account == null ? "unknown user" : "wrong password"));
            throw new SMBSrvException(StatusLogonFailure);
        }

        // The exported session key is the client's random key when keys are exchanged, else the key
        // exchange key
        byte[] sessKey = keyExchKey;
        byte[] encKey = msg.getEncryptedSessionKey();
        if ((flags & NTLM.FlagKeyExchange) != 0 && encKey.length == 16)
            sessKey = NTLM.rc4(keyExchKey, encKey);
        sess.addSessionKey(SessionKeyName, sessKey);
        ctx.m_sessKey = sessKey;
        ctx.m_flags = flags;

        client.setUserName(account.getUserName());
        client.setDomain(msg.getDomain());
        client.setLogonType(ClientInfo.LogonType.Normal);

        if (hasDebugOutput())
            debugOutput("[SMB] NTLM logon ok, user=" + account.getUserName() + ", " + (msg.getNTResponse().length > 24 ? "NTLMv2" : "NTLMv1"));
        return AuthStatus.AUTHENTICATED;
    }

    /**
     * Check the NT response of an AUTHENTICATE message (MS-NLMP section 3.3), and return the key exchange
     * key, or null if the response does not match the password
     *
     * @param password String
     * @param msg AuthenticateMessage
     * @param challenge byte[]
     * @param flags int, the negotiated flags
     * @return byte[]
     */
    private static byte[] checkResponse(String password, AuthenticateMessage msg, byte[] challenge, int flags) {
        byte[] ntHash = NTLM.ntHash(password);
        byte[] ntResp = msg.getNTResponse();

        if (ntResp.length > 24) {

            // NTLMv2: NTProofStr is the HMAC of the server challenge and the client's blob, the session
            // base key is the HMAC of NTProofStr, and is also the key exchange key
            byte[] respKey = NTLM.ntowfV2(ntHash, msg.getUserName(), msg.getDomain());
            byte[] proof = Arrays.copyOf(ntResp, 16);
            byte[] blob = Arrays.copyOfRange(ntResp, 16, ntResp.length);
            if (MessageDigest.isEqual(NTLM.hmacMD5(respKey, challenge, blob), proof) == false)
                return null;
            return NTLM.hmacMD5(respKey, proof);
        }
        else if (ntResp.length == 24) {

            // NTLMv1, the session base key is MD4 of the NT hash
            byte[] baseKey = NTLM.md4(ntHash);
            byte[] lmResp = msg.getLMResponse();

            if ((flags & NTLM.FlagExtendedSecurity) != 0 && lmResp.length >= 8) {

                // Extended session security, the client challenge is the start of the LM response
                byte[] cliChallenge = Arrays.copyOf(lmResp, 8);
                byte[] hash = Arrays.copyOf(NTLM.md5(challenge, cliChallenge), 8);
                if (MessageDigest.isEqual(NTLM.desl(ntHash, hash), ntResp) == false)
                    return null;
                return NTLM.hmacMD5(baseKey, challenge, cliChallenge);
            }

            if (MessageDigest.isEqual(NTLM.desl(ntHash, challenge), ntResp) == false)
                return null;
            return baseKey;
        }
        return null;
    }

    /**
     * Return the server name, from the SMB configuration or else the local host name
     *
     * @return String
     */
    private String getServerName() {
        SMBConfigSection smbConfig = (SMBConfigSection) m_config.getConfigSection(SMBConfigSection.SectionName);
        if (smbConfig != null && smbConfig.getServerName() != null)
            return smbConfig.getServerName();

        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex) {
            name = "localhost";
        }
        int pos = name.indexOf('.');
        return (pos > 0 ? name.substring(0, pos) : name).toUpperCase(Locale.ROOT);
    }

    /**
     * Return the domain name, from the SMB configuration or else the server name
     *
     * @return String
     */
    private String getDomainName() {
        SMBConfigSection smbConfig = (SMBConfigSection) m_config.getConfigSection(SMBConfigSection.SectionName);
        if (smbConfig != null && smbConfig.getDomainName() != null)
            return smbConfig.getDomainName();
        return getServerName();
    }

    /**
     * Check if the authenticator can log users on with Kerberos
     *
     * @return boolean
     */
    protected boolean hasKerberosLogon() {
        return false;
    }

    /**
     * Log a user on with the Kerberos token of a SPNEGO exchange, and set the response blob. This class
     * has no Kerberos support and refuses the logon.
     *
     * @param sess SMBSrvSession
     * @param client ClientInfo
     * @param secBlob SecurityBlob
     * @param negToken NegTokenInit, its mechanism token is the Kerberos token
     * @param respMech Oid, mechanism to name in the response, null for none
     * @return AuthStatus
     * @exception SMBSrvException Logon failure
     */
    protected AuthStatus doKerberosLogon(SMBSrvSession sess, ClientInfo client, SecurityBlob secBlob, NegTokenInit negToken, Oid respMech)
            throws SMBSrvException {
        return AuthStatus.DISALLOW;
    }

    /**
     * Check if the authenticator uses SPNEGO
     *
     * @return boolean
     */
    @Override
    public boolean usingSPNEGO() {
        return m_useSPNEGO;
    }

    /**
     * Return the SPNEGO NegTokenInit for the negotiate response, listing the mechanisms the server
     * supports: Kerberos, if available, then NTLMSSP
     *
     * @return byte[]
     */
    @Override
    public byte[] getNegTokenInit() {
        Oid[] mechs;
        if (hasKerberosLogon())
            mechs = new Oid[] { OID.MSKERBEROS5, OID.KERBEROS5, OID.NTLMSSP };
        else
            mechs = new Oid[] { OID.NTLMSSP };
        return new NegTokenInit(mechs, null).getBytes();
    }

    /**
     * Set the user that the current thread works for, nothing to do for local accounts
     *
     * @param client ClientInfo
     */
    @Override
    public void setCurrentUser(ClientInfo client) {
    }

    /**
     * Close the authenticator, dropping any logons in progress
     */
    @Override
    public void closeAuthenticator() {
        m_logons.clear();
    }

    /**
     * Enable or disable debug output
     *
     * @param debug boolean
     */
    public final void setDebug(boolean debug) {
        m_debug = debug;
    }

    /**
     * Check if debug output is enabled
     *
     * @return boolean
     */
    public final boolean hasDebugOutput() {
        return m_debug;
    }

    /**
     * Write a debug message, if debug output is enabled
     *
     * @param str String
     */
    public final void debugOutput(String str) {
        if (m_debug)
            Debug.println(str);
    }
}
