package org.syvovik.server.auth.ntlm;

import java.io.IOException;
import java.util.Arrays;

import org.syvovik.util.DataPacker;

/**
 * NTLM Authenticate Message Class
 *
 * <p>The AUTHENTICATE message (type 3) of an NTLM logon, see MS-NLMP section 2.2.1.3: the client's
 * responses to the server challenge, its user, domain and workstation names, and the encrypted random
 * session key when key exchange was negotiated.
 */
public class AuthenticateMessage {

    // Smallest message, up to and including the flags
    private static final int MinimumLength = 64;

    private final byte[] m_lmResponse;
    private final byte[] m_ntResponse;
    private final String m_domain;
    private final String m_user;
    private final String m_workstation;
    private final byte[] m_encSessionKey;
    private final int m_flags;

    /**
     * Class constructor, decode the message
     *
     * @param buf byte[]
     * @exception IOException Not a valid AUTHENTICATE message
     */
    public AuthenticateMessage(byte[] buf) throws IOException {
        if (buf.length < MinimumLength || NTLMMessage.getMessageType(buf) != NTLM.Type3)
            throw new IOException("Invalid NTLM authenticate message");

        // Strings are Unicode or OEM as the flags of this message say
        m_flags = DataPacker.getIntelInt(buf, 60);

        m_lmResponse = getField(buf, 12);
        m_ntResponse = getField(buf, 20);
        m_domain = new String(getField(buf, 28), NTLMMessage.getCharset(m_flags));
        m_user = new String(getField(buf, 36), NTLMMessage.getCharset(m_flags));
        m_workstation = new String(getField(buf, 44), NTLMMessage.getCharset(m_flags));
        m_encSessionKey = getField(buf, 52);
    }

    /**
     * Return the LM challenge response
     *
     * @return byte[]
     */
    public final byte[] getLMResponse() {
        return m_lmResponse;
    }

    /**
     * Return the NT challenge response
     *
     * @return byte[]
     */
    public final byte[] getNTResponse() {
        return m_ntResponse;
    }

    /**
     * Return the domain name
     *
     * @return String
     */
    public final String getDomain() {
        return m_domain;
    }

    /**
     * Return the user name
     *
     * @return String
     */
    public final String getUserName() {
        return m_user;
    }

    /**
     * Return the encrypted random session key, empty if there is none
     *
     * @return byte[]
     */
    public final byte[] getEncryptedSessionKey() {
        return m_encSessionKey;
    }

    /**
     * Return the negotiate flags
     *
     * @return int
     */
    public final int getNegotiateFlags() {
        return m_flags;
    }

    /**
     * Check for an anonymous logon: no user name, no NT response, and an empty or single zero byte LM
     * response (MS-NLMP section 3.2.5.1.2)
     *
     * @return boolean
     */
    public final boolean isAnonymous() {
        return m_user.isEmpty() && m_ntResponse.length == 0
                && (m_lmResponse.length == 0 || (m_lmResponse.length == 1 && m_lmResponse[0] == 0));
    }

    /**
     * Return the payload that a length/maximum length/offset field points to
     *
     * @param buf byte[]
     * @param pos int
     * @return byte[]
     * @exception IOException Field outside the message
     */
    private static byte[] getField(byte[] buf, int pos) throws IOException {
        int len = DataPacker.getIntelShort(buf, pos);
        int off = DataPacker.getIntelInt(buf, pos + 4);
        if (len == 0)
            return new byte[0];
        if (off < 0 || off > buf.length - len)
            throw new IOException("NTLM message field outside the message");
        return Arrays.copyOfRange(buf, off, off + len);
    }

    /**
     * Return the message details as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        return "[NTLM Type3 user=" + m_user + ",domain=" + m_domain + ",ws=" + m_workstation + ",lm=" + m_lmResponse.length
                + ",nt=" + m_ntResponse.length + ",key=" + m_encSessionKey.length + ",flags=0x" + Integer.toHexString(m_flags) + "]";
    }
}
