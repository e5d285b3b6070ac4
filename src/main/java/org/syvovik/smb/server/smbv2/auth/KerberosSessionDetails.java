package org.syvovik.smb.server.smbv2.auth;

import java.security.Key;

import org.syvovik.server.auth.kerberos.KerberosDetails;
import org.ietf.jgss.GSSName;

/**
 * Kerberos Session Details Class
 *
 *
 */
public final class KerberosSessionDetails extends KerberosDetails {

    // Session key
    private Key sessionKey;

    /**
     * Class constructor
     *
     * @param srcName GSSName
     * @param targName GSSName
     * @param responseBlob byte[]
     */
    public KerberosSessionDetails(GSSName srcName, GSSName targName, byte[] responseBlob) {
        super(srcName, targName, responseBlob);
    }

    /**
     * Return the session key
     *
     * @return Key
     */
    public final Key getSessionKey() {
        // Null until setSessionKey is called. KerberosAcceptAction leaves it null when the context
        // cannot supply a key.
        return sessionKey;
    }

    /**
     * Set the session key
     *
     * @param seskey Key
     */
    public final void setSessionKey(Key seskey) {
        sessionKey = seskey;
    }

    /**
     * Return the Kerberos details as a string
     *
     * @return String
     */
    @Override
    public final String toString() {
        StringBuilder str = new StringBuilder();

        str.append("[Source=");
        str.append(getSourceName());
        str.append(",Target=");
        str.append(getTargetName());

        str.append(":Response=");
        str.append(getResponseLength());
        str.append(" bytes");

        // The key is appended only when set, using the Key object's own toString text.
        if (sessionKey != null) {
            str.append(", sessKey=");
            str.append(sessionKey);
        }
        str.append("]");

        return str.toString();
    }
}
