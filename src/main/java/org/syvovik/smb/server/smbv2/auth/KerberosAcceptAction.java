package org.syvovik.smb.server.smbv2.auth;

import com.sun.security.jgss.ExtendedGSSContext;
import com.sun.security.jgss.InquireType;

import java.security.Key;
import java.security.PrivilegedAction;

import org.syvovik.debug.Debug;
import org.syvovik.server.auth.spnego.OID;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

/**
 * Accept Action Class
 *
 * <p>The processing after the logon has been authenticated is carried out by the Kerberos server code,
 * we need to run a Kerberos acceptor as the service account to map to our servers principal name.
 *
 */
public final class KerberosAcceptAction implements PrivilegedAction {

    // SPNEGO token provided by the client
    private byte[] token;
    private int tokenLength;

    // Server principal name
    private String accountName;

    /**
     * Class constructor
     *
     * @param srvName String
     * @param token byte[]
     */
    public KerberosAcceptAction(String srvName, byte[] token) {
        this.accountName = srvName;
        this.token = token;
        // The length is fixed here, so a null token throws at construction, before run is called.
        this.tokenLength = token.length;
    }

    /**
     * Run the action
     *
     * @return Object
     */
    @Override
    public final Object run() {

        // Create the logon details, make the logon call to accept the client logon
        KerberosSessionDetails voucher = null;

        try {
            // Create the server credentials
            GSSManager gssMgr = GSSManager.getInstance();
            // The account name is resolved as a user name. The credential is accept only, so this
            // context can only verify client tokens and cannot start its own.
            GSSName gssName = gssMgr.createName(accountName, GSSName.NT_USER_NAME);
            GSSCredential cred = gssMgr.createCredential(gssName, GSSCredential.INDEFINITE_LIFETIME, OID.KERBEROS5, GSSCredential.ACCEPT_ONLY);

            // Access the Kerberos context for the logon to the local server
            GSSContext kerberosContext = gssMgr.createContext(cred);
            // The whole client token is processed in one call. The returned bytes, which GSS
            // leaves null when there is nothing to send back, become the response blob.
            byte[] gssToken = kerberosContext.acceptSecContext(token, 0, tokenLength);

            // Create the logon details object
            voucher = new KerberosSessionDetails(kerberosContext.getSrcName(), kerberosContext.getTargName(), gssToken);

            // Try and get the session key
            if ( kerberosContext instanceof ExtendedGSSContext) {

                // Access the extended context
                ExtendedGSSContext extContext = (ExtendedGSSContext) kerberosContext;

                try {
                    // The session key is only available through the JDK extended context. A
                    // failure here is ignored, so the details are still returned without a key.
                    voucher.setSessionKey((Key) extContext.inquireSecContext(InquireType.KRB5_GET_SESSION_KEY));
                }
                catch ( GSSException ex) {
                }
            }
        }
        catch (GSSException ex) {
            // A GSS failure before the details are built makes run return null, and that null is
            // what callers receive for a failed accept.
            Debug.println(ex);
        }

        // Return the logon voucher
        return voucher;
    }
}
