/*
 * IOException subclass with an optional message, so any method that already declares IOException
 * can throw it.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * Deferred Packet Exception Class
 */
public class DeferredPacketException extends IOException {

    private static final long serialVersionUID = 1L;

    public DeferredPacketException() {
        super();
    }

    public DeferredPacketException(String msg) {
        super(msg);
    }
}
