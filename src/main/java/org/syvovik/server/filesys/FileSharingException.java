/*
 * Checked IOException subtype with an optional message; any catch of IOException also receives it
 * unless an earlier clause catches it first.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * File Sharing Exception Class
 */
public class FileSharingException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileSharingException() {
        super();
    }

    public FileSharingException(String msg) {
        super(msg);
    }
}
