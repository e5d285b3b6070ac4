package org.syvovik.server.auth.spnego;

import java.io.IOException;

import org.ietf.jgss.Oid;

/**
 * SPNEGO NegTokenTarg Class
 *
 * <p>The later tokens of a SPNEGO exchange (NegTokenResp, RFC 4178 section 4.2.2): the negotiation state,
 * the mechanism the acceptor chose (first reply only), the mechanism token, and the mechanism list MIC
 * that protects the list of mechanisms the initiator offered.
 */
public class NegTokenTarg {

    // Negotiation states
    public static final int AcceptCompleted = 0;
    public static final int AcceptIncomplete = 1;
    public static final int Reject = 2;

    // Negotiation state, -1 if not present
    private int m_result = -1;

    // Chosen mechanism, may be null
    private Oid m_supportedMech;

    // Mechanism token and mechanism list MIC, may be null
    private byte[] m_responseToken;
    private byte[] m_mechListMIC;

    /**
     * Class constructor
     *
     * @param result int, negotiation state or -1 to leave it out
     * @param supportedMech Oid, may be null
     * @param responseToken byte[], may be null
     */
    public NegTokenTarg(int result, Oid supportedMech, byte[] responseToken) {
        m_result = result;
        m_supportedMech = supportedMech;
        m_responseToken = responseToken;
    }

    /**
     * Class constructor, decode a token
     *
     * @param buf byte[]
     * @exception IOException Not a valid NegTokenTarg
     */
    public NegTokenTarg(byte[] buf) throws IOException {

        // NegotiationToken choice [1], then the sequence
        DER.Reader seq = new DER.Reader(buf, 0, buf.length).enter(DER.context(1)).enter(DER.SEQUENCE);

        while (seq.hasMore()) {
            int tag = seq.peekTag();

            if (tag == DER.context(0)) {
                byte[] val = seq.enter(tag).readContents(DER.ENUMERATED);
                if (val.length != 1)
                    throw new IOException("Invalid negState");
                m_result = val[0] & 0xFF;
            }
            else if (tag == DER.context(1))
                m_supportedMech = seq.enter(tag).readOid();
            else if (tag == DER.context(2))
                m_responseToken = seq.enter(tag).readContents(DER.OCTETSTRING);
            else if (tag == DER.context(3))
                m_mechListMIC = seq.enter(tag).readContents(DER.OCTETSTRING);
            else
                seq.skip();
        }
    }

    /**
     * Return the negotiation state, -1 if not present
     *
     * @return int
     */
    public final int getResult() {
        return m_result;
    }

    /**
     * Return the chosen mechanism, null if not present
     *
     * @return Oid
     */
    public final Oid getSupportedMech() {
        return m_supportedMech;
    }

    /**
     * Return the mechanism token, null if not present
     *
     * @return byte[]
     */
    public final byte[] getResponseToken() {
        return m_responseToken;
    }

    /**
     * Check if the token has a mechanism list MIC
     *
     * @return boolean
     */
    public final boolean hasMechListMIC() {
        return m_mechListMIC != null;
    }

    /**
     * Set the mechanism list MIC
     *
     * @param mic byte[], null for none
     */
    public final void setMechListMIC(byte[] mic) {
        m_mechListMIC = mic;
    }

    /**
     * Encode the token
     *
     * @return byte[]
     */
    public final byte[] getBytes() {
        byte[] negState = new byte[0];
        byte[] mech = negState;
        byte[] token = negState;
        byte[] mic = negState;

        if (m_result != -1)
            negState = DER.encode(DER.context(0), DER.encode(DER.ENUMERATED, new byte[] { (byte) m_result }));
        if (m_supportedMech != null)
            mech = DER.encode(DER.context(1), DER.encodeOid(m_supportedMech));
        if (m_responseToken != null)
            token = DER.encode(DER.context(2), DER.encode(DER.OCTETSTRING, m_responseToken));
        if (m_mechListMIC != null)
            mic = DER.encode(DER.context(3), DER.encode(DER.OCTETSTRING, m_mechListMIC));

        return DER.encode(DER.context(1), DER.encode(DER.SEQUENCE, negState, mech, token, mic));
    }

    /**
     * Return the token details as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        return "[NegTokenTarg result=" + m_result + ",mech=" + m_supportedMech + ",token="
                + (m_responseToken != null ? m_responseToken.length : 0) + " bytes,MIC=" + (m_mechListMIC != null) + "]";
    }
}
