package org.syvovik.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.syvovik.server.auth.acl.AccessControlManager;
import org.syvovik.server.config.ServerConfiguration;

/**
 * Network Server Base Class
 */
public abstract class NetworkServer {

    // Server status events
    public static final int ServerStartup   = 0;
    public static final int ServerActive    = 1;
    public static final int ServerShutdown  = 2;
    public static final int ServerError     = 3;

    // Server configuration
    private final ServerConfiguration m_config;

    // Server status listeners
    private final List<ServerListener> m_listeners = new CopyOnWriteArrayList<>();

    // Active and shut down flags
    private volatile boolean m_active;
    private volatile boolean m_shutdown;

    /**
     * Class constructor
     *
     * @param config ServerConfiguration
     */
    protected NetworkServer(ServerConfiguration config) {
        m_config = config;
    }

    public final ServerConfiguration getConfiguration() {
        return m_config;
    }

    public final boolean isActive() {
        return m_active;
    }

    protected final void setActive(boolean active) {
        m_active = active;
    }

    public final boolean hasShutdown() {
        return m_shutdown;
    }

    protected final void setShutdown(boolean shutdown) {
        m_shutdown = shutdown;
    }

    public final void addServerListener(ServerListener listener) {
        m_listeners.add(listener);
    }

    public final void removeServerListener(ServerListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Tell the listeners about a status change
     *
     * @param event int
     */
    protected final void fireServerEvent(int event) {
        for (ServerListener listener : m_listeners)
            listener.serverStatusEvent(this, event);
    }

    /**
     * Check if an access control manager is configured
     *
     * @return boolean
     */
    public boolean hasAccessControlManager() {
        return false;
    }

    /**
     * Return the access control manager, null if none is configured
     *
     * @return AccessControlManager
     */
    public AccessControlManager getAccessControlManager() {
        return null;
    }

    /**
     * Start the server
     *
     * @exception Exception Failed to start the server
     */
    public abstract void startServer() throws Exception;

    /**
     * Shut the server down
     *
     * @param immediate boolean
     */
    public abstract void shutdownServer(boolean immediate);
}
