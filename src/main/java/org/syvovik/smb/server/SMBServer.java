package org.syvovik.smb.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.syvovik.debug.Debug;
import org.syvovik.server.NetworkServer;
import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.auth.InvalidUserException;
import org.syvovik.server.config.CoreServerConfigSection;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.server.core.ShareType;
import org.syvovik.server.core.SharedDevice;
import org.syvovik.server.core.SharedDeviceList;
import org.syvovik.server.filesys.FilesystemsConfigSection;
import org.syvovik.smb.dcerpc.UUID;

/**
 * SMB Server Class
 *
 * <p>Accepts SMB connections on the configured TCP port and runs a session for each.
 */
public class SMBServer extends NetworkServer implements Runnable {

    // Time a disconnected session is kept for the client to reconnect to, in milliseconds
    private static final long DisconnectedSessionTimeout = 60000L;

    // Configuration sections
    private SMBConfigSection m_smbConfig;
    private CoreServerConfigSection m_coreConfig;

    // Shares, including IPC$
    private SharedDeviceList m_shares;

    // Server GUID and start time
    private UUID m_serverGUID;
    private long m_startTime;

    // Packet buffers
    private SMBPacketPool m_packetPool;

    // Active sessions, and sessions whose client disconnected, with the time they expire
    private final SrvSessionList m_sessions = new SrvSessionList();
    private final Map<Integer, SMBSrvSession> m_disconnected = new HashMap<>();
    private final Map<Integer, Long> m_disconnectExpiry = new HashMap<>();

    // Listening socket and its thread
    private ServerSocket m_srvSock;
    private Thread m_srvThread;

    // Next session id
    private final AtomicInteger m_nextSessId = new AtomicInteger(1);

    /**
     * Class constructor
     *
     * @param cfg ServerConfiguration
     * @exception Exception Invalid configuration
     */
    public SMBServer(ServerConfiguration cfg) throws Exception {
        super(cfg);
        CommonConstructor();
    }

    /**
     * Common constructor code
     *
     * @exception Exception Invalid configuration
     */
    protected void CommonConstructor() throws Exception {
        ServerConfiguration config = getConfiguration();

        m_smbConfig = (SMBConfigSection) config.getConfigSection(SMBConfigSection.SectionName);
        if (m_smbConfig == null)
            throw new InvalidConfigurationException("SMB server configuration section missing");
        if (m_smbConfig.getAuthenticator() == null)
            throw new InvalidConfigurationException("SMB authenticator not configured");

        m_coreConfig = (CoreServerConfigSection) config.getConfigSection(CoreServerConfigSection.SectionName);
        if (m_coreConfig == null)
            throw new InvalidConfigurationException("Core server configuration section missing");

        FilesystemsConfigSection filesysConfig = (FilesystemsConfigSection) config.getConfigSection(FilesystemsConfigSection.SectionName);
        if (filesysConfig == null)
            filesysConfig = new FilesystemsConfigSection(config);
        m_shares = filesysConfig.getShares();
        if (m_shares.findShare("IPC$") == null) {
            SharedDevice ipc = new SharedDevice("IPC$", ShareType.ADMINPIPE, null, null);
            ipc.setComment("Remote IPC");
            m_shares.addShare(ipc);
        }

        m_packetPool = new SMBPacketPool(m_coreConfig.getMemoryBufferSizes(), m_coreConfig.getMaximumOversizedPacket());

        // SMB3 signing uses AES-CMAC, which the JDK does not provide
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());

        byte[] guid = new byte[16];
        new SecureRandom().nextBytes(guid);
        m_serverGUID = new UUID(guid, 0);
        m_startTime = System.currentTimeMillis();
    }

    public final SMBConfigSection getSMBConfiguration() {
        return m_smbConfig;
    }

    public final ISMBAuthenticator getSMBAuthenticator() {
        return m_smbConfig.getAuthenticator();
    }

    public final String getServerName() {
        return m_smbConfig.getServerName();
    }

    public final SharedDeviceList getShareList() {
        return m_shares;
    }

    public final UUID getServerGUID() {
        return m_serverGUID;
    }

    public final long getStartupTime() {
        return m_startTime;
    }

    public final SMBPacketPool getPacketPool() {
        return m_packetPool;
    }

    public final SrvSessionList getSessions() {
        return m_sessions;
    }

    /**
     * Return the port the server listens on, 0 until it has started
     *
     * @return int
     */
    public final int getListenPort() {
        return m_srvSock != null ? m_srvSock.getLocalPort() : 0;
    }

    /**
     * Find a share
     *
     * @param host String
     * @param name String
     * @param type ShareType, UNKNOWN matches any type
     * @param sess SMBSrvSession
     * @param create boolean
     * @return SharedDevice, or null if there is no such share
     * @exception InvalidUserException The session's user may not use the share
     */
    public SharedDevice findShare(String host, String name, ShareType type, SMBSrvSession sess, boolean create) throws InvalidUserException {
        SharedDevice share = m_shares.findShare(name);
        if (share == null)
            return null;
        if (type != ShareType.UNKNOWN && share.getType() != type)
            return null;
        return share;
    }

    /**
     * Find an active session
     *
     * @param sessId int
     * @return SMBSrvSession
     */
    public final SMBSrvSession findActiveSession(int sessId) {
        return m_sessions.findSession(sessId);
    }

    /**
     * Find and take a disconnected session, so a client can reconnect to it
     *
     * @param sessId int
     * @return SMBSrvSession
     */
    public final synchronized SMBSrvSession findDisconnectedSession(int sessId) {
        expireDisconnectedSessions();
        m_disconnectExpiry.remove(sessId);
        return m_disconnected.remove(sessId);
    }

    /**
     * Start the server, listening on the configured port
     *
     * @exception Exception Failed to open the port
     */
    @Override
    public void startServer() throws Exception {
        m_srvSock = new ServerSocket(m_smbConfig.getSessionPort(), 50, m_smbConfig.getBindAddress());
        m_srvThread = new Thread(this, "SMBServer");
        m_srvThread.setDaemon(true);
        setActive(true);
        m_srvThread.start();

        Debug.println("SMB server " + getServerName() + " listening on port " + getListenPort() + ", dialects " + m_smbConfig.getEnabledDialects());
        fireServerEvent(ServerActive);
    }

    /**
     * Accept connections until the server shuts down
     */
    @Override
    public void run() {
        while (hasShutdown() == false) {
            try {
                Socket sock = m_srvSock.accept();
                SMBSrvSession sess = new SMBSrvSession(new PacketHandler(sock), this, m_nextSessId.getAndIncrement());
                m_sessions.addSession(sess);
                sess.startSession();
            }
            catch (SocketException ex) {
                if (hasShutdown() == false)
                    Debug.println("SMB server socket error - " + ex.getMessage());
                break;
            }
            catch (IOException ex) {
                Debug.println("SMB server accept error - " + ex.getMessage());
            }
        }
        setActive(false);
    }

    /**
     * Shut the server down, closing the sessions
     *
     * @param immediate boolean
     */
    @Override
    public void shutdownServer(boolean immediate) {
        if (hasShutdown())
            return;
        setShutdown(true);
        try {
            if (m_srvSock != null)
                m_srvSock.close();
        }
        catch (IOException ex) {
            // Already closed
        }

        Enumeration<SMBSrvSession> sessions = m_sessions.enumerateSessions();
        while (sessions.hasMoreElements())
            sessions.nextElement().closeSession();

        List<SMBSrvSession> disconnected;
        synchronized (this) {
            disconnected = new ArrayList<>(m_disconnected.values());
            m_disconnected.clear();
            m_disconnectExpiry.clear();
        }
        for (SMBSrvSession sess : disconnected)
            sess.closeSession();

        getSMBAuthenticator().closeAuthenticator();
        fireServerEvent(ServerShutdown);
    }

    /**
     * A session has closed
     *
     * @param sess SMBSrvSession
     */
    protected final void sessionClosed(SMBSrvSession sess) {
        m_sessions.removeSession(sess.getSessionId());
        synchronized (this) {
            if (m_disconnected.get(sess.getSessionId()) == sess) {
                m_disconnected.remove(sess.getSessionId());
                m_disconnectExpiry.remove(sess.getSessionId());
            }
        }
    }

    /**
     * The client of a persistent session has disconnected, keep the session for a reconnect
     *
     * @param sess SMBSrvSession
     */
    protected final void sessionDisconnected(SMBSrvSession sess) {
        m_sessions.removeSession(sess.getSessionId());
        synchronized (this) {
            expireDisconnectedSessions();
            m_disconnected.put(sess.getSessionId(), sess);
            m_disconnectExpiry.put(sess.getSessionId(), System.currentTimeMillis() + DisconnectedSessionTimeout);
        }
    }

    /**
     * Close the disconnected sessions of a client address
     *
     * @param addr String
     * @return int, the number of sessions closed
     */
    protected final int closeDisconnectedSessions(String addr) {
        List<SMBSrvSession> closeList = new ArrayList<>();
        synchronized (this) {
            for (SMBSrvSession sess : new ArrayList<>(m_disconnected.values())) {
                if (sess.getRemoteAddressString().equals(addr)) {
                    m_disconnected.remove(sess.getSessionId());
                    m_disconnectExpiry.remove(sess.getSessionId());
                    closeList.add(sess);
                }
            }
        }
        for (SMBSrvSession sess : closeList)
            sess.closeSession();
        return closeList.size();
    }

    /**
     * Close the disconnected sessions that have expired
     */
    private void expireDisconnectedSessions() {
        long now = System.currentTimeMillis();
        List<SMBSrvSession> expired = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Integer, Long> entry : new ArrayList<>(m_disconnectExpiry.entrySet())) {
                if (entry.getValue() < now) {
                    m_disconnectExpiry.remove(entry.getKey());
                    expired.add(m_disconnected.remove(entry.getKey()));
                }
            }
        }
        for (SMBSrvSession sess : expired)
            if (sess != null)
                new Thread(sess::closeSession, "SessionExpiry").start();
    }
}
