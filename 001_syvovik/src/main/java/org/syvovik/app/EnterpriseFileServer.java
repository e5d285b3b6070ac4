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
     * Class constructor
     */
    protected EnterpriseFileServer() {
    }

    /**
     * Main
     *
     * @param args String[]
     */
    public static void main(String[] args) {

        // Create the server
        EnterpriseFileServer server = null;

        try {

            // Create the enterprise file server instance
            server = new EnterpriseFileServer();
        }
        catch (Exception ex) {

            // Output an error to the console and exit
            System.err.println("%% Failed to start the Enterprise JFileServer - " + ex.getMessage());
            // Returning here is required because the loop below calls start() on the server, which
            // would still be null.
            return;
        }

        // Loop until the server shutdown command is received
        while (m_shutdown == false) {

            // Start the server and wait until it terminates
            server.start(args);

            // Check if the restart flag is set
            if (m_restart == true) {

                // Indicate that the server is restarting
                Debug.println("Restarting server ...");
                // The restart flag only adds this log banner. The loop calls start() again every
                // time it returns without m_shutdown set, whether or not a restart was requested.
                Debug.println("--------------------------------------------------");
            }
        }
    }

    /**
     * Create the SMB server using the enterprise version
     *
     * @param config ServerConfiguration
     * @return NetworkServer
     */
    protected NetworkServer createSMBServer( ServerConfiguration config) {

        // Create the SMB server
        EnterpriseSMBServer smbServer = new EnterpriseSMBServer(config);

        // Add a listener to the SMB server if drive mappings are configured and running on a Windows platform
        if ( Platform.isWindows() && config.hasConfigSection( "DriveMappings")) {
            // The file server registers itself as a listener only on Windows with a DriveMappings
            // section. Everywhere else no listener is added.
            smbServer.addServerListener(this);
        }

        // Return the SMB server
        return smbServer;
    }

    /**
     * Load the server configuration
     *
     * @param err PrintStream
     * @param args String[]
     * @return ServerConfiguration
     */
    protected ServerConfiguration loadConfiguration(PrintStream err, String[] args) {

        // Get the configuration file name
        String xmlFileName = null;

        // With no arguments the file defaults to fileserver.xml in the user's home directory, e.g.
        // /home/fs/fileserver.xml. Only the first argument is used; any further arguments are
        // ignored.
        if ( args.length <= 0)
            xmlFileName = System.getProperty("user.home") + File.separator + "fileserver.xml";
        else
            xmlFileName = args[0];

        // Parse the server XML configuration
        EnterpriseXMLServerConfiguration config = new EnterpriseXMLServerConfiguration();
        config.loadConfiguration(xmlFileName);

        // Return the server configuration
        return config;
    }
}
