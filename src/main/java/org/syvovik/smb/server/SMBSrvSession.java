package org.syvovik.smb.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import org.syvovik.server.SrvSession;
import org.syvovik.server.auth.ClientInfo;
import org.syvovik.server.filesys.DeferredPacketException;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.NotifyChange;
import org.syvovik.server.filesys.TooManyConnectionsException;
import org.syvovik.smb.Dialect;
import org.syvovik.smb.DialectSelector;
import org.syvovik.smb.server.notify.NotifyRequest;
import org.syvovik.util.DataPacker;

/**
 * SMB Server Session Class
 *
 * <p>One client connection. A reader thread reads packets from the socket into a queue, and the
 * session thread processes them in order. The SMB negotiate picks the protocol handler that
 * serves the rest of the session.
 */
public class SMBSrvSession extends SrvSession implements Runnable {

    /**
     * Session debug flags
     */
    public enum Dbg {
        PKTTYPE,
        STATE,
        RXDATA,
        TXDATA,
        DUMPDATA,
        NEGOTIATE,
        TREE,
        SEARCH,
        INFO,
        FILE,
        FILEIO,
        TRANSACT,
        ECHO,
        ERROR,
        IPC,
        LOCK,
        DCERPC,
        STATECACHE,
        TIMING,
        NOTIFY,
        STREAMS,
        SOCKET,
        PKTPOOL,
        PKTSTATS,
        THREADPOOL,
        BENCHMARK,
        OPLOCK,
        PKTALLOC,
        COMPOUND,
        CANCEL,
        SIGNING,
        ENCRYPTION,
        AUDIT
    }

    // Maximum number of virtual circuits on a session
    public static final int MaxVirtualCircuits = 50;

    // Offset of the signature in an SMB2 request
    private static final int SignatureOffset = SMBSrvPacket.HeaderLength + 48;

    // Queue marker for the end of the client's packets
    private static final SMBSrvPacket EndOfPackets = new SMBSrvPacket(0);

    // Server and transport
    private final SMBServer m_smbServer;
    private final PacketHandler m_pktHandler;

    // Session state, protocol handler and virtual circuits
    private volatile SessionState m_state = SessionState.SMB_NEGOTIATE;
    private ProtocolHandler m_handler;
    private VirtualCircuitList m_vcircuits;

    // Debug flags
    private final EnumSet<Dbg> m_debug;

    // Capabilities the server negotiated
    private long m_serverCaps;

    // Persistent session, kept for a reconnect if the client disconnects
    private volatile boolean m_persistent;

    // Change notify requests, with the device context that raises their events
    private final Map<NotifyRequest, DiskDeviceContext> m_notifyRequests = new IdentityHashMap<>();

    // Packets waiting to be processed
    private final LinkedBlockingDeque<SMBSrvPacket> m_queue = new LinkedBlockingDeque<>();

    /**
     * Class constructor
     *
     * @param pktHandler PacketHandler
     * @param server SMBServer
     * @param sessId int
     */
    public SMBSrvSession(PacketHandler pktHandler, SMBServer server, int sessId) {
        super(sessId, server);
        m_smbServer = server;
        m_pktHandler = pktHandler;
        m_debug = EnumSet.copyOf(server.getSMBConfiguration().getSessionDebugFlags());
        setDebugPrefix("[" + pktHandler.getShortName() + sessId + "] ");
    }

    /**
     * Start the reader and session threads
     */
    public final void startSession() {
        Thread reader = new Thread(this::readPackets, "SMBReader" + getSessionId());
        reader.setDaemon(true);
        Thread worker = new Thread(this, "SMBSession" + getSessionId());
        worker.setDaemon(true);
        reader.start();
        worker.start();
    }

    public final boolean hasDebug(Dbg flag) {
        return m_debug.contains(flag);
    }

    public final SessionState getState() {
        return m_state;
    }

    public final void setState(SessionState state) {
        m_state = state;
    }

    public final SMBServer getSMBServer() {
        return m_smbServer;
    }

    public final PacketHandler getPacketHandler() {
        return m_pktHandler;
    }

    public final SMBPacketPool getPacketPool() {
        return m_smbServer.getPacketPool();
    }

    public final ProtocolHandler getProtocolHandler() {
        return m_handler;
    }

    public final long getServerCapabilities() {
        return m_serverCaps;
    }

    public final void setServerCapabilities(long caps) {
        m_serverCaps = caps;
    }

    @Override
    public final InetAddress getRemoteAddress() {
        return m_pktHandler.getRemoteAddress();
    }

    public final void setPersistentSession(boolean persistent) {
        m_persistent = persistent;
    }

    public final synchronized int numberOfVirtualCircuits() {
        return m_vcircuits != null ? m_vcircuits.getCircuitCount() : 0;
    }

    public final synchronized VirtualCircuit findVirtualCircuit(int id) {
        return m_vcircuits != null ? m_vcircuits.findCircuit(id) : null;
    }

    public final synchronized VirtualCircuit createVirtualCircuit(int vcNum, ClientInfo cInfo) {
        return m_vcircuits.createVirtualCircuit(vcNum, cInfo);
    }

    /**
     * Add a virtual circuit, and return its id or -1 if there is no room
     *
     * @param vc VirtualCircuit
     * @return int
     */
    public final synchronized int addVirtualCircuit(VirtualCircuit vc) {
        int id = m_vcircuits.addCircuit(vc);
        if (id != -1)
            setClientInformation(vc.getClientInformation());
        return id;
    }

    public final synchronized void removeVirtualCircuit(int id) {
        if (m_vcircuits != null)
            m_vcircuits.removeCircuit(id, this);
    }

    /**
     * Take over the virtual circuits of a previous session that the client reconnects from
     *
     * @param prevSess SMBSrvSession
     */
    public final void transferSession(SMBSrvSession prevSess) {
        VirtualCircuitList prevList;
        synchronized (prevSess) {
            prevList = prevSess.m_vcircuits;
            prevSess.m_vcircuits = null;
        }
        synchronized (this) {
            if (prevList != null)
                m_vcircuits = prevList;
            if (prevSess.hasClientInformation())
                setClientInformation(prevSess.getClientInformation());
        }
    }

    /**
     * Close the sessions left behind by earlier connections of this client
     *
     * @return int, the number of sessions closed
     */
    public final int disconnectClientSessions() {
        return m_smbServer.closeDisconnectedSessions(getRemoteAddressString());
    }

    /**
     * Send a response
     *
     * @param pkt SMBSrvPacket
     * @exception IOException Socket error
     */
    public final void sendResponseSMB(SMBSrvPacket pkt) throws IOException {
        sendResponseSMB(pkt, pkt.getLength());
    }

    /**
     * Send a response of the given length, then run any post processing it carries
     *
     * @param pkt SMBSrvPacket
     * @param len int
     * @exception IOException Socket error
     */
    public final void sendResponseSMB(SMBSrvPacket pkt, int len) throws IOException {
        m_pktHandler.writePacket(pkt, len);
        runPostProcessor(pkt);
    }

    /**
     * Send a response from outside the request processing, such as a notify or oplock break
     *
     * @param pkt SMBSrvPacket
     * @param len int
     * @exception IOException Socket error
     */
    public final void sendAsynchResponseSMB(SMBSrvPacket pkt, int len) throws IOException {
        m_pktHandler.writePacket(pkt, len);
    }

    /**
     * Send an error response in the request packet
     *
     * @param pkt SMBSrvPacket
     * @param ntStatus int
     * @exception IOException Socket error
     */
    public final void sendNTErrorResponseSMB(SMBSrvPacket pkt, int ntStatus) throws IOException {
        SMBParser parser = pkt.getParser();
        if (parser == null || m_handler == null) {
            hangupSession("Error response without a protocol, status=0x" + Integer.toHexString(ntStatus));
            return;
        }
        parser.buildErrorResponse(6, ntStatus, m_handler);
        sendResponseSMB(pkt);
    }

    private void runPostProcessor(SMBSrvPacket pkt) {
        SMBParser parser = pkt.getParser();
        if (parser != null && parser.hasPostProcessor()) {
            try {
                parser.getPostProcessor().runProcessor();
            }
            finally {
                parser.setPostProcessor(null);
            }
        }
    }

    /**
     * Find a pending change notify request by message id
     *
     * @param msgId long
     * @return NotifyRequest
     */
    public final synchronized NotifyRequest findNotifyRequest(long msgId) {
        for (NotifyRequest req : m_notifyRequests.keySet())
            if (req.getId() == msgId)
                return req;
        return null;
    }

    /**
     * Find a change notify request on a folder with the same filter
     *
     * @param dir NetworkFile
     * @param filter Set
     * @param watchTree boolean
     * @return NotifyRequest
     */
    public final synchronized NotifyRequest findNotifyRequest(NetworkFile dir, Set<NotifyChange> filter, boolean watchTree) {
        for (NotifyRequest req : m_notifyRequests.keySet())
            if (req.getDirectory() == dir && req.getFilter().equals(filter) && req.hasWatchTree() == watchTree)
                return req;
        return null;
    }

    /**
     * Add a change notify request, and register it with the device's change handler
     *
     * @param req NotifyRequest
     * @param ctx DiskDeviceContext
     */
    public final void addNotifyRequest(NotifyRequest req, DiskDeviceContext ctx) {
        synchronized (this) {
            m_notifyRequests.put(req, ctx);
        }
        ctx.getChangeHandler().addNotifyRequest(req);
    }

    /**
     * Remove a change notify request
     *
     * @param req NotifyRequest
     */
    public final void removeNotifyRequest(NotifyRequest req) {
        DiskDeviceContext ctx;
        synchronized (this) {
            ctx = m_notifyRequests.remove(req);
        }
        if (ctx != null && ctx.hasChangeHandler())
            ctx.getChangeHandler().removeNotifyRequest(req);
    }

    /**
     * Queue a deferred request to be processed again
     *
     * @param pkt SMBSrvPacket
     */
    public final void queueDeferredPacket(SMBSrvPacket pkt) {
        m_queue.offerFirst(pkt);
    }

    /**
     * Hang up the session once the current request has been processed
     *
     * @param reason String
     */
    public final void hangupSession(String reason) {
        if (hasDebug(Dbg.STATE))
            debugPrintln("Hangup session, reason=" + reason);
        if (m_handler != null)
            m_handler.hangupSession(this, reason);
        setState(SessionState.SESS_HANGUP);
    }

    /**
     * Read packets from the client into the queue
     */
    private void readPackets() {
        try {
            SMBSrvPacket pkt;
            while (isShutdown() == false && (pkt = m_pktHandler.readPacket(getPacketPool())) != null)
                m_queue.offer(pkt);
        }
        catch (IOException ex) {
            if (isShutdown() == false && hasDebug(Dbg.SOCKET))
                debugPrintln("Socket read error - " + ex.getMessage());
        }
        m_queue.offer(EndOfPackets);
    }

    /**
     * Process the client's packets until the session ends
     */
    @Override
    public void run() {
        try {
            while (isShutdown() == false) {
                SMBSrvPacket pkt = m_queue.take();
                if (pkt == EndOfPackets) {
                    socketClosed();
                    return;
                }
                processPacket(pkt);
                if (m_state == SessionState.SESS_HANGUP) {
                    closeSession();
                    return;
                }
            }
        }
        catch (InterruptedException ex) {
            closeSession();
        }
    }

    /**
     * Process a packet
     *
     * @param pkt SMBSrvPacket
     */
    private void processPacket(SMBSrvPacket pkt) {
        byte[] signature = null;
        try {
            if (pkt.isSMB1()) {
                procSMB1Negotiate(pkt);
                return;
            }
            if (pkt.isSMB2() == false && pkt.isSMB3() == false) {
                hangupSession("Invalid SMB packet");
                return;
            }

            // The first SMB2 request selects the protocol handler
            if (m_handler == null && (pkt.isSMB3() || startSMB2Handler() == false)) {
                hangupSession("No SMB2 protocol handler");
                return;
            }

            if (pkt.getParser() == null)
                pkt.setParser(SMBSrvPacket.Version.V2);
            boolean negotiate = pkt.isSMB2() && DataPacker.getIntelShort(pkt.getBuffer(), SMBSrvPacket.HeaderLength + 12) == 0;

            // Keep the request signature, checking it clears it and a deferred request is checked again.
            // An encrypted request has none there, and is decrypted only once.
            if (pkt.isSMB2())
                signature = Arrays.copyOfRange(pkt.getBuffer(), SignatureOffset, SignatureOffset + 16);

            m_handler.runProtocol(pkt);
            runPostProcessor(pkt);

            // Move the session state on after a negotiate and the first logon
            if (negotiate && m_state == SessionState.SMB_NEGOTIATE)
                setState(SessionState.SMB_SESSSETUP);
            if (m_state == SessionState.SMB_SESSSETUP && numberOfVirtualCircuits() > 0)
                setState(SessionState.SMB_SESSION);
        }
        catch (DeferredPacketException ex) {
            if (signature != null)
                System.arraycopy(signature, 0, pkt.getBuffer(), SignatureOffset, signature.length);
            if (hasDebug(Dbg.OPLOCK))
                debugPrintln("Request deferred, waiting for an oplock break");
        }
        catch (SMBSrvException ex) {
            sendError(pkt, ex.getNTErrorCode());
        }
        catch (TooManyConnectionsException ex) {
            sendError(pkt, 0xC00000CE);
        }
        catch (IOException ex) {
            if (hasDebug(Dbg.ERROR))
                debugPrintln("Request error - " + ex);
            hangupSession("I/O error - " + ex.getMessage());
        }
        catch (RuntimeException ex) {
            debugPrintln("Request failed - " + ex);
            debugPrintln(ex);
            sendError(pkt, 0xC00000E5);
        }
    }

    private void sendError(SMBSrvPacket pkt, int ntStatus) {
        try {
            sendNTErrorResponseSMB(pkt, ntStatus);
        }
        catch (IOException ex) {
            hangupSession("Failed to send error response");
        }
    }

    /**
     * Create the protocol handler for the highest enabled SMB2 dialect that has one
     *
     * @return boolean
     */
    private boolean startSMB2Handler() {
        if (SMBSrvPacket.isVersionSupported(SMBSrvPacket.Version.V2) == false)
            return false;

        DialectSelector enabled = m_smbServer.getSMBConfiguration().getEnabledDialects();
        for (int id = Dialect.Max - 1; id >= Dialect.SMB2_202; id--) {
            if (enabled.hasDialect(id) && ProtocolFactory.hasHandler(id)) {
                ProtocolHandler handler = ProtocolFactory.getHandler(id);
                if (handler != null) {
                    installHandler(handler, id);
                    return true;
                }
            }
        }
        return false;
    }

    private void installHandler(ProtocolHandler handler, int dialect) {
        m_handler = handler;
        handler.initialize(m_smbServer, this, dialect);
        synchronized (this) {
            m_vcircuits = handler.createVirtualCircuitList(MaxVirtualCircuits);
        }
    }

    /**
     * Process an SMB1 negotiate request. A client that offers an SMB2 dialect is answered with an
     * SMB2 negotiate response by the handler for that dialect; without one the session ends.
     *
     * @param pkt SMBSrvPacket
     * @exception IOException Socket error
     * @exception SMBSrvException Invalid request
     */
    private void procSMB1Negotiate(SMBSrvPacket pkt) throws IOException, SMBSrvException {
        if (m_state != SessionState.SMB_NEGOTIATE || m_handler != null) {
            hangupSession("SMB1 request after negotiate");
            return;
        }

        SMBParser parser = pkt.setParser(SMBSrvPacket.Version.V1);
        NegotiateContext negCtx = parser.parseNegotiateRequest(this);
        int dialect = m_smbServer.getSMBConfiguration().getEnabledDialects().findHighestDialect(negCtx.getDialects());

        ProtocolHandler handler = null;
        if (Dialect.isSMB2(dialect) && SMBSrvPacket.isVersionSupported(SMBSrvPacket.Version.V2))
            handler = ProtocolFactory.getHandler(dialect);

        if (hasDebug(Dbg.NEGOTIATE))
            debugPrintln("SMB v1 negotiate, selected dialect " + Dialect.DialectTypeString(dialect) + (handler == null ? ", no handler" : ""));

        try {
            if (handler == null) {

                // No dialect the server serves, answer with no dialect selected and hang up
                parser.packNegotiateResponse(m_smbServer, this, pkt, -1, negCtx);
                sendResponseSMB(pkt);
                hangupSession("No supported SMB dialect");
                return;
            }

            installHandler(handler, dialect);
            SMBSrvPacket respPkt = handler.postProcessNegotiate(pkt, negCtx);
            respPkt.getParser().packNegotiateResponse(m_smbServer, this, respPkt, dialect, negCtx);
            sendResponseSMB(respPkt);
            setState(respPkt.getParser().nextStateForDialect(dialect));
        }
        catch (org.syvovik.server.auth.AuthenticatorException ex) {
            hangupSession("Negotiate error - " + ex.getMessage());
        }
    }

    /**
     * The client has closed the connection. A persistent session is kept for a reconnect.
     */
    private void socketClosed() {
        if (m_handler != null)
            m_handler.socketClosed(this);
        if (m_persistent && isShutdown() == false && m_smbServer.hasShutdown() == false) {
            if (hasDebug(Dbg.STATE))
                debugPrintln("Client disconnected, session kept for reconnect");
            m_pktHandler.closeHandler();
            m_smbServer.sessionDisconnected(this);
        }
        else
            closeSession();
    }

    /**
     * Close the session, its virtual circuits and the connection
     */
    @Override
    public final void closeSession() {
        synchronized (this) {
            if (isShutdown())
                return;
            setShutdown(true);
        }
        m_state = SessionState.SMB_CLOSED;

        List<NotifyRequest> notifyList;
        synchronized (this) {
            notifyList = new ArrayList<>(m_notifyRequests.keySet());
        }
        for (NotifyRequest req : notifyList)
            removeNotifyRequest(req);

        VirtualCircuitList vcList;
        synchronized (this) {
            vcList = m_vcircuits;
            m_vcircuits = null;
        }
        if (vcList != null) {
            try {
                vcList.clearCircuitList(this);
            }
            catch (RuntimeException ex) {
                debugPrintln("Error closing circuits - " + ex);
            }
        }

        m_pktHandler.closeHandler();
        m_smbServer.sessionClosed(this);
        m_queue.offer(EndOfPackets);

        if (hasDebug(Dbg.STATE))
            debugPrintln("Session closed");
    }

    @Override
    public String toString() {
        return "[SMBSrvSession " + getSessionId() + "," + getRemoteAddressString() + "," + m_state.name() + "]";
    }
}
