/*
 * Checked exception with one fixed message and no state beyond its serial version id.
 */
package org.syvovik.smb.server;

/**
 * Unsupported SMB Version Exception Class
 */
public class UnsupportedSMBVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedSMBVersionException() {
        super("Unsupported SMB version");
    }
}
