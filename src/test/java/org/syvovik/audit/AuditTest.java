/*
 * Each test starts an SMB server with extra configuration text, then uses an smbj client over SMB
 * 3.0.2 to log on, create a 42-byte file, close it, delete it and log off. Afterwards it inspects
 * either the audit file or the captured Debug output. stop is both the JUnit teardown and a step
 * called mid-test, so a test can shut the first server down and run a second configuration in the
 * same method.
 */
package org.syvovik.audit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovik.debug.Debug;
import org.syvovik.smb.server.SMBServer;
import org.syvovik.smb.server.TestServer;

/**
 * Audit records from the configuration, and the session debug flags.
 */
class AuditTest {

    @TempDir
    Path dir;

    private SMBServer server;

    @AfterEach
    void stop() {
        // Null when the test failed before a server was started.
        if (server != null)
            server.shutdownServer(true);
        Debug.setOutput(System.out);
    }

    /**
     * Start a server, then write and delete a file as the user
     */
    private void putAndRemove(String smbExtra, String rootExtra) throws Exception {
        // Switched on before the server is started from the configuration.
        TestServer.enableLicensedProtocol(10);
        int port = TestServer.freePort();
        Path share = Files.createDirectories(dir.resolve("share"));
        // The SMB extra text goes into the SMB section, and the root extra text right after the
        // opening fileserver tag.
        server = TestServer.start(TestServer.config(port, share.toFile(), smbExtra, "").replace("<fileserver>", "<fileserver>" + rootExtra));

        SMBClient client = new SMBClient(SmbConfig.builder().withDialects(SMB2Dialect.SMB_3_0_2).build());
        Session sess = client.connect("127.0.0.1", port).authenticate(new AuthenticationContext("user", "password".toCharArray(), "WORKGROUP"));
        try (DiskShare disk = (DiskShare) sess.connectShare("SHARE")) {
            // FILE_CREATE fails on an existing name. This works for the second run in a test only
            // because the first run deletes the file at its end.
            try (File file = disk.openFile("audited.txt", EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_CREATE, null)) {
                // 42 zero bytes at offset 0, which the close record reports as Size=42.
                file.write(new byte[42], 0);
            }
            disk.rm("audited.txt");
        }
        sess.logoff();
        client.close();
    }

    @Test
    void auditRecordsWhenEnabledAndNoneWhenOff() throws Exception {
        Path log = dir.resolve("audit.log");
        // The AUDIT session flag together with an audit element naming the log file.
        putAndRemove("<sessionDebug flags=\"AUDIT\"/>", "<audit file=\"" + log + "\"/>");
        String records = Files.readString(log);
        assertTrue(records.contains("SessionCreated"), records);
        assertTrue(records.contains("Logon user 127.0.0.1"), records);
        assertTrue(records.contains("FileCreate user 127.0.0.1 \\audited.txt"), records);
        assertTrue(records.contains("FileClose user 127.0.0.1 \\audited.txt Write Size=42"), records);
        assertTrue(records.contains("FileOpen user 127.0.0.1 \\audited.txt"), records);
        assertTrue(records.contains("Logoff user 127.0.0.1"), records);

        // The first server is stopped and its log removed, so the second run shows whether the
        // file comes back.
        stop();
        Files.delete(log);
        // The AUDIT flag without an audit element must write no log file.
        putAndRemove("<sessionDebug flags=\"AUDIT\"/>", "");
        assertFalse(Files.exists(log));
    }

    @Test
    void debugFlagsSwitchTheirOutput() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Debug.setOutput(new PrintStream(out, true, StandardCharsets.UTF_8));
        putAndRemove("<sessionDebug flags=\"FILE\"/>", "");
        // The FILE flag prints the opened file's name, while tree connect messages belong to the
        // TREE flag and must stay absent.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("] name=audited.txt fid="));
        assertFalse(out.toString(StandardCharsets.UTF_8).contains("TreeConnect - Share"));

        stop();
        out.reset();
        // stop put the Debug output back to System.out, so it has to be redirected again for the
        // second run.
        Debug.setOutput(new PrintStream(out, true, StandardCharsets.UTF_8));
        putAndRemove("<sessionDebug flags=\"TREE\"/>", "");
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("TreeConnect - Share"));
        assertFalse(out.toString(StandardCharsets.UTF_8).contains("] name=audited.txt fid="));
    }
}
