package org.syvovik.smb.nt;

/**
 * Save Exception Class
 *
 * <p>A security descriptor could not be written to a buffer.
 */
public class SaveException extends Exception {

    private static final long serialVersionUID = 1L;

    public SaveException() {
        super();
    }

    public SaveException(String msg) {
        super(msg);
    }
}
