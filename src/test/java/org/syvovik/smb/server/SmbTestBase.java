package org.syvovik.smb.server;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.session.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;

/**
 * Base of the tests that drive a server on loopback with smbj: the server runs behind the licence
 * check the way TestServer sets it up, with one user account and one disk share.
 */
public abstract class SmbTestBase {

    protected static SMBServer server;
    protected static int port;
    protected static Path shareDir;

    /**
     * Start a server with extra SMB and core server settings
     *
     * @param smbExtra String
     * @param coreExtra String
     * @exception Exception Error
     */
    protected static void startServer(String smbExtra, String coreExtra) throws Exception {
        TestServer.enableLicensedProtocol(10);
        shareDir = Files.createDirectories(Files.createTempDirectory("smbtest").resolve("share"));
        port = TestServer.freePort();
        server = TestServer.start(TestServer.config(port, shareDir.toFile(), smbExtra, coreExtra));
    }

    @AfterAll
    static void stopServer() {
        if (server != null)
            server.shutdownServer(true);
        server = null;
    }

    protected static SMBClient client(SMB2Dialect... dialects) {
        return new SMBClient(SmbConfig.builder().withDialects(dialects).withTimeout(30, TimeUnit.SECONDS).build());
    }

    protected static Session logon(SMBClient client, String password) throws Exception {
        return client.connect("127.0.0.1", port).authenticate(new AuthenticationContext("user", password.toCharArray(), "WORKGROUP"));
    }

    protected static Session logon(SMB2Dialect... dialects) throws Exception {
        return logon(client(dialects), "password");
    }

    /**
     * Read a file's bytes from the start
     *
     * @param file File
     * @param len int
     * @return byte[]
     */
    protected static byte[] readAll(com.hierynomus.smbj.share.File file, int len) {
        byte[] back = new byte[len];
        int pos = 0;
        while (pos < len)
            pos += file.read(back, pos, pos, len - pos);
        return back;
    }

    /**
     * Run smbclient against the server, as user%password, and return its output. The test is
     * skipped where smbclient is not installed.
     *
     * @param args String...
     * @return String
     * @exception Exception Error
     */
    protected static String smbclient(String... args) throws Exception {
        return run("smbclient", args);
    }

    /**
     * Run smbtorture tests against the share, as user%password, and return its output. The test
     * is skipped where smbtorture (samba-testsuite) is not installed.
     *
     * @param args String..., options and test names
     * @return String
     * @exception Exception Error
     */
    protected static String smbtorture(String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("//127.0.0.1/SHARE"));
        all.addAll(List.of(args));
        return run("smbtorture", all.toArray(new String[0]));
    }

    private static String run(String tool, String... args) throws Exception {
        Assumptions.assumeTrue(new java.io.File("/usr/bin/" + tool).canExecute(), tool + " is installed");
        List<String> cmd = new ArrayList<>(List.of(tool, "-p", Integer.toString(port), "-U", "user%password"));
        cmd.addAll(List.of(args));
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        proc.waitFor(60, TimeUnit.SECONDS);
        return out;
    }
}
