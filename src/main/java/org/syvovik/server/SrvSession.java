/*
 * Holds the state common to server sessions: the id and owning server, the logged on client
 * details, the client process id, named session keys, a shutdown flag and a debug prefix.
 * Subclasses supply the remote address and how the session closes, and the address helpers build
 * on getRemoteAddress. Session keys are guarded by the object's monitor and the shutdown flag is
 * volatile; the other fields are read and written without locking.
 */
package org.syvovik.server;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.syvovik.debug.Debug;
import org.syvovik.server.auth.ClientInfo;

/**
 * Server Session Base Class
 */
public abstract class SrvSession {

    // Session id and owning server
    private final int m_sessId;
    private final NetworkServer m_server;

    // Client details of the logged on user
    private ClientInfo m_clientInfo;

    // Session keys set during authentication
    private final Map<String, Object> m_sessionKeys = new HashMap<>();

    // Process id of the client
    private int m_processId;

    // Debug output prefix
    private String m_dbgPrefix = "";

    // Session shut down flag
    private volatile boolean m_shutdown;

    /**
     * Class constructor
     *
     * @param sessId int
     * @param server NetworkServer
     */
    protected SrvSession(int sessId, NetworkServer server) {
        m_sessId = sessId;
        m_server = server;
    }

    public final int getSessionId() {
        return m_sessId;
    }

    public final NetworkServer getServer() {
        return m_server;
    }

    /**
     * Return the address of the remote client, null if not known
     *
     * @return InetAddress
     */
    public abstract InetAddress getRemoteAddress();

    public final boolean hasRemoteAddress() {
        return getRemoteAddress() != null;
    }

    public final String getRemoteAddressString() {
        // Reads the address once into a local, so the null check and the use see the same value;
        // an unknown address gives an empty string.
        InetAddress addr = getRemoteAddress();
        return addr != null ? addr.getHostAddress() : "";
    }

    public final String getRemoteName() {
        InetAddress addr = getRemoteAddress();
        // InetAddress.getHostName may do a reverse name lookup and can block, and it falls back to
        // the address text when no name is found.
        return addr != null ? addr.getHostName() : "";
    }

    public final boolean hasClientInformation() {
        return m_clientInfo != null;
    }

    public final ClientInfo getClientInformation() {
        return m_clientInfo;
    }

    public final void setClientInformation(ClientInfo cInfo) {
        m_clientInfo = cInfo;
    }

    public final int getProcessId() {
        return m_processId;
    }

    public final void setProcessId(int pid) {
        m_processId = pid;
    }

    /**
     * A second key under the same name replaces the first; all key access holds the session's
     * lock.
     */
    public final synchronized void addSessionKey(String name, Object key) {
        m_sessionKeys.put(name, key);
    }

    public final synchronized Object getSessionKey(String name) {
        return m_sessionKeys.get(name);
    }

    public final synchronized void removeSessionKey(String name) {
        m_sessionKeys.remove(name);
    }

    public final synchronized void removeAllSessionKeys() {
        m_sessionKeys.clear();
    }

    public final synchronized boolean hasSessionKeys() {
        return m_sessionKeys.isEmpty() == false;
    }

    public final boolean isShutdown() {
        return m_shutdown;
    }

    protected final void setShutdown(boolean shutdown) {
        m_shutdown = shutdown;
    }

    public final void setDebugPrefix(String prefix) {
        m_dbgPrefix = prefix;
    }

    public final void debugPrintln(String str) {
        // A null prefix would print as the word null before each message.
        Debug.println(m_dbgPrefix + str);
    }

    public final void debugPrintln(Throwable ex) {
        // The prefixed summary line comes first, then the stack trace without the prefix.
        Debug.println(m_dbgPrefix + ex.toString());
        Debug.println(ex);
    }

    /**
     * Close the session
     */
    public abstract void closeSession();
}
