package org.syvovik.smb.server.smbv2;

import java.util.Random;

import org.syvovik.util.DataPacker;

/**
 * Nonce encryption value generator.
 */
public final class NonceGenerator {

    // Counter/hi part local parts of the nonce
    private long counter = 0L;
    /**
     * Each generator starts its high part at a random value, so separate instances do not begin
     * from the same nonce.
     */
    private long highPart = new Random().nextLong();

    // Counter mask value
    private long counterMask;

    /**
     * Class constructor
     *
     * @param encType EncryptionType
     */
    public NonceGenerator(SetInfoRequest.EncryptionType encType) {
        // AES-128-CCM checks 12 bits of the high part for exhaustion, and other types check 16
        // bits.
        if ( encType == SetInfoRequest.EncryptionType.AES_128_CCM)
            counterMask = 0xFFF;
        else
            counterMask = 0xFFFF;
    }

    /**
     * Write a nonce to a buffer
     *
     * @param buf byte[]
     * @param offset int
     * @throws NonceExhaustedException Nonce
     */
    public final synchronized void writeNonce( byte[] buf, int offset)
        throws NonceExhaustedException {

        // Check if the buffer is big enough
        if ( buf.length < offset + 16)
            throw new IndexOutOfBoundsException();

        // Increment the counter
        counter++;

        // Check if the counter has wrapped
        if ( counter == 0) {

            // Reset the counter
            counter = 1;

            // Increment the high part
            highPart++;

            // Check if the nonce has been exhausted
            if ( ( highPart & counterMask) == 0)
                throw new NonceExhaustedException();
        }

        // Write the counter/high part to the buffer
        DataPacker.putIntelLong( counter, buf, offset);
        // The counter is in bytes 0-7 and the high part in bytes 8-15, both little-endian. The
        // counter is incremented before use and reset to 1 on wrap, so zero is never written. The
        // caller must supply 16 bytes from offset. Exhaustion occurs when a wrap carries the
        // masked bits of the high part to zero; for example, low bits 0xFFF under CCM become
        // 0x000.
        DataPacker.putIntelLong( highPart, buf, offset + 8);
    }

    /**
     * Return the nonce values as a string
     *
     * @return String
     */
    @Override
    public final String toString() {
        StringBuffer str = new StringBuffer();

        str.append("[Nonce high=0x");
        str.append( Long.toHexString( highPart));
        str.append( ", low=0x");
        str.append( Long.toHexString( counter));
        str.append("]");

        return str.toString();
    }
}
