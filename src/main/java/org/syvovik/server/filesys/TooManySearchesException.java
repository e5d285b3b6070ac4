/*
 * IOException with an optional message, so any caller that handles IOException also catches it
 * along with other I/O errors.
 */
package org.syvovik.server.filesys;

import java.io.IOException;

/**
 * Too Many Searches Exception Class
 */
public class TooManySearchesException extends IOException {

    private static final long serialVersionUID = 1L;

    public TooManySearchesException() {
        super();
    }

    public TooManySearchesException(String msg) {
        super(msg);
    }
}
