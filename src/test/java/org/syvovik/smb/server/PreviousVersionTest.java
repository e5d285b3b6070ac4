package org.syvovik.smb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileStreamInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syvovik.util.DataPacker;

/**
 * Previous versions from snapshot folders beside the share, and the streams of a file.
 */
class PreviousVersionTest extends SmbTestBase {

    private static final String Snapshot = "@GMT-2026.01.02-03.04.05";

    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        startServer("", "");
        session = logon(SMB2Dialect.SMB_3_0_2);
        Files.writeString(shareDir.resolve("doc.txt"), "current content");
        Path snap = Files.createDirectories(shareDir.getParent().resolve(Snapshot));
        Files.writeString(snap.resolve("doc.txt"), "old content");
    }

    @Test
    void snapshotsOfAFileAreListed() throws Exception {
        try (DiskShare share = (DiskShare) session.connectShare("SHARE");
                File file = share.openFile("doc.txt", EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN, null)) {
            byte[] out = file.ioctl(0x00144064, true, new byte[0], 0, 0);
            assertEquals(1, DataPacker.getIntelInt(out, 0));
            assertEquals(1, DataPacker.getIntelInt(out, 4));
            assertEquals(Snapshot, new String(out, 12, Snapshot.length() * 2, StandardCharsets.UTF_16LE));
        }
    }

    @Test
    void previousVersionOpensTheOlderCopy() throws Exception {
        Path local = Files.createTempFile("old", ".txt");
        String out = smbclient("//127.0.0.1/SHARE", "-m", "SMB3_02", "-c", "get \"" + Snapshot + "\\doc.txt\" " + local);
        assertEquals("old content", Files.readString(local), out);
    }

    @Test
    void aLocalFileHasOneDataStream() throws Exception {
        try (DiskShare share = (DiskShare) session.connectShare("SHARE")) {
            List<String> streams = share.getFileInformation("doc.txt", FileStreamInformation.class).getStreamNames();
            assertEquals(List.of("::$DATA"), streams);
            assertTrue(share.getFileInformation("doc.txt", FileStreamInformation.class).getStreamList().get(0).getSize() == 15);
        }
    }
}
