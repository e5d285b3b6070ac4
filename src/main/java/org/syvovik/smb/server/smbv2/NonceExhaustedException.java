package org.syvovik.smb.server.smbv2;

/**
 * Nonce exhausted exception, thrown if there are wrap around issues with the nonce value generation.
 */
public final class NonceExhaustedException extends Exception {
    /**
     * Class constructor
     */
    public NonceExhaustedException() {
        // Carries no message. The type alone signals that nonce generation has wrapped.
        super();
    }
}
