/*
 * The class is skipped unless the KDC, kinit and smbclient binaries are present. Before all tests
 * it starts a realm in a temporary folder with the test's realm.sh script, gets a ticket for user
 * with kinit and switches on the licensed protocol. Each test then starts a server whose Kerberos
 * principal and keytab are set in its configuration, lists the share with smbclient requiring
 * Kerberos, and checks the tool's output. run points every tool at the realm's krb5.conf and
 * credential cache, so smbclient uses the ticket kinit stored.
 */
package org.syvovik.server.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syvovik.smb.server.SMBServer;
import org.syvovik.smb.server.TestServer;

/**
 * Kerberos logon through SPNEGO against a throw-away realm on loopback (the test's realm.sh, with
 * Debian's krb5-kdc), with smbclient and a ticket from kinit.
 */
class KerberosTest {

    private static Path realmDir;
    private static Path share;
    /**
     * The local host name, used both in the service principal and in the path smbclient connects
     * to, so the two agree.
     */
    private static String host;

    private static String run(String stdin, String... cmd) throws Exception {
        // Error output is merged so NT_STATUS messages appear in the returned text.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("KRB5_CONFIG", realmDir.resolve("krb5.conf").toString());
        pb.environment().put("KRB5CCNAME", realmDir.resolve("cc").toString());
        Process proc = pb.start();
        if (stdin != null)
            proc.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Standard input is closed even with nothing to send, so a tool that reads it does not
        // wait.
        proc.getOutputStream().close();
        // Output is read to the end before waiting; the exit code is never checked.
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        proc.waitFor(60, TimeUnit.SECONDS);
        return out;
    }

    @BeforeAll
    static void startRealm() throws Exception {
        // A missing tool aborts the class as skipped rather than failed.
        for (String tool : new String[] { "/usr/sbin/krb5kdc", "/usr/bin/kinit", "/usr/bin/smbclient" })
            Assumptions.assumeTrue(new File(tool).canExecute(), tool + " is installed");
        realmDir = Files.createTempDirectory("realm");
        share = Files.createTempDirectory("krbshare");
        host = InetAddress.getLocalHost().getHostName();
        run(null, "bash", "src/test/resources/krb5/realm.sh", "start", realmDir.toString(), Integer.toString(TestServer.freePort()), host);
        run("password\n", "kinit", "user");
        TestServer.enableLicensedProtocol(10);
    }

    @AfterAll
    static void stopRealm() throws Exception {
        // Null when an assumption aborted setup before the folder was made.
        if (realmDir != null)
            run(null, "bash", "src/test/resources/krb5/realm.sh", "stop", realmDir.toString());
    }

    /**
     * List the share with Kerberos, against a server whose service principal is the one given
     */
    private static String listWithKerberos(String service, String keytab) throws Exception {
        int port = TestServer.freePort();
        String auth = "<authenticator type=\"enterprise\"><kerberos><realm>TEST.LOCAL</realm><kdc>localhost</kdc>"
                + "<principal>cifs/" + service + "@TEST.LOCAL</principal><keytab>" + realmDir.resolve(keytab)
                + "</keytab></kerberos></authenticator>";
        // Swaps the default authenticator element of the test configuration for one carrying the
        // Kerberos realm, KDC, principal and keytab.
        SMBServer server = TestServer.start(TestServer.config(port, share.toFile(), "", "").replace("<authenticator type=\"enterprise\"/>", auth));
        try {
            // Requiring Kerberos keeps smbclient from falling back to a password logon.
            List<String> cmd = new ArrayList<>(List.of("smbclient", "//" + host + "/SHARE", "-p", Integer.toString(port),
                    "--use-kerberos=required", "-c", "ls"));
            return run(null, cmd.toArray(new String[0]));
        }
        finally {
            server.shutdownServer(true);
        }
    }

    @Test
    void kerberosTicketLogsOn() throws Exception {
        Files.writeString(share.resolve("krb.txt"), "x");
        // The principal matches the host name smbclient connects to, so the ticket is accepted and
        // the listing shows the file.
        String out = listWithKerberos(host, "cifs-host.keytab");
        assertTrue(out.contains("krb.txt"), out);
    }

    @Test
    void ticketForAnotherServiceIsRefused() throws Exception {
        String out = listWithKerberos("other", "cifs-other.keytab");
        // No listing summary and an NT status error show that a server holding the other service's
        // key refused the ticket.
        assertFalse(out.contains("blocks of size"), out);
        assertTrue(out.contains("NT_STATUS_"), out);
    }
}
