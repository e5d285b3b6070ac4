package org.syvovik.smb.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server that requires signing: an encrypted SMB 3.1.1 session is authenticated by its
 * encryption.
 */
class SigningRequiredTest extends SmbTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer("", "<SMB2><requireSigning/></SMB2>");
    }

    @Test
    void encryptedSmb311SessionListsTheShare() throws Exception {
        Files.writeString(shareDir.resolve("listed.txt"), "x");
        String out = smbclient("//127.0.0.1/SHARE", "-c", "ls");
        assertTrue(out.contains("listed.txt"), out);
    }
}
