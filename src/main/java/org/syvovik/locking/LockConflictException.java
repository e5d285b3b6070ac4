/*
 * An IOException subtype, so it passes through throws IOException clauses yet can be caught
 * separately.
 */
package org.syvovik.locking;

import java.io.IOException;

/**
 * Lock Conflict Exception Class
 */
public class LockConflictException extends IOException {

    private static final long serialVersionUID = 1L;

    public LockConflictException() {
        super();
    }

    public LockConflictException(String msg) {
        super(msg);
    }
}
