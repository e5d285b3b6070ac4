package org.syvovik.app;

import java.io.PrintStream;

import org.syvovik.debug.Debug;
import org.syvovik.server.NetworkServer;
import org.syvovik.server.ServerListener;
import org.syvovik.server.config.ServerConfiguration;

/**
 * File Server Base Class
 *
 * <p>Loads the server configuration, creates and starts the SMB server, and runs until a shutdown
 * or restart is requested.
 */
public abstract class FileServer implements ServerListener {

    // Shutdown and restart requests
    protected static volatile boolean m_shutdown = false;
    protected static volatile boolean m_restart = false;

    // Lock that start waits on
    private static final Object m_runLock = new Object();

    /**
     * Load the server configuration
     *
     * @param out PrintStream
     * @param cmdLineArgs String[]
     * @return ServerConfiguration
     * @exception Exception Configuration error
     */
    protected abstract ServerConfiguration loadConfiguration(PrintStream out, String[] cmdLineArgs) throws Exception;

    /**
     * Create the SMB server
     *
     * @param config ServerConfiguration
     * @return NetworkServer
     * @exception Exception Failed to create the server
     */
    protected abstract NetworkServer createSMBServer(ServerConfiguration config) throws Exception;

    /**
     * Run the server until it is shut down or restarted. A configuration or startup error is
     * reported and ends the server with the shutdown flag set.
     *
     * @param args String[]
     */
    public void start(String[] args) {

        m_restart = false;
        NetworkServer server = null;

        // Stop cleanly when the JVM is told to exit
        Thread hook = new Thread(FileServer::requestShutdown);
        Runtime.getRuntime().addShutdownHook(hook);

        try {

            // Load the configuration and start the server
            ServerConfiguration config = loadConfiguration(System.out, args);
            server = createSMBServer(config);
            server.startServer();

            // Wait for a shutdown or restart request
            synchronized (m_runLock) {
                while (m_shutdown == false && m_restart == false)
                    m_runLock.wait();
            }
        }
        catch (InterruptedException ex) {
            m_shutdown = true;
        }
        catch (Exception ex) {

            // Report the error, the server does not start
            StringBuilder msg = new StringBuilder("%% Server error - ");
            msg.append(ex.getMessage());
            if (ex.getCause() != null && ex.getCause().getMessage() != null)
                msg.append(" - ").append(ex.getCause().getMessage());
            System.err.println(msg);
            m_shutdown = true;
        }
        finally {
            if (server != null)
                server.shutdownServer(true);
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            }
            catch (IllegalStateException ex) {
                // JVM is already shutting down
            }
        }

        if (m_shutdown)
            Debug.println("Server shutdown");
    }

    /**
     * Request the running server to shut down
     */
    public static void requestShutdown() {
        synchronized (m_runLock) {
            m_shutdown = true;
            m_runLock.notifyAll();
        }
    }

    /**
     * Server status event, a server that shuts down ends the file server
     *
     * @param server NetworkServer
     * @param event int
     */
    @Override
    public void serverStatusEvent(NetworkServer server, int event) {
        if (event == NetworkServer.ServerShutdown)
            requestShutdown();
    }
}
