package org.syvovik.app;

import com.sun.jna.Platform;

import java.io.File;
import java.io.PrintStream;

import org.syvovik.debug.Debug;
import org.syvovik.server.NetworkServer;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.smb.server.EnterpriseSMBServer;

/**
 * Enterprise File Server Class
 *
 */
public class EnterpriseFileServer extends FileServer {
    
    /**
     * Program entry point
     *
     * @param args String[]
     */
    public static void main(String[] args) {

        // Create the global file server instance
        EnterpriseFileServer server = null;

        // Construction failure ends the program here, before the run loop, so start is never
        // called.
        try {

            // Create the server
            server = new EnterpriseFileServer();

        } catch (Exception ex) {

            // Report the startup failure
            System.err.println("%% Failed to start the Enterprise JFileServer - " + ex.getMessage());
            return;
        }

        // Run the server, double check the shutdown status to handle multiple shutdown attempts
        // during startup
        while (m_shutdown == false) {

            // Start the Enterprise File Server
            server.start(args);

            // Check if the server has been restarted
            if (m_restart == true) {

                // DEBUG
                Debug.println("Restarting server ...");
                // After a restart the loop calls start again with the same arguments. Only
                // m_shutdown ends the loop, so start returning without a shutdown request also
                // starts the server again.
                Debug.println("--------------------------------------------------");
            }
        }
    }
    
    /**
     * Class Constructor
     */
    protected EnterpriseFileServer() {

    }
    
    /**
     * Create the SMB server
     *
     * @param config ServerConfiguration
     * @return NetworkServer
     * @exception Exception Unable to create SMB server
     */
    protected NetworkServer createSMBServer(ServerConfiguration config)
    	throws Exception
    {
    	// Create an Enterprise SMB server instance
    	NetworkServer server = new EnterpriseSMBServer( config);

        // Check if the shared driver mappings need to be monitored
        if (Platform.isWindows() && config.hasConfigSection("DriveMappings")) {

            // Enable server event listener to monitor the shared device list
            server.addServerListener(this);
        }
        
        // Return the SMB server
        return server;
    }
    
    /**
     * Load the server configuration via an XML configuration file.
     *
     * @param out PrintStream
     * @param cmdLineArgs String[]
     * @return ServerConfiguration
     * @exception Exception Configuration error
     */
    protected ServerConfiguration loadConfiguration(PrintStream out, String[] cmdLineArgs)
            throws Exception {

        // Check if an XML configuration file has been specified
        String xmlConfig;
        
        // Only the first argument is read here, as the configuration file path. Without arguments
        // the file fileserver.xml in the user's home directory is used.
        if (cmdLineArgs.length > 0) 
            xmlConfig = cmdLineArgs[0];
        else
            xmlConfig = System.getProperty("user.home") + File.separator + "fileserver.xml";

        // The enterprise configuration subclass is created so that its overrides take part in
        // loading this file.
        ServerConfiguration config = new EnterpriseXMLServerConfiguration();
        config.loadConfiguration(xmlConfig);

        // Return the server configuration
        return config;
    }
}
