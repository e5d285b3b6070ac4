/*
 * Runs EnterpriseFileServer.main on its own thread against an XML file written to the temporary
 * folder. Debug output and System.err are redirected into byte buffers. Each test then waits for
 * the port to accept connections or for main to return, and checks what was reported.
 * FileServer.m_shutdown is static, so runMain clears it before each start, and restore clears it
 * again and puts both outputs back after each test. loadCore skips main and feeds a file straight
 * to EnterpriseXMLServerConfiguration, where a refused setting surfaces as an
 * InvalidConfigurationException.
 */
package org.syvovik.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovik.debug.Debug;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.smb.server.TestServer;

/**
 * Starting the server from its XML configuration through EnterpriseFileServer.main, and the
 * licence gate.
 */
class EnterpriseFileServerTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream debugOut = new ByteArrayOutputStream();
    private final ByteArrayOutputStream errOut = new ByteArrayOutputStream();
    /**
     * Captured when the test instance is built, before runMain swaps System.err, so restore can
     * put the real stream back.
     */
    private final PrintStream savedErr = System.err;

    @AfterEach
    void restore() {
        System.setErr(savedErr);
        Debug.setOutput(System.out);
        // A refused start leaves this flag set, as refusedStart asserts, and being static it would
        // otherwise carry into the next test.
        FileServer.m_shutdown = false;
    }

    private Path writeConfig(int port, String smbExtra, String rootExtra) throws Exception {
        String xml = TestServer.config(port, dir.toFile(), smbExtra, "");
        // When the extra SMB text brings its own dialects element, the default one is removed so
        // the file holds only the supplied list; the replace does nothing if that default text is
        // absent.
        if (smbExtra.startsWith("<dialects>"))
            xml = xml.replace("<dialects>SMB2,SMB3</dialects>", "");
        // Root-level elements such as the licence go right after the opening fileserver tag.
        xml = xml.replace("<fileserver>", "<fileserver>" + rootExtra);
        Path cfg = dir.resolve("fileserver.xml");
        Files.writeString(cfg, xml);
        return cfg;
    }

    /**
     * Run main on a thread, returning the thread
     */
    private Thread runMain(Path cfg) {
        // Both streams are redirected before the thread starts, so messages printed early in main
        // are caught.
        Debug.setOutput(new PrintStream(debugOut, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errOut, true, StandardCharsets.UTF_8));
        FileServer.m_shutdown = false;
        Thread main = new Thread(() -> EnterpriseFileServer.main(new String[] { cfg.toString() }));
        main.start();
        return main;
    }

    private static boolean listening(int port) {
        try (Socket sock = new Socket("127.0.0.1", port)) {
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Test
    void startsAsStandardEditionWithoutLicenceAndStopsOnRequest() throws Exception {
        int port = TestServer.freePort();
        Thread main = runMain(writeConfig(port, "", ""));

        // Polls up to 100 times at 50 ms, about five seconds, for the listener to come up.
        for (int i = 0; i < 100 && listening(port) == false; i++)
            Thread.sleep(50);
        assertTrue(listening(port));
        // With no licence element the server still starts and says so in its debug output.
        assertTrue(debugOut.toString(StandardCharsets.UTF_8).contains("standard edition"));

        // Asking for shutdown must make main return within ten seconds and close the listening
        // port.
        FileServer.requestShutdown();
        main.join(10000);
        assertFalse(main.isAlive());
        assertFalse(listening(port));
    }

    /**
     * Start a configuration that is refused, and return what was reported
     */
    private String refusedStart(String smbExtra, String rootExtra) throws Exception {
        // A refused configuration must make main return by itself, with the shutdown flag set and
        // without ever listening; the captured error text is returned for the caller to check.
        int port = TestServer.freePort();
        Thread main = runMain(writeConfig(port, smbExtra, rootExtra));
        main.join(10000);
        assertFalse(main.isAlive(), "main returns");
        assertTrue(FileServer.m_shutdown);
        assertFalse(listening(port));
        return errOut.toString(StandardCharsets.UTF_8);
    }

    @Test
    void refusedConfigurationsAreReported() throws Exception {
        assertTrue(refusedStart("<dialects>SMB2,SMB4</dialects>", "").contains("Invalid SMB dialect, SMB4"));
        // Cleared between starts so each check sees only the messages of its own start.
        errOut.reset();
        // A key of a single space counts as empty.
        assertTrue(refusedStart("", "<licence><licenceKey> </licenceKey></licence>").contains("Empty licence key"));
        errOut.reset();
        assertTrue(refusedStart("", "<licence><licenceKey>bm90IGEgbGljZW5jZQ==</licenceKey></licence>").contains("Invalid licence key (1)"));
        errOut.reset();
        assertTrue(refusedStart("<sessionDebug flags=\"NEGOTIATE,NOSUCH\"/>", "").contains("Invalid SMB debug flag, NOSUCH"));
    }

    @Test
    void brokenConfigurationFileIsReported() throws Exception {
        Path cfg = dir.resolve("broken.xml");
        // Unclosed elements make the file fail to parse.
        Files.writeString(cfg, "<fileserver><SMB>");
        Thread main = runMain(cfg);
        main.join(10000);
        assertFalse(main.isAlive());
        assertTrue(errOut.toString(StandardCharsets.UTF_8).contains("Failed to load configuration file"));
    }

    /**
     * Load a configuration with the given core server section
     */
    private void loadCore(String coreExtra) throws Exception {
        EnterpriseXMLServerConfiguration config = new EnterpriseXMLServerConfiguration();
        Path cfg = dir.resolve("core.xml");
        // No server is started here, so port 4450 is only a value in the file.
        Files.writeString(cfg, TestServer.config(4450, dir.toFile(), "", coreExtra));
        config.loadConfiguration(cfg.toString());
    }

    @Test
    void smb2AndSmb3SettingsAreChecked() throws Exception {
        InvalidConfigurationException ex = assertThrows(InvalidConfigurationException.class,
                () -> loadCore("<SMB2><maxPacketSize>10K</maxPacketSize></SMB2>"));
        assertTrue(ex.getMessage().startsWith("Maximum packet size out of range"));
        ex = assertThrows(InvalidConfigurationException.class, () -> loadCore("<SMB3><encryptionTypes>CCM,XTS</encryptionTypes></SMB3>"));
        assertEquals("Invalid SMB3 encryption type - XTS", ex.getMessage());
        // Three entries are refused as too many even though one of them is a repeat.
        ex = assertThrows(InvalidConfigurationException.class, () -> loadCore("<SMB3><encryptionTypes>CCM,GCM,CCM</encryptionTypes></SMB3>"));
        assertTrue(ex.getMessage().startsWith("Too many SMB3 encryption types"));
    }
}
