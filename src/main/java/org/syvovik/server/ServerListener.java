package org.syvovik.server;

/**
 * Server Listener Interface
 *
 * <p>Receives the status events of a network server.
 */
public interface ServerListener {

    /**
     * A server status event
     *
     * @param server NetworkServer
     * @param event int
     */
    void serverStatusEvent(NetworkServer server, int event);
}
