/*
 * IOException subtype with an optional message; methods that already declare IOException can throw
 * it without changing their signatures.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * File Offline Exception Class
 */
public class FileOfflineException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileOfflineException() {
        super();
    }

    public FileOfflineException(String msg) {
        super(msg);
    }
}
