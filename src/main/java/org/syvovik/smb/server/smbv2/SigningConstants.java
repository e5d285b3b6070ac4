package org.syvovik.smb.server.smbv2;

/**
 * SMB 3.x Signing Constants
 *
 * <p>Constants used during signing and encryption calculations</p>
 */

public final class SigningConstants {

    // AES-CMAC algorithm identifiers
    public static final byte[] aesCmacLabel             = "SMB2AESCMAC\0".getBytes();
    /**
     * The trailing NUL is part of each label's bytes, e.g. "SmbSign\0" gives 8 bytes.
     */
    public static final byte[] signingLabel             = "SmbSign\0".getBytes();

    // SMB 3.11 derivation labels
    public static final byte[] signingKeyLabel;
    /**
     * These are final and set in the static block below. The other strings there are encoded and
     * discarded.
     */
    public static final byte[] serverCipherKeyLabel;
    public static final byte[] clientCipherKeyLabel;

    // Other labels are only converted, not kept
    static {
        "SMB2APP\0".getBytes();
        "SmbRpc\0".getBytes();
        "SMB2AESCCM\0".getBytes();
        "ServerOut\0".getBytes();
        "SMB2AESCCM\0".getBytes();
        "ServerIn \0".getBytes();
        signingKeyLabel = "SMBSigningKey\0".getBytes();
        "SMBAppKey\0".getBytes();
        serverCipherKeyLabel = "SMBS2CCipherKey\0".getBytes();
        clientCipherKeyLabel = "SMBC2SCipherKey\0".getBytes();
    }
}
