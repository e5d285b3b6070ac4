package org.syvovik.smb;

/**
 * Invalid UNC Path Exception Class
 */
public class InvalidUNCPathException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidUNCPathException(String path) {
        super(path);
    }
}
