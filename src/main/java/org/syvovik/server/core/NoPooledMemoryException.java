package org.syvovik.server.core;

import java.io.IOException;

/**
 * No Pooled Memory Exception Class
 *
 * <p>A packet buffer of the requested size cannot be allocated.
 */
public class NoPooledMemoryException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoPooledMemoryException(String msg) {
        super(msg);
    }
}
