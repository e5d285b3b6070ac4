/*
 * IOException subclass for an offline disk, which callers of the DiskInterface methods can catch
 * apart from other IOExceptions.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * Disk Offline Exception Class
 */
public class DiskOfflineException extends IOException {

    private static final long serialVersionUID = 1L;

    public DiskOfflineException() {
        super();
    }

    public DiskOfflineException(String msg) {
        super(msg);
    }
}
