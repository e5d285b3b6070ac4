package org.syvovik.smb.server.smbv2;

import java.util.Random;

import org.syvovik.util.DataPacker;

/**
 * Nonce Generator Class
 * <p>
 * Generates the nonce values used for SMB2/3 encryption
 */
public final class NonceGenerator {

    //	High 64 bits of the nonce, initialized to a random value
    //
    private long m_high = new Random().nextLong();

    //	Low 64 bits of the nonce, incremented for each nonce generated. When it wraps to zero it is reset
    //	to one and the high value is incremented. The mask is used to detect when the high value has
    //	wrapped within the bits used by the cipher, which would repeat a previous nonce value.
    //
    private long m_low = 0;
    /**
     * Set once by the constructor: 0xFFF (4095) for AES-128-CCM and 0xFFFF (65535) for any other
     * algorithm, so the wrap check watches the low 12 or 16 bits of the high half.
     */
    private long m_mask;

    /**
     * Class constructor
     *
     * @param algo EncryptionAlgorithm enum
     */
    public NonceGenerator(EncryptionAlgorithm algo) {

        //  If the encryption algorithm is AES128/CCM, customize the nonce bit mask for AES128
        if (algo == EncryptionAlgorithm.AES_128_CCM)
            m_mask = (1 << 12) - 1;
        else
            m_mask = (1 << 16) - 1;
    }

    /**
     * Generate the next nonce for the next sender
     *
     * @param buf  byte[]
     * @param offs int
     * @throws NonceWrappedException value has been used previously
     */
    public final synchronized void writeNonce(byte[] buf, int offs) throws NonceWrappedException {

        //  Check if the buffer length is valid
        if (buf.length < offs + 16)
            throw new IndexOutOfBoundsException();

        //  Generate the next nonce value to use
        if (++m_low == 0) {
            // Zero is skipped, so the low half written out is never zero. The first nonce after
            // construction has low=1.
            m_low = 1;
            ++m_high;

            //  Check if the nonce value has been used before
            if ((m_high & m_mask) == 0)
                throw new NonceWrappedException();
        }

        //	Output the nonce values in little endian order, low value first
        DataPacker.putIntelLong(m_low, buf, offs);
        // Sixteen bytes go out, offs to offs+15, which the length check at the top guarantees will
        // fit.
        DataPacker.putIntelLong(m_high, buf, offs + 8);
    }

    /**
     * Return the nonce generator details as a string
     *
     * @return String
     */
    public final String toString() {
        StringBuffer str = new StringBuffer();

        str.append("[Nonce high=0x");
        str.append(Long.toHexString(m_high));
        str.append(", low=0x");
        str.append(Long.toHexString(m_low));
        str.append("]");

        return str.toString();
    }
}
