package org.syvovik.server.auth;

import org.springframework.extensions.config.ConfigElement;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * SMB Authenticator Interface
 */
public interface ISMBAuthenticator {

    /**
     * Security blob processing results
     */
    enum AuthStatus {
        AUTHENTICATED,
        GUEST_LOGON,
        DISALLOW,
        MORE_PROCESSING
    }

    /**
     * Share access levels
     */
    enum ShareStatus {
        NO_ACCESS,
        READ_ONLY,
        WRITEABLE
    }

    /**
     * Initialize the authenticator from its configuration element
     *
     * @param config ServerConfiguration
     * @param params ConfigElement
     * @exception InvalidConfigurationException Invalid configuration
     */
    void initialize(ServerConfiguration config, ConfigElement params) throws InvalidConfigurationException;

    /**
     * Process a session setup security blob, and set the response blob
     *
     * @param sess SMBSrvSession
     * @param client ClientInfo
     * @param secBlob SecurityBlob
     * @return AuthStatus
     * @exception SMBSrvException Logon failure
     */
    AuthStatus processSecurityBlob(SMBSrvSession sess, ClientInfo client, SecurityBlob secBlob) throws SMBSrvException;

    /**
     * Check if the authenticator uses SPNEGO
     *
     * @return boolean
     */
    boolean usingSPNEGO();

    /**
     * Return the SPNEGO NegTokenInit blob for the negotiate response
     *
     * @return byte[]
     * @exception AuthenticatorException Failed to build the blob
     */
    byte[] getNegTokenInit() throws AuthenticatorException;

    /**
     * Set the user that the current thread works for
     *
     * @param client ClientInfo
     */
    void setCurrentUser(ClientInfo client);

    /**
     * Close the authenticator
     */
    void closeAuthenticator();
}
