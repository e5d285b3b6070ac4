/*
 * Stand-in for the passthru authenticator, which hands each logon to another SMB server (a sign-in
 * host). That authenticator is not rebuilt here, so this stand-in REFUSES EVERY LOGON: each session
 * setup blob gives DISALLOW. It still offers an NTLMSSP NegTokenInit so that the SMB2 negotiate works.
 */
package org.syvovik.server.auth;

import org.ietf.jgss.Oid;
import org.springframework.extensions.config.ConfigElement;
import org.syvovik.server.auth.spnego.NegTokenInit;
import org.syvovik.server.auth.spnego.OID;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Passthru Authenticator Class, stand-in that refuses every logon
 */
public class PassthruAuthenticator implements ISMBAuthenticator {

    /**
     * Default constructor
     */
    public PassthruAuthenticator() {
    }

    /**
     * Initialize the authenticator, there is nothing to configure
     *
     * @param config ServerConfiguration
     * @param params ConfigElement
     * @exception InvalidConfigurationException Invalid configuration
     */
    @Override
    public void initialize(ServerConfiguration config, ConfigElement params) throws InvalidConfigurationException {
    }

    /**
     * Process a session setup security blob, every logon is refused
     *
     * @param sess SMBSrvSession
     * @param client ClientInfo
     * @param secBlob SecurityBlob
     * @return AuthStatus, always DISALLOW
     */
    @Override
    public AuthStatus processSecurityBlob(SMBSrvSession sess, ClientInfo client, SecurityBlob secBlob) {
        return AuthStatus.DISALLOW;
    }

    /**
     * Check if the authenticator uses SPNEGO
     *
     * @return boolean
     */
    @Override
    public boolean usingSPNEGO() {
        return true;
    }

    /**
     * Return the SPNEGO NegTokenInit for the negotiate response, offering NTLMSSP
     *
     * @return byte[]
     */
    @Override
    public byte[] getNegTokenInit() {
        return new NegTokenInit(new Oid[] { OID.NTLMSSP }, null).getBytes();
    }

    /**
     * Set the user that the current thread works for, nothing to do
     *
     * @param client ClientInfo
     */
    @Override
    public void setCurrentUser(ClientInfo client) {
    }

    /**
     * Close the authenticator, nothing to do
     */
    @Override
    public void closeAuthenticator() {
    }
}
