/*
 * IOException subclass for denied access, so any method that declares IOException, such as the
 * DiskInterface calls, can throw it.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * Access Denied Exception Class
 */
public class AccessDeniedException extends IOException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException() {
        super();
    }

    public AccessDeniedException(String msg) {
        super(msg);
    }
}
