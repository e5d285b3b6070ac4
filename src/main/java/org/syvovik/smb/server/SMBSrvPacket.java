package org.syvovik.smb.server;

import org.syvovik.smb.DialectSelector;

/**
 * SMB Server Packet Class
 *
 * <p>A packet buffer that starts with the 4 byte session header, followed by the SMB message, and the
 * parser that reads and writes that message.
 */
public class SMBSrvPacket {

    /**
     * SMB versions
     */
    public enum Version {
        V1,
        V2,
        V3
    }

    // Length of the session header
    public static final int HeaderLength = 4;

    // Parser factory; until a licence installs another, only SMB v1 is parsed
    private static ParserFactory m_parserFactory = new ParserFactory() {

        private final DialectSelector m_dialects = new DialectSelector();

        {
            m_dialects.enableGroup(DialectSelector.DialectGroup.SMBv1);
        }

        @Override
        public SMBParser createParser(Version smbVer, byte[] smbBytes, int byteOffset) throws UnsupportedSMBVersionException {
            if (smbVer == Version.V1)
                return new SMBV1Parser(smbBytes, byteOffset);
            throw new UnsupportedSMBVersionException();
        }

        @Override
        public DialectSelector getSupportedDialects() {
            return m_dialects;
        }
    };

    // Packet buffer, received length and parser
    private final byte[] m_buf;
    private int m_rxLen;
    private SMBParser m_parser;

    /**
     * Class constructor
     *
     * @param len int
     */
    public SMBSrvPacket(int len) {
        m_buf = new byte[len];
    }

    /**
     * Class constructor
     *
     * @param len int
     * @param ver Version
     */
    public SMBSrvPacket(int len, Version ver) {
        this(len);
        setParser(ver);
    }

    public static void setParserFactory(ParserFactory factory) {
        m_parserFactory = factory;
    }

    public static ParserFactory getParserFactory() {
        return m_parserFactory;
    }

    public final byte[] getBuffer() {
        return m_buf;
    }

    public final int getBufferLength() {
        return m_buf.length;
    }

    /**
     * Return the received length, including the session header
     *
     * @return int
     */
    public final int getReceivedLength() {
        return m_rxLen;
    }

    public final void setReceivedLength(int len) {
        m_rxLen = len;
        if (m_parser != null)
            m_parser.setReceivedLength(len);
    }

    public final SMBParser getParser() {
        return m_parser;
    }

    /**
     * Create the parser for an SMB version over this packet
     *
     * @param ver Version
     * @return SMBParser
     */
    public final SMBParser setParser(Version ver) {
        try {
            m_parser = m_parserFactory.createParser(ver, m_buf, HeaderLength);
        }
        catch (UnsupportedSMBVersionException ex) {
            throw new IllegalStateException("No parser for SMB " + ver.name(), ex);
        }
        m_parser.setReceivedLength(m_rxLen);
        return m_parser;
    }

    /**
     * Check if the parser factory can parse an SMB version
     *
     * @param ver Version
     * @return boolean
     */
    public static boolean isVersionSupported(Version ver) {
        try {
            m_parserFactory.createParser(ver, new byte[HeaderLength], HeaderLength);
            return true;
        }
        catch (UnsupportedSMBVersionException ex) {
            return false;
        }
    }

    private boolean hasSignature(int first) {
        return m_buf.length >= 8 && (m_buf[4] & 0xFF) == first && m_buf[5] == 'S' && m_buf[6] == 'M' && m_buf[7] == 'B';
    }

    public final boolean isSMB1() {
        return hasSignature(0xFF);
    }

    public final boolean isSMB2() {
        return hasSignature(0xFE);
    }

    /**
     * Check if the packet is an SMB3 transform (encrypted) packet
     *
     * @return boolean
     */
    public final boolean isSMB3() {
        return hasSignature(0xFD);
    }

    /**
     * Return the length of the message, without the session header
     *
     * @return int
     */
    public final int getLength() {
        return m_parser.getLength();
    }

    @Override
    public String toString() {
        return "[SMBSrvPacket len=" + m_buf.length + ",rx=" + m_rxLen + (m_parser != null ? "," + m_parser.getName() : "") + "]";
    }
}
