package org.syvovik.server.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * NTLM Class
 *
 * <p>NTLMSSP constants (MS-NLMP section 2.2) and the hash and cipher functions that NTLM logons use
 * (MS-NLMP sections 3.3 and 6).
 */
public final class NTLM {

    // Message types
    public static final int Type1 = 1;
    public static final int Type2 = 2;
    public static final int Type3 = 3;

    // Negotiate flags
    public static final int FlagUnicode = 0x00000001;
    public static final int FlagOEM = 0x00000002;
    public static final int FlagRequestTarget = 0x00000004;
    public static final int FlagSign = 0x00000010;
    public static final int FlagSeal = 0x00000020;
    public static final int FlagNTLM = 0x00000200;
    public static final int FlagAlwaysSign = 0x00008000;
    public static final int FlagTypeDomain = 0x00010000;
    public static final int FlagTypeServer = 0x00020000;
    public static final int FlagExtendedSecurity = 0x00080000;
    public static final int FlagTargetInfo = 0x00800000;
    public static final int Flag128Bit = 0x20000000;
    public static final int FlagKeyExchange = 0x40000000;
    public static final int Flag56Bit = 0x80000000;

    // Target information (AV pair) ids
    public static final int AvEOL = 0;
    public static final int AvNbComputerName = 1;
    public static final int AvNbDomainName = 2;
    public static final int AvDnsComputerName = 3;
    public static final int AvTimestamp = 7;

    // Magic constants of the server to client signing and sealing keys (MS-NLMP section 3.4.5)
    private static final byte[] ServerSignMagic = "session key to server-to-client signing key magic constant\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ServerSealMagic = "session key to server-to-client sealing key magic constant\0".getBytes(StandardCharsets.US_ASCII);

    private NTLM() {
    }

    /**
     * Return the signature of the first message the server signs, sequence number 0, with extended
     * session security (MS-NLMP section 3.4.4.2). The checksum is RC4 encrypted under the server sealing
     * key when key exchange was negotiated.
     *
     * @param sessKey byte[], the exported session key
     * @param flags int, the negotiated flags
     * @param message byte[]
     * @return byte[], 16 bytes
     */
    public static byte[] serverSignature(byte[] sessKey, int flags, byte[] message) {
        byte[] seqNo = new byte[4];
        byte[] checksum = Arrays.copyOf(hmacMD5(md5(sessKey, ServerSignMagic), seqNo, message), 8);

        if ((flags & FlagKeyExchange) != 0) {

            // Sealing key from 16, 7 or 5 bytes of the session key, as the key strength flags say
            int keyLen = (flags & Flag128Bit) != 0 ? 16 : (flags & Flag56Bit) != 0 ? 7 : 5;
            checksum = rc4(md5(Arrays.copyOf(sessKey, keyLen), ServerSealMagic), checksum);
        }

        // Version 1, checksum, sequence number
        byte[] sig = new byte[16];
        sig[0] = 1;
        System.arraycopy(checksum, 0, sig, 4, 8);
        return sig;
    }

    /**
     * Return the NT hash of a password, MD4 of the UTF-16LE password
     *
     * @param password String
     * @return byte[]
     */
    public static byte[] ntHash(String password) {
        return md4(password.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Return the NTLMv2 response key, NTOWFv2: HMAC-MD5 keyed with the NT hash over the UTF-16LE upper
     * case user name followed by the domain name
     *
     * @param ntHash byte[]
     * @param user String
     * @param domain String
     * @return byte[]
     */
    public static byte[] ntowfV2(byte[] ntHash, String user, String domain) {
        String str = user.toUpperCase(Locale.ROOT) + (domain != null ? domain : "");
        return hmacMD5(ntHash, str.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Return the MD4 hash of data
     *
     * @param data byte[]
     * @return byte[]
     */
    public static byte[] md4(byte[] data) {
        return digest(new MD4Digest(), data);
    }

    /**
     * Return the MD5 hash of the data items, one after another
     *
     * @param data byte[]...
     * @return byte[]
     */
    public static byte[] md5(byte[]... data) {
        return digest(new MD5Digest(), data);
    }

    /**
     * Return the HMAC-MD5 of the data items, one after another
     *
     * @param key byte[]
     * @param data byte[]...
     * @return byte[]
     */
    public static byte[] hmacMD5(byte[] key, byte[]... data) {
        HMac mac = new HMac(new MD5Digest());
        mac.init(new KeyParameter(key));
        for (byte[] item : data)
            mac.update(item, 0, item.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Encrypt or decrypt data with RC4
     *
     * @param key byte[]
     * @param data byte[]
     * @return byte[]
     */
    public static byte[] rc4(byte[] key, byte[] data) {
        RC4Engine rc4 = new RC4Engine();
        rc4.init(true, new KeyParameter(key));
        byte[] out = new byte[data.length];
        rc4.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /**
     * Return DESL of an 8 byte block: the block DES encrypted under the three 7 byte parts of the 16 byte
     * key, the last part padded with zeros, giving 24 bytes
     *
     * @param key byte[], 16 bytes
     * @param data byte[], 8 bytes
     * @return byte[]
     */
    public static byte[] desl(byte[] key, byte[] data) {
        byte[] key21 = new byte[21];
        System.arraycopy(key, 0, key21, 0, 16);

        byte[] out = new byte[24];
        DESEngine des = new DESEngine();
        for (int i = 0; i < 3; i++) {
            des.init(true, new KeyParameter(desKey(key21, i * 7)));
            des.processBlock(data, 0, out, i * 8);
        }
        return out;
    }

    /**
     * Spread 7 key bytes over the 8 bytes of a DES key, 7 bits in each byte (the parity bits are unused)
     *
     * @param key byte[]
     * @param off int
     * @return byte[]
     */
    private static byte[] desKey(byte[] key, int off) {
        byte[] out = new byte[8];
        out[0] = key[off];
        for (int i = 1; i < 7; i++)
            out[i] = (byte) (((key[off + i - 1] & 0xFF) << (8 - i)) | ((key[off + i] & 0xFF) >>> i));
        out[7] = (byte) (key[off + 6] << 1);
        return out;
    }

    /**
     * Hash data items with a digest
     *
     * @param digest Digest
     * @param data byte[]...
     * @return byte[]
     */
    private static byte[] digest(Digest digest, byte[]... data) {
        for (byte[] item : data)
            digest.update(item, 0, item.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
