package org.syvovik.smb.server;

import org.syvovik.smb.DialectSelector;

/**
 * SMB Parser Factory Interface
 */
public interface ParserFactory {

    /**
     * Create a parser for an SMB version over a packet buffer
     *
     * @param smbVer SMBSrvPacket.Version
     * @param smbBytes byte[]
     * @param byteOffset int
     * @return SMBParser
     * @exception UnsupportedSMBVersionException The version is not supported
     */
    SMBParser createParser(SMBSrvPacket.Version smbVer, byte[] smbBytes, int byteOffset) throws UnsupportedSMBVersionException;

    /**
     * Return the dialects that the factory's parsers support
     *
     * @return DialectSelector
     */
    DialectSelector getSupportedDialects();
}
