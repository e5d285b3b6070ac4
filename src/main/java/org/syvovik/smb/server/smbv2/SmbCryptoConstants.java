package org.syvovik.smb.server.smbv2;

/**
 * <p>Byte constants used by the SMBv3 cryptography methods.</p>
 *
 */
public final class SmbCryptoConstants {

    /**
     * Each label includes a trailing NUL byte as part of its bytes. getBytes uses the default
     * charset; for these ASCII strings the length is characters plus one, so "SmbSign\000" gives 8
     * bytes.
     */
    public static final byte[] aesCmacLabel     =     "SMB2AESCMAC\000".getBytes();
    public static final byte[] smbSignLabel     =        "SmbSign\000".getBytes();

    public static final byte[] signingKeyName   = "SMBSigningKey\000".getBytes();

    public static final byte[] s2cCipherKeyName = "SMBS2CCipherKey\000".getBytes();
    public static final byte[] c2sCipherKeyName = "SMBC2SCipherKey\000".getBytes();

    // Labels and contexts that are built but not kept
    static {
        "SMB2APP\000".getBytes();
        "SmbRpc\000".getBytes();
        "SMB2AESCCM\000".getBytes();
        "ServerOut\000".getBytes();
        "SMB2AESCCM\000".getBytes();
        "ServerIn \000".getBytes();
        "SMBAppKey\000".getBytes();
    }
}
