package org.syvovik.server.auth.kerberos;

import org.ietf.jgss.GSSName;

/**
 * Kerberos Details Class
 *
 * <p>The result of accepting a client's Kerberos logon: the client and service principal names, and the
 * token to send back to the client (the AP-REP, null if the client did not ask for mutual authentication).
 */
public class KerberosDetails {

    // Client and service principal names
    private final String m_srcName;
    private final String m_targName;

    // Token to return to the client, may be null
    private final byte[] m_respToken;

    /**
     * Class constructor
     *
     * @param srcName GSSName
     * @param targName GSSName
     * @param responseBlob byte[]
     */
    public KerberosDetails(GSSName srcName, GSSName targName, byte[] responseBlob) {
        m_srcName = srcName != null ? srcName.toString() : null;
        m_targName = targName != null ? targName.toString() : null;
        m_respToken = responseBlob;
    }

    /**
     * Return the client principal name, such as user@REALM
     *
     * @return String
     */
    public final String getSourceName() {
        return m_srcName;
    }

    /**
     * Return the service principal name
     *
     * @return String
     */
    public final String getTargetName() {
        return m_targName;
    }

    /**
     * Return the user part of the client principal name, the part before the realm
     *
     * @return String
     */
    public final String getUserName() {
        if (m_srcName == null)
            return null;
        int pos = m_srcName.indexOf('@');
        return pos != -1 ? m_srcName.substring(0, pos) : m_srcName;
    }

    /**
     * Return the realm of the client principal name, null if the name has none
     *
     * @return String
     */
    public final String getUserRealm() {
        if (m_srcName == null)
            return null;
        int pos = m_srcName.indexOf('@');
        return pos != -1 ? m_srcName.substring(pos + 1) : null;
    }

    /**
     * Return the token to send back to the client, null if there is none
     *
     * @return byte[]
     */
    public final byte[] getResponseToken() {
        return m_respToken;
    }

    /**
     * Return the length of the token to send back to the client
     *
     * @return int
     */
    public final int getResponseLength() {
        return m_respToken != null ? m_respToken.length : 0;
    }

    /**
     * Return the Kerberos details as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        return "[Source=" + m_srcName + ",Target=" + m_targName + ":Response=" + getResponseLength() + " bytes]";
    }
}
