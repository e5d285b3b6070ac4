package org.syvovik.server.auth.spnego;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * OID Class
 *
 * <p>The object identifiers of the security mechanisms that SPNEGO tokens name.
 */
public class OID {

    // SPNEGO pseudo mechanism
    public static final Oid SPNEGO = create("1.3.6.1.5.5.2");

    // Kerberos v5, and the identifier that Microsoft clients use for it
    public static final Oid KERBEROS5 = create("1.2.840.113554.1.2.2");
    public static final Oid MSKERBEROS5 = create("1.2.840.48018.1.2.2");

    // NTLMSSP
    public static final Oid NTLMSSP = create("1.3.6.1.4.1.311.2.2.10");

    /**
     * Check if an OID names Kerberos, in either form
     *
     * @param oid Oid
     * @return boolean
     */
    public static boolean isKerberos(Oid oid) {
        return KERBEROS5.equals(oid) || MSKERBEROS5.equals(oid);
    }

    /**
     * Create an OID from its dotted form
     *
     * @param dotted String
     * @return Oid
     */
    private static Oid create(String dotted) {
        try {
            return new Oid(dotted);
        }
        catch (GSSException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }
}
