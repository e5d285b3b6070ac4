/*
 * One server and one SMB 3.0.2 session are set up once. The pipe test opens srvsvc on IPC$ and
 * sends DCE/RPC PDUs built by hand in little-endian buffers by pdu and putUuid. Each PDU goes
 * through transact, which writes it and returns the reply: the test binds, makes one request, then
 * sends a PDU with another version. The IOCTL test sends validate negotiate input to the disk
 * share and compares the reply with the server's own values.
 */
package org.syvovik.smb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ImpersonationLevel;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.NamedPipe;
import com.hierynomus.smbj.share.PipeShare;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syvovik.util.DataPacker;

/**
 * IPC$, named pipes and the DCE/RPC share listing; the validate negotiate info IOCTL.
 */
class IpcTest extends SmbTestBase {

    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        startServer("", "");
        session = logon(SMB2Dialect.SMB_3_0_2);
    }

    private static ByteBuffer pdu(int type, int callId, int len) {
        ByteBuffer buf = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 16-byte common header: version 5.0, the type, flags 3, data representation
        // 0x10, the whole length len, no authentication, and the call id. The buffer is left
        // positioned for the body, so len must cover both header and body.
        buf.put((byte) 5).put((byte) 0).put((byte) type).put((byte) 3).putInt(0x10).putShort((short) len).putShort((short) 0).putInt(callId);
        return buf;
    }

    private static void putUuid(ByteBuffer buf, String uuid, int version) {
        java.util.UUID id = java.util.UUID.fromString(uuid);
        long msb = id.getMostSignificantBits();
        // The first three UUID fields go out little-endian.
        buf.putInt((int) (msb >>> 32)).putShort((short) (msb >>> 16)).putShort((short) msb);
        // The last eight bytes keep their UUID order, so the buffer is switched to big-endian for
        // that one long and back.
        buf.order(ByteOrder.BIG_ENDIAN).putLong(id.getLeastSignificantBits()).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(version);
    }

    @Test
    void srvsvcShareEnumerationListsTheShares() throws Exception {
        try (PipeShare ipc = (PipeShare) session.connectShare("IPC$");
                NamedPipe pipe = ipc.open("srvsvc", SMB2ImpersonationLevel.Impersonation, EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE),
                        null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {

            // Bind, type 11. Its 72 bytes are the 16-byte header, 12 bytes of fragment sizes,
            // association group and context count, 4 bytes of context id and syntax count, and two
            // 20-byte UUID and version entries.
            ByteBuffer bind = pdu(11, 1, 72);
            bind.putShort((short) 4280).putShort((short) 4280).putInt(0).putInt(1);
            bind.putShort((short) 0).putShort((short) 1);
            putUuid(bind, "4b324fc8-1670-01d3-1278-5a47bf6ee188", 3);
            putUuid(bind, "8a885d04-1ceb-11c9-9fe8-08002b104860", 2);
            byte[] ack = pipe.transact(bind.array());
            // Byte 2 of a reply is its PDU type; 12 is the bind acknowledgement.
            assertEquals(12, ack[2], "bind ack");

            // Request, type 0: 24 header bytes, ending with alloc hint, context id and operation
            // number, plus a 36-byte stub of nine 32-bit values.
            ByteBuffer req = pdu(0, 2, 24 + 36);
            req.putInt(36).putShort((short) 0).putShort((short) 15);
            req.putInt(0).putInt(1).putInt(1).putInt(0x20000).putInt(0).putInt(0).putInt(-1).putInt(0x20004).putInt(0);
            byte[] resp = pipe.transact(req.array());
            assertEquals(2, resp[2], "response");

            // Decoding from both an even and an odd offset finds the UTF-16 names wherever they
            // are aligned in the reply.
            String text = new String(resp, StandardCharsets.UTF_16LE) + new String(resp, 1, resp.length - 1, StandardCharsets.UTF_16LE);
            assertTrue(text.contains("SHARE"));
            assertTrue(text.contains("IPC$"));

            // A PDU of another RPC version is refused
            ByteBuffer other = pdu(0, 3, 24);
            // Byte 0 is the major version, changed here to 4.
            other.put(0, (byte) 4);
            SMBApiException ex = assertThrows(SMBApiException.class, () -> pipe.transact(other.array()));
            assertEquals(NtStatus.STATUS_ACCESS_DENIED, ex.getStatus());
        }
    }

    @Test
    void unknownPipeIsRefused() throws Exception {
        try (PipeShare ipc = (PipeShare) session.connectShare("IPC$")) {
            SMBApiException ex = assertThrows(SMBApiException.class, () -> ipc.open("nosuchpipe", SMB2ImpersonationLevel.Impersonation,
                    EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null));
            assertEquals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND, ex.getStatus());
        }
    }

    @Test
    void validateNegotiateInfoReturnsTheNegotiatedValues() throws Exception {
        try (DiskShare share = (DiskShare) session.connectShare("SHARE")) {
            // 24 fixed bytes plus one 2-byte dialect. Offset 20 holds the security mode, 22 the
            // dialect count and 24 the dialect.
            byte[] in = new byte[24 + 2];
            DataPacker.putIntelShort(1, in, 20);
            DataPacker.putIntelShort(1, in, 22);
            DataPacker.putIntelShort(0x0302, in, 24);
            // Sent as an FSCTL, which the true second argument selects.
            byte[] out = share.ioctl(0x00140204, true, in);

            assertEquals(24, out.length);
            // The reply carries the server GUID at offset 4 and the chosen dialect at offset 22.
            assertEquals(server.getServerGUID().toString(), new org.syvovik.smb.dcerpc.UUID(out, 4).toString());
            assertEquals(0x0302, DataPacker.getIntelShort(out, 22));
        }
    }
}
