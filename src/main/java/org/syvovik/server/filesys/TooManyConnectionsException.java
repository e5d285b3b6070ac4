/*
 * Checked exception with an optional message; it extends Exception, not IOException, so
 * IOException handlers do not catch it.
 */
package org.syvovik.server.filesys;

/**
 * Too Many Connections Exception Class
 */
public class TooManyConnectionsException extends Exception {

    private static final long serialVersionUID = 1L;

    public TooManyConnectionsException() {
        super();
    }

    public TooManyConnectionsException(String msg) {
        super(msg);
    }
}
