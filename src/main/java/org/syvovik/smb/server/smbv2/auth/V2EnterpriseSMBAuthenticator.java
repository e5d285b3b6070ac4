package org.syvovik.smb.server.smbv2.auth;

import java.security.PrivilegedAction;

import org.syvovik.server.auth.ClientInfo;
import org.syvovik.server.auth.EnterpriseSMBAuthenticator;
import org.syvovik.server.auth.kerberos.KerberosDetails;
import org.syvovik.server.auth.spnego.NegTokenInit;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvSession;
import org.springframework.extensions.config.ConfigElement;
import org.springframework.extensions.config.element.GenericConfigElement;

/**
 * SMB V2 Enterprise Authenticator Class
 * 
 * <p>SMB V2 requires the SPNEGO auth type and access to session details.
 * 
 */
public class V2EnterpriseSMBAuthenticator extends EnterpriseSMBAuthenticator {

    /**
     * Initialize the authenticator
     *
     * @param config ServerConfiguration
     * @param params ConfigElement
     * @exception InvalidConfigurationException Error in the configuration
     */
    @Override
    public void initialize(ServerConfiguration config, ConfigElement params) throws InvalidConfigurationException {

        // Enable debug output
        if ( params.getChild("Debug") != null)
            setDebug(true);

        // Enable SPNEGO
        if ( params.getChild("useSPNEGO") == null) {

            // Add a SPNEGO configuration element so it is enabled, SPNEGO is required for SMB 2/3
            params.addChild(new GenericConfigElement("useSPNEGO"));

            // Debug
            if (hasDebugOutput())
                debugOutput("[SMB] SPNEGO enabled, required for SMB 2/3");
        }

        // Pass the configuration onto the base class
        super.initialize(config, params);
    }

    /**
     * Create a privileged action to be used during the Kerberos logon process
     *
     * @param negToken NegTokenInit
     * @return PrivilegedAction
     */
    protected PrivilegedAction getKerberosPrivilegedAction( NegTokenInit negToken) {

        // Create a privileged action to validate the Kerberos SPNEGO blob
        return new KerberosAcceptAction( m_accountName, negToken.getMechtoken());
    }

    /**
     * Post Kerberos logon processing when the user has been authenticated
     *
     * @param sess   SMBSrvSession
     * @param krbDetails KerberosDetails
     * @param client ClientInfo
     * @exception SMBSrvException SMB error
     */
    protected void postKerberosLogon(SMBSrvSession sess, KerberosDetails krbDetails, ClientInfo client)
            throws SMBSrvException {

        // Any failure while setting the key, including a null session key when the acceptor could
        // not get one from the context, is rethrown as a single SMBSrvException.
        try {

            // Set the session key from the logon
            SMBSrvSession session = sess;

            // Only KerberosSessionDetails carries a session key; other KerberosDetails skip key
            // setup and no key is added to the session.
            if ( krbDetails instanceof KerberosSessionDetails) {
                byte[] sessionKey = ((KerberosSessionDetails) krbDetails).getSessionKey().getEncoded();

                // The stored key is always 16 bytes. A shorter key is zero padded and a longer one
                // is cut, so an 8 byte key gets 8 trailing zeros and a 32 byte key keeps its first
                // 16 bytes.
                if ( sessionKey.length != 16) {

                    // Copy the array
                    byte[] keyAsBlob = new byte[16];

                    if (sessionKey.length < 16)
                        System.arraycopy(sessionKey, 0, keyAsBlob, 0, sessionKey.length);
                    else
                        System.arraycopy(sessionKey, 0, keyAsBlob, 0, 16);
                    sessionKey = keyAsBlob;
                }

                // Stored under the name "SessionKey", which any code reading the key back must
                // use.
                session.addSessionKey( "SessionKey", sessionKey);

                // Log only the key length, not the key itself
                if ( session.hasDebug(SMBSrvSession.Dbg.SIGNING))
                    session.debugPrintln("Set session key, length=" + sessionKey.length);
            }
        }
        catch ( Exception ex) {
            // Every failure maps to this one fixed error, and the original exception is dropped.
            throw new SMBSrvException( StatusLogonFailure, SMBSrvException.ErrDos, 5);
        }
    }
}
