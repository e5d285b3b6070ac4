/*
 * Checked IOException subtype, built with or without a message, that a more specific catch clause
 * can handle apart.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * File Name Exception Class
 */
public class FileNameException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileNameException() {
        super();
    }

    public FileNameException(String msg) {
        super(msg);
    }
}
