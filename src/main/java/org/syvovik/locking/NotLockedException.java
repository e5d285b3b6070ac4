/*
 * Extends IOException, so methods declaring IOException can throw it and callers may catch it
 * alone.
 */
package org.syvovik.locking;

import java.io.IOException;

/**
 * Not Locked Exception Class
 */
public class NotLockedException extends IOException {

    private static final long serialVersionUID = 1L;

    public NotLockedException() {
        super();
    }

    public NotLockedException(String msg) {
        super(msg);
    }
}
