/*
 * IOException with an optional message; LocalDiskDriver.checkParent throws it when the parent
 * folder of a path does not exist.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * Path Not Found Exception Class
 */
public class PathNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    public PathNotFoundException() {
        super();
    }

    public PathNotFoundException(String msg) {
        super(msg);
    }
}
