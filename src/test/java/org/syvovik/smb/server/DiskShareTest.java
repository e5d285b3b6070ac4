/*
 * One server and one SMB 3.0.2 session, set up once through SmbTestBase, are shared by every test
 * in the class. Each test opens its own tree connect to SHARE and checks results both through smbj
 * and directly in the share folder via shareDir. The folder outlives each test, so each test uses
 * its own file and folder names. The compound test hands named smbtorture cases to the smbtorture
 * helper and searches its text.
 */
package org.syvovik.smb.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.SecurityInformation;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tree connect and the file operations on the local folder of a disk share.
 */
class DiskShareTest extends SmbTestBase {

    /**
     * Logged on once in start and left open for all tests.
     */
    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        startServer("", "");
        session = logon(SMB2Dialect.SMB_3_0_2);
    }

    private static DiskShare share() {
        // Each call makes a new tree connect, which the caller closes with try-with-resources.
        return (DiskShare) session.connectShare("SHARE");
    }

    private static File open(DiskShare share, String path, SMB2CreateDisposition disp) {
        // Full access and full sharing; only the create disposition varies, so it decides whether
        // a missing or existing name fails.
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL, disp, null);
    }

    @Test
    void unknownShareIsRefused() {
        // An unknown share name fails the tree connect with STATUS_BAD_NETWORK_NAME.
        SMBApiException ex = assertThrows(SMBApiException.class, () -> session.connectShare("nosuch"));
        assertEquals(NtStatus.STATUS_BAD_NETWORK_NAME, ex.getStatus());
    }

    @Test
    void writeFlushAndReadBack() throws Exception {
        // 150000 bytes from a fixed seed, so a failing run repeats with the same data.
        byte[] data = new byte[150000];
        new Random(3).nextBytes(data);
        try (DiskShare share = share(); File file = open(share, "data.bin", SMB2CreateDisposition.FILE_CREATE)) {
            file.write(data, 0);
            // Flushed first, so the written data must already be on disk when the file is read
            // directly.
            file.flush();
            assertArrayEquals(data, Files.readAllBytes(shareDir.resolve("data.bin")));

            // Read back through the same open handle over SMB.
            assertArrayEquals(data, readAll(file, data.length));
        }
    }

    @Test
    void createOpenAndFolderErrors() throws Exception {
        try (DiskShare share = share()) {
            open(share, "exists.txt", SMB2CreateDisposition.FILE_CREATE).close();
            // Creating a name that already exists fails with a name collision.
            SMBApiException ex = assertThrows(SMBApiException.class, () -> open(share, "exists.txt", SMB2CreateDisposition.FILE_CREATE));
            assertEquals(NtStatus.STATUS_OBJECT_NAME_COLLISION, ex.getStatus());

            ex = assertThrows(SMBApiException.class, () -> open(share, "missing.txt", SMB2CreateDisposition.FILE_OPEN));
            assertEquals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND, ex.getStatus());

            share.mkdir("full");
            open(share, "full\\inside.txt", SMB2CreateDisposition.FILE_CREATE).close();
            // A non-recursive remove of a folder with a file in it is refused.
            ex = assertThrows(SMBApiException.class, () -> share.rmdir("full", false));
            assertEquals(NtStatus.STATUS_DIRECTORY_NOT_EMPTY, ex.getStatus());
            share.rm("full\\inside.txt");
            share.rmdir("full", false);
            assertFalse(Files.exists(shareDir.resolve("full")));

            // A folder to delete on close that is no longer empty at the close: the close fails
            share.mkdir("filled");
            // Opened with DELETE access and delete-on-close while the folder is still empty; a
            // file is then added on disk, not through the server.
            Directory dir = share.openDirectory("filled", EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_DELETE_ON_CLOSE));
            Files.writeString(shareDir.resolve("filled").resolve("late.txt"), "x");
            // The close must fail and leave the folder and the late file in place.
            assertThrows(SMBApiException.class, dir::close);
            assertTrue(Files.exists(shareDir.resolve("filled").resolve("late.txt")));
        }
    }

    @Test
    void compoundPartsThatFailGetWellFormedErrorReplies() throws Exception {
        // The three compound cases run at the SMB 3.0.2 level, and each must be reported as a
        // success in the output.
        String out = smbtorture("-m", "SMB3_02", "smb2.compound.related2", "smb2.compound.unrelated1", "smb2.compound.invalid1");
        for (String test : new String[] { "related2", "unrelated1", "invalid1" })
            assertTrue(out.contains("success: " + test), out);
    }

    @Test
    void listWithWildcards() throws Exception {
        try (DiskShare share = share()) {
            share.mkdir("list");
            for (String name : new String[] { "a.txt", "b.txt", "c.log" })
                open(share, "list\\" + name, SMB2CreateDisposition.FILE_CREATE).close();

            // Without a pattern the listing includes the dot entries; names collects into a sorted
            // set, so order does not matter.
            assertEquals(Set.of(".", "..", "a.txt", "b.txt", "c.log"), names(share.list("list")));
            // *.txt drops c.log and the dot entries.
            assertEquals(Set.of("a.txt", "b.txt"), names(share.list("list", "*.txt")));
            // A pattern with no match gives an empty list rather than an error.
            assertTrue(share.list("list", "nosuch*").isEmpty());
        }
    }

    private static Set<String> names(List<FileIdBothDirectoryInformation> list) {
        Set<String> names = new TreeSet<>();
        for (FileIdBothDirectoryInformation info : list)
            names.add(info.getFileName());
        return names;
    }

    @Test
    void queryFileFilesystemAndSecurityInformation() throws Exception {
        // Written on disk behind the server, so the reported size comes from the local file.
        Files.write(shareDir.resolve("info.txt"), new byte[1234]);
        try (DiskShare share = share()) {
            FileAllInformation info = share.getFileInformation("info.txt");
            assertEquals(1234, info.getStandardInformation().getEndOfFile());
            assertFalse(info.getStandardInformation().isDirectory());

            assertTrue(share.getShareInformation().getTotalSpace() > 0);

            SecurityDescriptor sd = share.getSecurityInfo("info.txt", EnumSet.of(SecurityInformation.OWNER_SECURITY_INFORMATION,
                    SecurityInformation.DACL_SECURITY_INFORMATION));
            // The descriptor's owner is reported as S-1-1-0.
            assertEquals("S-1-1-0", sd.getOwnerSid().toString());
        }
    }

    @Test
    void setInfoRenamesDeletesResizesAndSetsTimes() throws Exception {
        try (DiskShare share = share()) {
            try (File file = open(share, "old.txt", SMB2CreateDisposition.FILE_CREATE)) {
                file.write(new byte[100], 0);
                // Truncates the 100 bytes written to 10 while the file is open; the rename also
                // goes through the open handle.
                file.setLength(10);
                file.rename("new.txt");
            }
            assertFalse(Files.exists(shareDir.resolve("old.txt")));
            assertEquals(10, Files.size(shareDir.resolve("new.txt")));

            // Only the last write time is set, with the other times left as DONT_SET and 0 for
            // attributes. The file's modified time must equal it to the millisecond.
            long writeTime = 1600000000000L;
            share.setFileInformation("new.txt", new FileBasicInformation(FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET,
                    FileTime.ofEpochMillis(writeTime), FileBasicInformation.DONT_SET, 0));
            assertEquals(writeTime, Files.getLastModifiedTime(shareDir.resolve("new.txt")).toMillis());

            // The read-only attribute clears the owner's write permission, and the normal
            // attribute below gives it back.
            share.setFileInformation("new.txt", new FileBasicInformation(FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET,
                    FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, FileAttributes.FILE_ATTRIBUTE_READONLY.getValue()));
            assertFalse(Files.getPosixFilePermissions(shareDir.resolve("new.txt")).contains(PosixFilePermission.OWNER_WRITE));
            share.setFileInformation("new.txt", new FileBasicInformation(FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET,
                    FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, FileAttributes.FILE_ATTRIBUTE_NORMAL.getValue()));
            assertTrue(Files.getPosixFilePermissions(shareDir.resolve("new.txt")).contains(PosixFilePermission.OWNER_WRITE));

            share.rm("new.txt");
            assertFalse(Files.exists(shareDir.resolve("new.txt")));
        }
    }
}
