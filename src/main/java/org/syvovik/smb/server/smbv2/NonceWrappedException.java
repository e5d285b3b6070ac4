package org.syvovik.smb.server.smbv2;

/**
 * Nonce Value Wrapped Exception
 * <p>
 * Exception that is thrown if a duplicate nonce value would be returned by the NonceGenerator class
 */
public final class NonceWrappedException extends Exception {
}
