/*
 * IOException thrown by TreeConnection.addFile when the open file table already holds MAXFILES
 * (8192) files, before a file id is chosen.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * Too Many Files Exception Class
 */
public class TooManyFilesException extends IOException {

    private static final long serialVersionUID = 1L;

    public TooManyFilesException() {
        super();
    }

    public TooManyFilesException(String msg) {
        super(msg);
    }
}
