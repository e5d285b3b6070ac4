package org.syvovik.smb.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logon with NTLMSSP in SPNEGO, signing, SMB3 encryption, logoff and the session limit.
 */
class LogonTest extends SmbTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer("", "<SMB3><encryptionTypes>GCM,CCM</encryptionTypes></SMB3>");
    }

    /**
     * Write random bytes to a file and read them back
     */
    private static void roundTrip(Session sess, String name) throws Exception {
        byte[] data = new byte[200000];
        new Random(1).nextBytes(data);
        try (DiskShare share = (DiskShare) sess.connectShare("SHARE")) {
            try (File file = share.openFile(name, EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OVERWRITE_IF, null)) {
                file.write(data, 0);
                assertArrayEquals(data, readAll(file, data.length));
            }
        }
    }

    @Test
    void logonWithConfiguredAccountThenLogoff() throws Exception {
        Session sess = logon(SMB2Dialect.SMB_3_0_2);
        roundTrip(sess, "logon.bin");
        sess.logoff();
        assertThrows(Exception.class, () -> sess.connectShare("SHARE"));
    }

    @Test
    void wrongPasswordAndUnknownUserAreRefused() {
        SMBApiException ex = assertThrows(SMBApiException.class, () -> logon(client(SMB2Dialect.SMB_2_1), "wrong"));
        assertEquals(NtStatus.STATUS_LOGON_FAILURE, ex.getStatus());
        ex = assertThrows(SMBApiException.class, () -> client(SMB2Dialect.SMB_3_1_1).connect("127.0.0.1", port)
                .authenticate(new AuthenticationContext("nobody", "password".toCharArray(), "WORKGROUP")));
        assertEquals(NtStatus.STATUS_LOGON_FAILURE, ex.getStatus());
    }

    @Test
    void signedSessionsOnSmb2AndSmb3() throws Exception {
        for (SMB2Dialect dialect : new SMB2Dialect[] { SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_3_0_2 }) {
            SMBClient client = new SMBClient(SmbConfig.builder().withDialects(dialect).withSigningRequired(true)
                    .withTimeout(30, TimeUnit.SECONDS).build());
            Session sess = logon(client, "password");
            assertTrue(sess.isSigningRequired());
            roundTrip(sess, "signed.bin");
        }
    }

    @Test
    void encryptedSmb311Session() throws Exception {
        byte[] data = new byte[300000];
        new Random(2).nextBytes(data);
        Path local = Files.createTempFile("enc", ".bin");
        Files.write(local, data);
        Path back = Files.createTempFile("enc", ".back");
        String out = smbclient("//127.0.0.1/SHARE", "-m", "SMB3_11", "--client-protection=encrypt",
                "-c", "put " + local + " enc.bin; get enc.bin " + back);
        assertTrue(out.contains("putting file"), out);
        assertArrayEquals(data, Files.readAllBytes(back));
        assertArrayEquals(data, Files.readAllBytes(shareDir.resolve("enc.bin")));
    }

    @Test
    void sessionsOverTheLicensedLimitAreRefused() throws Exception {
        TestServer.enableLicensedProtocol(1);
        try {
            int refused = 0;
            for (int i = 0; i < 5; i++) {
                try {
                    logon(SMB2Dialect.SMB_2_1);
                }
                catch (SMBApiException ex) {
                    assertEquals(0xC00000CEL, ex.getStatusCode());
                    refused++;
                }
            }
            assertTrue(refused > 0);
        }
        finally {
            TestServer.enableLicensedProtocol(10);
        }
    }
}
