package org.syvovik.server.auth;

import java.util.Arrays;

/**
 * Security Blob Class
 *
 * <p>The security blob of a session setup request, and the blob to send back.
 */
public class SecurityBlob {

    /**
     * Security blob types
     */
    public enum SecurityBlobType {
        SPNEGO,
        NTLMSSP
    }

    // NTLMSSP signature
    private static final byte[] NTLMSSPSignature = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

    private final SecurityBlobType m_type;
    private final byte[] m_blob;
    private byte[] m_respBlob;

    /**
     * Class constructor
     *
     * @param type SecurityBlobType
     * @param buf byte[]
     * @param off int
     * @param len int
     * @param unicode boolean
     */
    public SecurityBlob(SecurityBlobType type, byte[] buf, int off, int len, boolean unicode) {
        m_type = type;
        m_blob = Arrays.copyOfRange(buf, off, off + len);
    }

    /**
     * Check if the buffer holds an NTLMSSP message at the offset
     *
     * @param buf byte[]
     * @param off int
     * @return boolean
     */
    public static boolean checkForNTLMSSP(byte[] buf, int off) {
        if (off < 0 || off + NTLMSSPSignature.length > buf.length)
            return false;
        for (int i = 0; i < NTLMSSPSignature.length; i++)
            if (buf[off + i] != NTLMSSPSignature[i])
                return false;
        return true;
    }

    public final SecurityBlobType getType() {
        return m_type;
    }

    public final boolean isSPNEGO() {
        return m_type == SecurityBlobType.SPNEGO;
    }

    public final byte[] getSecurityBlob() {
        return m_blob;
    }

    public final boolean hasResponseBlob() {
        return m_respBlob != null;
    }

    public final byte[] getResponseBlob() {
        return m_respBlob;
    }

    public final void setResponseBlob(byte[] blob) {
        m_respBlob = blob;
    }

    public final int getResponseLength() {
        return m_respBlob != null ? m_respBlob.length : 0;
    }

    @Override
    public String toString() {
        return "[SecBlob " + m_type.name() + ",len=" + m_blob.length + ",resp=" + getResponseLength() + "]";
    }
}
