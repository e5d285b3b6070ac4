/*
 * Checked IOException subtype with an optional message, so a catch clause can single out this case
 * from other I/O failures.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * File Exists Exception Class
 */
public class FileExistsException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileExistsException() {
        super();
    }

    public FileExistsException(String msg) {
        super(msg);
    }
}
