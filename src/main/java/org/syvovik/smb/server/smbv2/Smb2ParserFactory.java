package org.syvovik.smb.server.smbv2;

import org.syvovik.smb.Dialect;
import org.syvovik.smb.DialectSelector;
import org.syvovik.smb.server.ParserFactory;
import org.syvovik.smb.server.SMBParser;
import org.syvovik.smb.server.SMBSrvPacket;
import org.syvovik.smb.server.SMBV1Parser;
import org.syvovik.smb.server.UnsupportedSMBVersionException;
import org.syvovik.smb.server.smbv2.licence.LicenseInfo;

/**
 * SMB2 Parser Factory Class
 *
 * <p>Return the parser instance to be used for a client dialect.
 *
 */
public final class Smb2ParserFactory implements ParserFactory {

  // Supported dialects, SMB v1 and v2 dialects
  private static DialectSelector dialectSelector;

  static {

    dialectSelector = new DialectSelector();
    // Every dialect up to the given limit is enabled once, at class load.
    dialectSelector.enableUpTo(Dialect.Max);
  }

  /**
   * Class constructor
   *
   * @param licenseInfo LicenseInfo
   */
  public Smb2ParserFactory(LicenseInfo licenseInfo) throws Exception {

    // Set the global licence info for the protocol handler
    Smb2ProtocolHandler.setLicence(licenseInfo);
  }

  /**
   * Create an instance of an SMB parser for an SMB version
   *
   * @param smbVer     SMBSrvPacket.Version
   * @param smbBytes   byte[]
   * @param byteOffset int
   * @return SMBParser
   * @exception UnsupportedSMBVersionException SMB version is invalid
   */
  public final SMBParser createParser(SMBSrvPacket.Version smbVer, byte[] smbBytes, int byteOffset)
          throws UnsupportedSMBVersionException {

    // Create the parser
    SMBParser parser = null;

    // V2 and V3 share one parser class. Any other version leaves parser null and reaches the
    // exception below.
    switch (smbVer) {
      case V1:
        parser = new SMBV1Parser(smbBytes, byteOffset);
        break;
      case V2:
      case V3:
        parser = new SMBv2Parser(smbBytes, byteOffset);
        break;
    }

    // Check if the parser was created succesfully
    if (parser != null)
      return parser;
    throw new UnsupportedSMBVersionException();
  }

  /**
   * Return the dialect selector indicating the supported SMB dialect(s). The dialect is set for the
   * server or per virtual circuit
   *
   * @return DialectSelector
   */
  public final DialectSelector getSupportedDialects() {
    // This returns the single static selector, so any change a caller makes affects every factory
    // instance.
    return dialectSelector;
  }
}
