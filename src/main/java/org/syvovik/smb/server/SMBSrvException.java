package org.syvovik.smb.server;

/**
 * SMB Server Exception Class
 *
 * <p>Carries the NT status to return to the client, and for SMB1 the error class and code.
 */
public class SMBSrvException extends Exception {

    private static final long serialVersionUID = 1L;

    // SMB1 DOS error class
    public static final int ErrDos = 1;

    private final int m_ntErr;
    private final int m_errClass;
    private final int m_errCode;

    /**
     * Class constructor
     *
     * @param ntStatus int
     */
    public SMBSrvException(int ntStatus) {
        this(ntStatus, -1, -1);
    }

    /**
     * Class constructor
     *
     * @param ntStatus int
     * @param errClass int
     * @param errCode int
     */
    public SMBSrvException(int ntStatus, int errClass, int errCode) {
        super("NT status 0x" + Integer.toHexString(ntStatus));
        m_ntErr = ntStatus;
        m_errClass = errClass;
        m_errCode = errCode;
    }

    public final int getNTErrorCode() {
        return m_ntErr;
    }

    public final int getErrorClass() {
        return m_errClass;
    }

    public final int getErrorCode() {
        return m_errCode;
    }
}
