package org.syvovik.server.auth.spnego;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.Oid;

/**
 * SPNEGO NegTokenInit Class
 *
 * <p>The first token of a SPNEGO exchange (RFC 4178 section 4.2.1): the mechanisms the sender supports,
 * most preferred first, and optionally the first token of the preferred mechanism. The token travels
 * inside a GSS-API initial context token that names the SPNEGO mechanism.
 */
public class NegTokenInit {

    // Mechanisms, most preferred first
    private Oid[] m_mechTypes;

    // Token of the preferred mechanism, may be null
    private byte[] m_mechToken;

    // DER encoding of the mechanism list, as received
    private byte[] m_mechList;

    /**
     * Class constructor
     *
     * @param mechTypes Oid[]
     * @param mechToken byte[], may be null
     */
    public NegTokenInit(Oid[] mechTypes, byte[] mechToken) {
        m_mechTypes = mechTypes;
        m_mechToken = mechToken;
    }

    /**
     * Class constructor, decode a token, with or without the GSS-API initial context token around it
     *
     * @param buf byte[]
     * @exception IOException Not a valid NegTokenInit
     */
    public NegTokenInit(byte[] buf) throws IOException {
        DER.Reader rdr = new DER.Reader(buf, 0, buf.length);

        // Unwrap the GSS-API header, which must name SPNEGO
        if (rdr.peekTag() == DER.APPLICATION0) {
            rdr = rdr.enter(DER.APPLICATION0);
            Oid mech = rdr.readOid();
            if (mech.equals(OID.SPNEGO) == false)
                throw new IOException("Not a SPNEGO token, mechanism " + mech);
        }

        // NegotiationToken choice [0], then the NegTokenInit sequence
        DER.Reader seq = rdr.enter(DER.context(0)).enter(DER.SEQUENCE);
        List<Oid> mechs = new ArrayList<>();

        while (seq.hasMore()) {
            int tag = seq.peekTag();

            if (tag == DER.context(0)) {

                // mechTypes, a sequence of object identifiers. Its encoding is kept, a mechanism list
                // MIC is computed over it.
                m_mechList = seq.enter(tag).readEncoded(DER.SEQUENCE);
                DER.Reader list = new DER.Reader(m_mechList, 0, m_mechList.length).enter(DER.SEQUENCE);
                while (list.hasMore())
                    mechs.add(list.readOid());
            }
            else if (tag == DER.context(2)) {

                // mechToken, an octet string
                m_mechToken = seq.enter(tag).readContents(DER.OCTETSTRING);
            }
            else {

                // reqFlags, negHints and mechListMIC are not used
                seq.skip();
            }
        }

        if (mechs.isEmpty())
            throw new IOException("NegTokenInit without mechanisms");
        m_mechTypes = mechs.toArray(new Oid[0]);
    }

    /**
     * Return the mechanisms, most preferred first
     *
     * @return Oid[]
     */
    public final Oid[] getMechTypes() {
        return m_mechTypes;
    }

    /**
     * Return the DER encoding of the mechanism list (MechTypeList), which a mechanism list MIC covers
     *
     * @return byte[]
     */
    public final byte[] getMechListBytes() {
        if (m_mechList == null)
            m_mechList = encodeMechList();
        return m_mechList;
    }

    /**
     * Return the preferred mechanism, the one the mechanism token belongs to
     *
     * @return Oid
     */
    public final Oid getPreferredMech() {
        return m_mechTypes[0];
    }

    /**
     * Return the token of the preferred mechanism, null if there is none
     *
     * @return byte[]
     */
    public final byte[] getMechtoken() {
        return m_mechToken;
    }

    /**
     * Encode the token inside a GSS-API initial context token
     *
     * @return byte[]
     */
    public final byte[] getBytes() {

        // mechTypes
        byte[] mechTypes = DER.encode(DER.context(0), getMechListBytes());

        // Optional mechToken
        byte[] seq;
        if (m_mechToken != null)
            seq = DER.encode(DER.SEQUENCE, mechTypes, DER.encode(DER.context(2), DER.encode(DER.OCTETSTRING, m_mechToken)));
        else
            seq = DER.encode(DER.SEQUENCE, mechTypes);

        return DER.encode(DER.APPLICATION0, DER.encodeOid(OID.SPNEGO), DER.encode(DER.context(0), seq));
    }

    /**
     * Encode the mechanism list, a sequence of object identifiers
     *
     * @return byte[]
     */
    private byte[] encodeMechList() {
        byte[][] oids = new byte[m_mechTypes.length][];
        for (int i = 0; i < m_mechTypes.length; i++)
            oids[i] = DER.encodeOid(m_mechTypes[i]);
        return DER.encode(DER.SEQUENCE, oids);
    }

    /**
     * Return the token details as a string
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[NegTokenInit mechTypes=");
        for (int i = 0; i < m_mechTypes.length; i++) {
            if (i > 0)
                str.append(",");
            str.append(m_mechTypes[i]);
        }
        str.append(",mechToken=").append(m_mechToken != null ? m_mechToken.length : 0).append(" bytes]");
        return str.toString();
    }
}
