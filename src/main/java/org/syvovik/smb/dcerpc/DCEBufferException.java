package org.syvovik.smb.dcerpc;

/**
 * DCE Buffer Exception Class
 *
 * <p>Raised when a DCE/RPC buffer is read past the end of its data, or holds a value that cannot
 * be decoded.
 */
public class DCEBufferException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Class constructor
     *
     * @param msg String
     */
    public DCEBufferException(String msg) {
        super(msg);
    }
}
