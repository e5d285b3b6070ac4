/*
 * Checked exception with an optional message; it extends Exception, not IOException, so
 * IOException handlers do not catch it.
 */
package org.syvovik.server.filesys;

/**
 * Unsupported Info Level Exception Class
 */
public class UnsupportedInfoLevelException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedInfoLevelException() {
        super();
    }

    public UnsupportedInfoLevelException(String msg) {
        super(msg);
    }
}
