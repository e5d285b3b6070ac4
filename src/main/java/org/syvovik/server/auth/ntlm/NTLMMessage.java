package org.syvovik.server.auth.ntlm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.syvovik.server.auth.SecurityBlob;
import org.syvovik.util.DataPacker;

/**
 * NTLM Message Class
 *
 * <p>Reads the header of NTLMSSP messages, and builds the CHALLENGE message (type 2) that answers a
 * NEGOTIATE message (type 1), see MS-NLMP section 2.2.1.
 */
public final class NTLMMessage {

    // Length of the CHALLENGE message before its payload, including the version field
    private static final int ChallengeHeaderLength = 56;

    private NTLMMessage() {
    }

    /**
     * Return the type of an NTLMSSP message, or -1 if the data is not an NTLMSSP message
     *
     * @param buf byte[]
     * @return int
     */
    public static int getMessageType(byte[] buf) {
        if (buf == null || buf.length < 12 || SecurityBlob.checkForNTLMSSP(buf, 0) == false)
            return -1;
        return DataPacker.getIntelInt(buf, 8);
    }

    /**
     * Return the flags of a NEGOTIATE message
     *
     * @param buf byte[]
     * @return int
     * @exception IOException Message too short
     */
    public static int getNegotiateFlags(byte[] buf) throws IOException {
        if (buf.length < 16)
            throw new IOException("NTLM negotiate message too short");
        return DataPacker.getIntelInt(buf, 12);
    }

    /**
     * Return the string encoding that a set of negotiate flags selects
     *
     * @param flags int
     * @return Charset
     */
    public static Charset getCharset(int flags) {
        return (flags & NTLM.FlagUnicode) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
    }

    /**
     * Build the target information of a CHALLENGE message: AV pairs with the server's names and the
     * current time, ended by MsvAvEOL
     *
     * @param nbDomain String, NetBIOS domain name
     * @param nbComputer String, NetBIOS computer name
     * @param dnsComputer String, DNS computer name
     * @param ntTime long, current time as an NT time
     * @return byte[]
     */
    public static byte[] buildTargetInfo(String nbDomain, String nbComputer, String dnsComputer, long ntTime) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        addAvPair(out, NTLM.AvNbDomainName, nbDomain.getBytes(StandardCharsets.UTF_16LE));
        addAvPair(out, NTLM.AvNbComputerName, nbComputer.getBytes(StandardCharsets.UTF_16LE));
        addAvPair(out, NTLM.AvDnsComputerName, dnsComputer.getBytes(StandardCharsets.UTF_16LE));

        byte[] time = new byte[8];
        DataPacker.putIntelLong(ntTime, time, 0);
        addAvPair(out, NTLM.AvTimestamp, time);

        addAvPair(out, NTLM.AvEOL, new byte[0]);
        return out.toByteArray();
    }

    /**
     * Build a CHALLENGE message
     *
     * @param flags int, the negotiated flags
     * @param challenge byte[], the 8 byte server challenge
     * @param targetName String
     * @param targetInfo byte[]
     * @return byte[]
     */
    public static byte[] buildChallenge(int flags, byte[] challenge, String targetName, byte[] targetInfo) {
        byte[] name = targetName.getBytes(getCharset(flags));
        byte[] buf = new byte[ChallengeHeaderLength + name.length + targetInfo.length];

        // Signature and message type
        System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, buf, 0, 8);
        DataPacker.putIntelInt(NTLM.Type2, buf, 8);

        // Target name fields, flags, server challenge, 8 reserved bytes, target info fields. The version
        // field stays zero, the version flag is never set.
        putField(buf, 12, name.length, ChallengeHeaderLength);
        DataPacker.putIntelInt(flags, buf, 20);
        System.arraycopy(challenge, 0, buf, 24, 8);
        putField(buf, 40, targetInfo.length, ChallengeHeaderLength + name.length);

        // Payload
        System.arraycopy(name, 0, buf, ChallengeHeaderLength, name.length);
        System.arraycopy(targetInfo, 0, buf, ChallengeHeaderLength + name.length, targetInfo.length);
        return buf;
    }

    /**
     * Pack the length, maximum length and offset of a payload field
     *
     * @param buf byte[]
     * @param pos int
     * @param len int
     * @param off int
     */
    private static void putField(byte[] buf, int pos, int len, int off) {
        DataPacker.putIntelShort(len, buf, pos);
        DataPacker.putIntelShort(len, buf, pos + 2);
        DataPacker.putIntelInt(off, buf, pos + 4);
    }

    /**
     * Add an AV pair: id, value length, value
     *
     * @param out ByteArrayOutputStream
     * @param id int
     * @param value byte[]
     */
    private static void addAvPair(ByteArrayOutputStream out, int id, byte[] value) {
        byte[] hdr = new byte[4];
        DataPacker.putIntelShort(id, hdr, 0);
        DataPacker.putIntelShort(value.length, hdr, 2);
        out.writeBytes(hdr);
        out.writeBytes(value);
    }
}
