package org.syvovik.smb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileNotifyAction;
import com.hierynomus.msfscc.directory.FileNotifyInformation;
import com.hierynomus.mssmb2.SMB2CompletionFilter;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ImpersonationLevel;
import com.hierynomus.mssmb2.SMB2MessageFlag;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.mssmb2.messages.SMB2ChangeNotifyResponse;
import com.hierynomus.mssmb2.messages.SMB2CreateRequest;
import com.hierynomus.mssmb2.messages.SMB2CreateResponse;
import com.hierynomus.smb.SMBBuffer;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.common.SmbPath;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.smb.OpLockType;

/**
 * Byte range locks, share access, an oplock that holds back another session's open, change notify
 * and cancel, each with two sessions.
 */
class LockNotifyTest extends SmbTestBase {

    private static Session sessA;
    private static Session sessB;

    @BeforeAll
    static void start() throws Exception {
        startServer("", "");
        sessA = logon(SMB2Dialect.SMB_3_0_2);
        sessB = logon(SMB2Dialect.SMB_3_0_2);
    }

    private static File open(DiskShare share, String path) {
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN_IF, null);
    }

    @Test
    void conflictingLockAndUnlockOfUnlockedRangeAreRefused() throws Exception {
        try (DiskShare shareA = (DiskShare) sessA.connectShare("SHARE"); DiskShare shareB = (DiskShare) sessB.connectShare("SHARE");
                File fileA = open(shareA, "locked.bin"); File fileB = open(shareB, "locked.bin")) {
            fileA.write(new byte[1000], 0);
            fileA.requestLock().exclusiveLock(0, 100, true).send();

            SMBApiException ex = assertThrows(SMBApiException.class, () -> fileB.requestLock().exclusiveLock(50, 100, true).send());
            assertEquals(NtStatus.STATUS_LOCK_NOT_GRANTED, ex.getStatus());
            ex = assertThrows(SMBApiException.class, () -> fileB.requestLock().unlock(500, 10).send());
            assertEquals(NtStatus.STATUS_RANGE_NOT_LOCKED, ex.getStatus());

            fileB.requestLock().exclusiveLock(100, 100, true).send();
            fileA.requestLock().unlock(0, 100).send();
            fileB.requestLock().exclusiveLock(0, 100, true).send();
        }
    }

    @Test
    void openThatSharesNothingRefusesAnotherOpenUntilItCloses() throws Exception {
        try (DiskShare shareA = (DiskShare) sessA.connectShare("SHARE"); DiskShare shareB = (DiskShare) sessB.connectShare("SHARE");
                File sharedA = open(shareA, "shared.txt"); File sharedB = open(shareB, "shared.txt")) {
            File denying = shareA.openFile("denying.txt", EnumSet.of(AccessMask.GENERIC_WRITE), null, EnumSet.noneOf(SMB2ShareAccess.class),
                    SMB2CreateDisposition.FILE_OPEN_IF, null);
            SMBApiException ex = assertThrows(SMBApiException.class, () -> open(shareB, "denying.txt"));
            assertEquals(NtStatus.STATUS_SHARING_VIOLATION, ex.getStatus());
            denying.close();
            open(shareB, "denying.txt").close();
        }
    }

    /**
     * A create request that asks for a batch oplock; the session that sends it does not sign, as
     * smbj writes signed packets through its own buffer
     */
    static class BatchOplockCreate extends SMB2CreateRequest {

        BatchOplockCreate(Session sess, DiskShare share, String path) {
            super(SMB2Dialect.SMB_2_1, sess.getSessionId(), share.getTreeConnect().getTreeId(), SMB2ImpersonationLevel.Impersonation,
                    EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN_IF, null,
                    new SmbPath("127.0.0.1", "SHARE", path));
        }

        @Override
        protected void writeTo(SMBBuffer buffer) {
            int bodyStart = buffer.wpos();
            super.writeTo(buffer);
            buffer.array()[bodyStart + 3] = 9;
        }
    }

    @Test
    void batchOplockHoldsBackAnotherOpenUntilTheBreakEnds() throws Exception {

        // The owner's client ignores the break, so the second open goes ahead when the break times out
        Session owner = logon(new SMBClient(SmbConfig.builder().withDialects(SMB2Dialect.SMB_2_1).withSigningEnabled(false)
                .withTimeout(30, TimeUnit.SECONDS).build()), "password");
        try (DiskShare shareB = (DiskShare) sessB.connectShare("SHARE")) {
            DiskShare ownerShare = (DiskShare) owner.connectShare("SHARE");
            SMB2CreateResponse resp = owner.<SMB2CreateResponse>send(new BatchOplockCreate(owner, ownerShare, "oplocked.txt"))
                    .get(10, TimeUnit.SECONDS);
            assertTrue(resp.isSuccess());
            DiskDeviceContext ctx = (DiskDeviceContext) server.getShareList().findShare("SHARE").getContext();
            assertEquals(OpLockType.LEVEL_BATCH, ctx.getOpLockManager().getOpLockDetails("\\oplocked.txt").getLockType());

            long start = System.currentTimeMillis();
            open(shareB, "oplocked.txt").close();
            assertTrue(System.currentTimeMillis() - start >= 4000, "the open waited for the oplock break");
            assertNull(ctx.getOpLockManager().getOpLockDetails("\\oplocked.txt"));
        }
    }

    /**
     * Make a folder and open it for watching
     */
    private static Directory watched(DiskShare share, String path) {
        share.mkdir(path);
        return share.openDirectory(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
    }

    @Test
    void openWaitingForOplockBreakOnEncryptedSmb311GetsItsReply() throws Exception {
        String out = smbtorture("-m", "SMB3_11", "smb2.oplock.exclusive2");
        assertTrue(out.contains("success: exclusive2"), out);
    }

    @Test
    void changeNotifyCompletesOnCreateAndCancelRemovesIt() throws Exception {
        try (DiskShare shareA = (DiskShare) sessA.connectShare("SHARE"); DiskShare shareB = (DiskShare) sessB.connectShare("SHARE")) {
            Directory dir = watched(shareA, "watched");
            Future<SMB2ChangeNotifyResponse> watch = dir.watchAsync(EnumSet.of(SMB2CompletionFilter.FILE_NOTIFY_CHANGE_FILE_NAME), false);
            Thread.sleep(200);
            open(shareB, "watched\\new.txt").close();

            List<FileNotifyInformation> events = watch.get(10, TimeUnit.SECONDS).getFileNotifyInfoList();
            assertEquals(FileNotifyAction.FILE_ACTION_ADDED, events.get(0).getAction());
            assertEquals("new.txt", events.get(0).getFileName());

            DiskDeviceContext ctx = (DiskDeviceContext) server.getShareList().findShare("SHARE").getContext();
            Future<SMB2ChangeNotifyResponse> pending = dir.watchAsync(EnumSet.of(SMB2CompletionFilter.FILE_NOTIFY_CHANGE_FILE_NAME), false);
            Thread.sleep(200);
            assertEquals(1, ctx.getChangeHandler().getRequestQueueSize());
            pending.cancel(true);
            for (int i = 0; i < 50 && ctx.getChangeHandler().getRequestQueueSize() > 0; i++)
                Thread.sleep(100);
            assertEquals(0, ctx.getChangeHandler().getRequestQueueSize());
            dir.close();
        }
    }

    @Test
    void renameIsReportedWithOldAndNewName() throws Exception {
        try (DiskShare shareA = (DiskShare) sessA.connectShare("SHARE"); DiskShare shareB = (DiskShare) sessB.connectShare("SHARE")) {
            Directory dir = watched(shareA, "renamed");
            open(shareB, "renamed\\old.txt").close();
            Future<SMB2ChangeNotifyResponse> watch = dir.watchAsync(EnumSet.of(SMB2CompletionFilter.FILE_NOTIFY_CHANGE_FILE_NAME), false);
            Thread.sleep(200);
            try (File file = shareB.openFile("renamed\\old.txt", EnumSet.of(AccessMask.DELETE), null, SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN, null)) {
                file.rename("renamed\\new.txt");
            }

            List<FileNotifyInformation> events = watch.get(10, TimeUnit.SECONDS).getFileNotifyInfoList();
            assertEquals(2, events.size());
            assertEquals(FileNotifyAction.FILE_ACTION_RENAMED_OLD_NAME, events.get(0).getAction());
            assertEquals("old.txt", events.get(0).getFileName());
            assertEquals(FileNotifyAction.FILE_ACTION_RENAMED_NEW_NAME, events.get(1).getAction());
            assertEquals("new.txt", events.get(1).getFileName());
            dir.close();
        }
    }

    @Test
    void notifyOnSignedSessionCompletesWithSignedReply() throws Exception {
        Session signer = logon(new SMBClient(SmbConfig.builder().withDialects(SMB2Dialect.SMB_3_0_2).withSigningRequired(true)
                .withTimeout(30, TimeUnit.SECONDS).build()), "password");
        try (DiskShare share = (DiskShare) signer.connectShare("SHARE"); DiskShare shareB = (DiskShare) sessB.connectShare("SHARE")) {
            Directory dir = watched(share, "signed");
            Future<SMB2ChangeNotifyResponse> watch = dir.watchAsync(EnumSet.of(SMB2CompletionFilter.FILE_NOTIFY_CHANGE_FILE_NAME), false);
            Thread.sleep(200);
            open(shareB, "signed\\new.txt").close();

            SMB2ChangeNotifyResponse resp = watch.get(10, TimeUnit.SECONDS);
            assertEquals("new.txt", resp.getFileNotifyInfoList().get(0).getFileName());
            assertTrue(resp.getHeader().isFlagSet(SMB2MessageFlag.SMB2_FLAGS_SIGNED));
            dir.close();
        }
    }
}
