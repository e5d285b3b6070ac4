package org.syvovik.smb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.connection.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syvovik.app.EnterpriseXMLServerConfiguration;
import org.syvovik.smb.server.smbv2.CreditWindow;
import org.syvovik.util.DataPacker;

/**
 * Negotiate of the SMB2 and SMB3 dialects, the SMB1 negotiate that offers SMB2, and the refusal
 * of a server without a licence.
 */
class NegotiateTest extends SmbTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer("", "");
    }

    @Test
    void eachDialectFamilyNegotiates() throws Exception {
        for (SMB2Dialect dialect : new SMB2Dialect[] { SMB2Dialect.SMB_2_0_2, SMB2Dialect.SMB_3_0_2, SMB2Dialect.SMB_3_1_1 }) {
            try (Connection conn = client(dialect).connect("127.0.0.1", port)) {
                assertEquals(dialect, conn.getNegotiatedProtocol().getDialect());
            }
        }
    }

    @Test
    void smb1NegotiateOfferingSmb2GetsSmb2Response() throws Exception {
        ByteArrayOutputStream dialects = new ByteArrayOutputStream();
        for (String name : new String[] { "NT LM 0.12", "SMB 2.002", "SMB 2.???" }) {
            dialects.write(2);
            dialects.write(name.getBytes(StandardCharsets.US_ASCII));
            dialects.write(0);
        }
        byte[] smb = new byte[32 + 3 + dialects.size()];
        smb[0] = (byte) 0xFF;
        smb[1] = 'S';
        smb[2] = 'M';
        smb[3] = 'B';
        smb[4] = 0x72;
        DataPacker.putIntelShort(dialects.size(), smb, 33);
        System.arraycopy(dialects.toByteArray(), 0, smb, 35, dialects.size());

        byte[] resp = exchange(smb);
        assertEquals(0xFE, resp[0] & 0xFF, "SMB2 response");
        assertEquals(0x02FF, DataPacker.getIntelShort(resp, 64 + 4), "wildcard dialect, another negotiate follows");
    }

    @Test
    void smb311NegotiateSkipsContextsItDoesNotKnow() throws Exception {
        // Header, fixed part and one dialect end at 102; the contexts start 8 byte aligned at 104:
        // a netname context first, then the preauth and encryption contexts
        byte[] smb = new byte[196];
        System.arraycopy(new byte[] { (byte) 0xFE, 'S', 'M', 'B', 64 }, 0, smb, 0, 5);
        DataPacker.putIntelShort(1, smb, 14);
        DataPacker.putIntelShort(36, smb, 64);
        DataPacker.putIntelShort(1, smb, 66);
        DataPacker.putIntelShort(1, smb, 68);
        DataPacker.putIntelInt(104, smb, 64 + 28);
        DataPacker.putIntelShort(3, smb, 64 + 32);
        DataPacker.putIntelShort(0x0311, smb, 100);

        DataPacker.putIntelShort(5, smb, 104);
        DataPacker.putIntelShort(18, smb, 106);
        System.arraycopy("localhost".getBytes(StandardCharsets.UTF_16LE), 0, smb, 112, 18);

        DataPacker.putIntelShort(1, smb, 136);
        DataPacker.putIntelShort(38, smb, 138);
        DataPacker.putIntelShort(1, smb, 144);
        DataPacker.putIntelShort(32, smb, 146);
        DataPacker.putIntelShort(1, smb, 148);

        DataPacker.putIntelShort(2, smb, 184);
        DataPacker.putIntelShort(4, smb, 186);
        DataPacker.putIntelShort(1, smb, 192);
        DataPacker.putIntelShort(2, smb, 194);

        byte[] resp = exchange(smb);
        assertEquals(0, DataPacker.getIntelInt(resp, 8), "status");
        assertEquals(0x0311, DataPacker.getIntelShort(resp, 64 + 4));
    }

    private static byte[] exchange(byte[] smb) throws Exception {
        try (Socket sock = new Socket("127.0.0.1", port)) {
            byte[] pkt = new byte[4 + smb.length];
            pkt[3] = (byte) smb.length;
            System.arraycopy(smb, 0, pkt, 4, smb.length);
            sock.getOutputStream().write(pkt);

            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] hdr = new byte[4];
            in.readFully(hdr);
            byte[] resp = new byte[((hdr[1] & 0xFF) << 16) | ((hdr[2] & 0xFF) << 8) | (hdr[3] & 0xFF)];
            in.readFully(resp);
            return resp;
        }
    }

    @Test
    void standardEditionRefusesSmb2() throws Exception {
        int stdPort = TestServer.freePort();
        Path share = Files.createTempDirectory("std");
        EnterpriseXMLServerConfiguration config = new EnterpriseXMLServerConfiguration();
        config.loadConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new java.io.ByteArrayInputStream(TestServer.config(stdPort, share.toFile(), "", "").getBytes(StandardCharsets.UTF_8))));
        EnterpriseSMBServer stdServer = new EnterpriseSMBServer(config);
        stdServer.startServer();
        try {
            SMBClient client = client(SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_3_1_1);
            assertThrows(Exception.class, () -> client.connect("127.0.0.1", stdPort));
        }
        finally {
            stdServer.shutdownServer(true);
        }
    }

    @Test
    void sessionOfThousandsOfRequestsKeepsBeingGrantedCredits() throws Exception {
        Files.writeString(shareDir.resolve("credit.txt"), "x");
        String out = smbclient("//127.0.0.1/SHARE", "-m", "SMB3_02", "-c", "allinfo credit.txt;".repeat(800));
        assertEquals(800, out.split("altname:", -1).length - 1, out);
    }

    @Test
    void creditWindowRefusesDuplicateAndOutOfRangeIds() {
        CreditWindow window = new CreditWindow((byte) 0);
        assertEquals(CreditWindow.MessageIdStatus.Valid, window.checkMessageId(0, 1));
        assertEquals(CreditWindow.MessageIdStatus.DuplicateMsgId, window.checkMessageId(0, 1));
        assertEquals(CreditWindow.ValidationStatus.RESET, window.validate(0, 1));
        assertEquals(CreditWindow.MessageIdStatus.Valid, window.checkMessageId(1, 1));
        assertEquals(CreditWindow.MessageIdStatus.DuplicateMsgId, window.checkMessageId(1, 1));
        assertEquals(CreditWindow.MessageIdStatus.OutOfRange, window.checkMessageId(100000, 1));
        assertEquals(CreditWindow.MessageIdStatus.Valid, window.checkMessageId(2, 1));
    }
}
