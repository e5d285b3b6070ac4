package org.syvovik.smb.server;

import java.io.IOException;

import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.auth.acl.AccessControlManager;
import org.syvovik.server.core.NoPooledMemoryException;
import org.syvovik.server.filesys.TooManyConnectionsException;
import org.syvovik.server.locking.LocalOpLockDetails;
import org.syvovik.smb.server.notify.NotifyChangeEvent;
import org.syvovik.smb.server.notify.NotifyRequest;

/**
 * Protocol Handler Base Class
 *
 * <p>Processes the requests of a session once a dialect has been negotiated.
 */
public abstract class ProtocolHandler {

    // Negotiate response buffer size
    private static final int NegotiateResponseSize = 4096;

    // Session being served
    protected SMBSrvSession m_sess;

    // Negotiated dialect
    private int m_dialect = -1;

    protected ProtocolHandler() {
    }

    /**
     * Initialize the handler for a session
     *
     * @param server SMBServer
     * @param sess SMBSrvSession
     * @param dialect int
     */
    public void initialize(SMBServer server, SMBSrvSession sess, int dialect) {
        m_sess = sess;
        m_dialect = dialect;
    }

    public final SMBSrvSession getSession() {
        return m_sess;
    }

    public int getDialect() {
        return m_dialect;
    }

    public void setDialect(int dialect) {
        m_dialect = dialect;
    }

    /**
     * Return the capabilities the server negotiated
     *
     * @return int
     */
    public int getServerCapabilities() {
        return (int) m_sess.getServerCapabilities();
    }

    /**
     * Return the protocol name
     *
     * @return String
     */
    public abstract String getName();

    /**
     * Create the virtual circuit list for a session
     *
     * @param maxVC int
     * @return VirtualCircuitList
     */
    public abstract VirtualCircuitList createVirtualCircuitList(int maxVC);

    /**
     * Process a request
     *
     * @param smbPkt SMBSrvPacket
     * @return boolean
     * @exception IOException Network error
     * @exception SMBSrvException SMB error
     * @exception TooManyConnectionsException Too many connections
     */
    public abstract boolean runProtocol(SMBSrvPacket smbPkt) throws IOException, SMBSrvException, TooManyConnectionsException;

    /**
     * Build a change notification response
     *
     * @param evt NotifyChangeEvent
     * @param req NotifyRequest
     * @return SMBSrvPacket
     */
    public abstract SMBSrvPacket buildChangeNotificationResponse(NotifyChangeEvent evt, NotifyRequest req);

    /**
     * Build an oplock break request to send to the owner of an oplock
     *
     * @param oplock LocalOpLockDetails
     * @return SMBSrvPacket
     */
    public abstract SMBSrvPacket buildOpLockBreakResponse(LocalOpLockDetails oplock);

    /**
     * Post process a negotiate response: the base makes sure the response buffer can hold it
     *
     * @param smbPkt SMBSrvPacket
     * @param negCtx NegotiateContext
     * @return SMBSrvPacket
     * @exception SMBSrvException SMB error
     */
    public SMBSrvPacket postProcessNegotiate(SMBSrvPacket smbPkt, NegotiateContext negCtx) throws SMBSrvException {
        if (smbPkt.getBufferLength() >= NegotiateResponseSize)
            return smbPkt;
        try {
            return m_sess.getPacketPool().allocatePacket(NegotiateResponseSize, smbPkt);
        }
        catch (NoPooledMemoryException ex) {
            throw new SMBSrvException(0x80000005);
        }
    }

    /**
     * The session is being hung up
     *
     * @param sess SMBSrvSession
     * @param reason String
     */
    public void hangupSession(SMBSrvSession sess, String reason) {
    }

    /**
     * The session socket has been closed
     *
     * @param sess SMBSrvSession
     */
    public void socketClosed(SMBSrvSession sess) {
    }

    /**
     * Convert an access control result to a share status
     *
     * @param access int
     * @return ISMBAuthenticator.ShareStatus
     */
    protected final ISMBAuthenticator.ShareStatus asShareStatus(int access) {
        switch (access) {
            case AccessControlManager.ReadOnly:
                return ISMBAuthenticator.ShareStatus.READ_ONLY;
            case AccessControlManager.Writeable:
            case AccessControlManager.Default:
                return ISMBAuthenticator.ShareStatus.WRITEABLE;
            default:
                return ISMBAuthenticator.ShareStatus.NO_ACCESS;
        }
    }
}
