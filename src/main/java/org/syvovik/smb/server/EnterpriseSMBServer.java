package org.syvovik.smb.server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.syvovik.debug.Debug;
import org.syvovik.server.Version;
import org.syvovik.server.config.LicenceConfigSection;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.server.core.SharedDevice;
import org.syvovik.server.core.SharedDeviceList;
import org.syvovik.server.filesys.FilesystemsConfigSection;
import org.syvovik.smb.DialectSelector;
import org.syvovik.smb.server.smbv2.licence.LicenseInfo;
import org.syvovik.smb.server.smbv2.Smb2ParserFactory;
import org.syvovik.smb.server.smbv2.Smb2ProtocolHandler;
import org.syvovik.util.StringList;

/**
 * Enterprise SMB Server Class
 *
 */
public class EnterpriseSMBServer extends SMBServer {

    //	Public key used to verify licences for the bundled product edition (placeholder value)
    private static final byte[] editionPublicKey = new byte[0];

    /**
     * Class constructor.
     *
     * @param cfg ServerConfiguration
     */
    public EnterpriseSMBServer(ServerConfiguration cfg)
            throws Exception {
        super(cfg);
    }

    /**
     * Common constructor code
     */
    @Override
    protected void CommonConstructor()
            throws Exception {

        // Check if the license section is available
        LicenceConfigSection licenceSection = (LicenceConfigSection) getConfiguration().getConfigSection("Licence");

        // Only a licence section that actually holds a key takes the enterprise path. Without one,
        // the else branch disables the SMBv2 and SMBv3 dialect groups and the server runs as the
        // standard edition.
        if (licenceSection != null && licenceSection.hasLicenceKey()) {
            // Build the expected product name
            StringBuilder prodName = new StringBuilder("JavaFileServer-");
            // The expected edition name is the prefix plus the configured edition. It must equal
            // the edition recorded inside the licence key.
            prodName.append(licenceSection.getProductEdition());

            byte[] pubKey = licenceSection.getPublicKey();

            //	Check if this is the bundled product edition
            if (licenceSection.getProductEdition().equals("Alfresco")) {
                // The bundled edition verifies against the built-in key instead of the configured
                // one. It also expects the bare edition name, without the prefix.
                pubKey = editionPublicKey;
                prodName.setLength(0);
                prodName.append("Alfresco");
            }

            //	Check if the current server release matches the license release
            StringTokenizer tokens = new StringTokenizer(Version.ReleaseVersion, ".");
            StringBuilder prodVer = new StringBuilder();

            // Only the major release number is kept, so release "3.2.1" gives "3.*". nextToken
            // throws if the release string has no tokens.
            prodVer.append(tokens.nextToken());
            prodVer.append(".*");

            //	Parse, validate and check the expiry of the licence key
            LicenseInfo licence = LicenseInfo.parse(licenceSection.getLicenceKey());

            // The checks run in order: parse, signature, expiry, then product and version. Each
            // failure throws, so the base class constructor code never runs and the server does
            // not start.
            if (licence == null)
                throw new IOException("Invalid licence key (1)");

            if (licence.verify(pubKey) == false)
                throw new IOException("Invalid licence key (2)");

            if (licence.isExpired()) {

                // Log a warning about the expired licence, do not start the server
                Debug.println("*** Licence expired");
                Debug.println("*** Key: " + licence.getCompanyName() + " (" + licence.getRegisteredTo() + "/" + licence.getEmail() + "/" + licence.getCapacity() + ")");

                throw new IOException("Licence has expired");
            }

            //	Check if the licence is for the correct product and version
            boolean validLicence = false;

            String productNameStr = prodName.toString();
            String productVersionStr = prodVer.toString();

            if (licence.getProductEdition().equals(productNameStr)) {

                // Check the product version
                String prodVersion = licence.getProductVersion();
                // Both version strings need at least two characters. Only the first character of
                // the major version is compared, so "3.*" accepts licence versions "3.0" and
                // "3.5".
                if (prodVersion != null && prodVersion.length() >= 2 && productVersionStr != null && productVersionStr.length() >= 2) {
                    String currentMajorVer = productVersionStr.substring(0, 1);

                    if (prodVersion.startsWith(currentMajorVer))
                        validLicence = true;
                }
            }

            if (validLicence == false)
                throw new IOException("Invalid licence key (3)");

            // Install the SMBv2 parser factory using the licence details
            SMBSrvPacket.setParserFactory(new Smb2ParserFactory(licence));

            // Register the SMBv2 protocol handlers
            Class<?> smb2ProtoHandler = Smb2ProtocolHandler.class;

            // Ids 8 through 13 all map to the same SMBv2 handler class. They are registered only
            // after the licence has passed every check.
            ProtocolFactory.addHandlerClass(8, smb2ProtoHandler);
            ProtocolFactory.addHandlerClass(9, smb2ProtoHandler);
            ProtocolFactory.addHandlerClass(10, smb2ProtoHandler);
            ProtocolFactory.addHandlerClass(11, smb2ProtoHandler);
            ProtocolFactory.addHandlerClass(12, smb2ProtoHandler);
            ProtocolFactory.addHandlerClass(13, smb2ProtoHandler);

            // Display the licence details
            if ( licence.isOem() == false) {

                // Display the licence details
                Debug.println("*** JFileServer Enterprise edition licenced to " + licence.getCompanyName() + " (" + licence.getRegisteredTo() + "/" + licence.getEmail() + "/" + licence.getCapacity() + ")");
                if (licence.getProductVersion() != null && licence.getProductVersion().length() > 0)
                    Debug.println("***  For version " + licence.getProductVersion());
                if (licence.getExpiryDate() != null) {
                    Debug.println("***  Licence expires on " + licence.getExpiryDate());
                }
            }
            else {
                String oemName = licence.getOemName();
                if ( oemName == null)
                    oemName = "JFileServer Enterprise OEM edition";
                // The OEM line uses print rather than println, so the expiry line or the empty
                // println ends it.
                Debug.print("*** " + oemName + " licenced to " + licence.getCompanyName());
                if ( licence.getExpiryDate() != null)
                    Debug.println("***  Licence expires on " + licence.getExpiryDate());
                else
                    Debug.println( "");
            }

            // Check if there are any filesystem driver limits in the licence
            String allowedFilesystems = licence.getAllowedFilesystems();
            // A missing or empty list leaves every share in place. Entries are split on commas and
            // trimmed, so "a.B, c.D" yields two class names.
            if ( allowedFilesystems != null && allowedFilesystems.length() > 0) {

                // Build a list of the allowed filesystems
                StringTokenizer tokens2 = new StringTokenizer(allowedFilesystems, ",");
                StringList allowedList = new StringList();

                while ( tokens2.hasMoreTokens())
                    allowedList.addString(tokens2.nextToken().trim());

                // Remove any shared filesystems that are not in the allowed list
                FilesystemsConfigSection filesysConfig = (FilesystemsConfigSection) getConfiguration().getConfigSection( "Filesystems");
                SharedDeviceList shares = filesysConfig.getShares();

                // Enumerate the shared device list and remove any unsupported shares
                Enumeration<SharedDevice> shrsEnum = shares.enumerateShares();

                // Shares are matched on the canonical class name of their filesystem driver. A
                // share whose driver is not listed is deleted and its context closed.
                while ( shrsEnum.hasMoreElements()) {

                    // Get the current shared device details
                    SharedDevice curShare = shrsEnum.nextElement();

                    // Check if the shared device is allowed by the licence
                    if ( allowedList.findString(curShare.getInterface().getClass().getCanonicalName()) == -1) {

                        // Remove the share
                        shares.deleteShare(curShare.getName());

                        // Close the disk context
                        try {
                            // Errors from closing the context are ignored, so one failing share
                            // does not abort licence processing.
                            curShare.getContext().CloseContext();
                        }
                        catch ( Exception ex) {}
                    }
                }
            }
        }
        else {

            // Get the SMB configuration section
            SMBConfigSection smbConfig = (SMBConfigSection) getConfiguration().getConfigSection( "SMB");

            // Remove SMBv2 from the enabled dialect list
            if ( smbConfig != null && smbConfig.getEnabledDialects() != null) {

                // Remove the SMBv2/SMBv3 dialects from the list of enabled dialects
                smbConfig.getEnabledDialects().disableGroup( DialectSelector.DialectGroup.SMBv2);
                // The dialects are disabled as whole groups, so every SMBv2 and SMBv3 dialect is
                // turned off together.
                smbConfig.getEnabledDialects().disableGroup( DialectSelector.DialectGroup.SMBv3);
            }

            // Display the licence information
            Debug.println("*** JFileServer standard edition");
        }

        // Call the base class common constructor code
        super.CommonConstructor();
    }
}
