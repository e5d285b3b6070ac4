/*
 * IOException subclass for a full disk, so DiskInterface writes can throw it under their
 * IOException clause.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * Disk Full Exception Class
 */
public class DiskFullException extends IOException {

    private static final long serialVersionUID = 1L;

    public DiskFullException() {
        super();
    }

    public DiskFullException(String msg) {
        super(msg);
    }
}
