package org.syvovik.app;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.syvovik.server.config.CoreServerConfigSection;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.LicenceConfigSection;
import org.syvovik.smb.DialectSelector;
import org.syvovik.smb.server.ProtocolFactory;
import org.syvovik.smb.server.SMBConfigSection;
import org.syvovik.smb.server.smbv2.SMB2ProtocolHandler;
import org.syvovik.smb.server.smbv2.auth.V2EnterpriseSMBAuthenticator;
import org.syvovik.smb.server.smbv2.config.SMBV2ConfigSection;
import org.syvovik.smb.server.smbv2.config.SMBV3ConfigSection;
import org.syvovik.util.MemorySize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Enterprise XML Server Configuration Class
 *
 */
public class EnterpriseXMLServerConfiguration extends XMLServerConfiguration {

    // SMB2 session debug flag names
    private static final String[] sessionDebugFlagNames = {
            "PKTTYPE", "STATE", "RXDATA", "TXDATA", "DUMPDATA", "NEGOTIATE", "TREE", "SEARCH", "INFO",
            "FILE", "FILEIO", "TRANSACT", "ECHO", "ERROR", "IPC", "LOCK", "DCERPC", "STATECACHE", "TIMING",
            "NOTIFY", "STREAMS", "SOCKET", "PKTPOOL", "PKTSTATS", "THREADPOOL", "BENCHMARK",
            "OPLOCK", "PKTALLOC", "COMPOUND", "CANCEL", "SIGNING", "ENCRYPTION" };

    /**
     * Default constructor
     */
    public EnterpriseXMLServerConfiguration() {
        super();
    }

    /**
     * Load the server configuration from a DOM tree
     *
     * @param doc Document
     * @exception InvalidConfigurationException Failed to load and/or parse the configuration
     */
    @Override
    public void loadConfiguration(Document doc)
            throws InvalidConfigurationException {

        // Call the base class
        super.loadConfiguration(doc);

        // Check if the SMB section is enabled for SMBv2
        SMBConfigSection smbConfig = (SMBConfigSection) getConfigSection( "SMB");
        if ( smbConfig != null) {

            // Increase the maximum oversized packet size
            if ( smbConfig.getEnabledDialects().hasSMB2()) {

                // Get the core server configuration section, if it exists
                CoreServerConfigSection coreConfig = (CoreServerConfigSection) getConfigSection( "CoreServer");
                // This runs after the base class load, so the SMB2 check sees the dialects from
                // the parsed configuration. 0x800000 is 8388608 bytes, the same as the upper limit
                // accepted for the SMB2 maxPacketSize.
                if ( coreConfig != null)
                    coreConfig.setMaximumOversizedPacket(0x800000);
            }
        }

        // Check if there is a licence section
        try {

            // Every exception in this block is rethrown below as an "XML error" with the original
            // as its cause. That includes the InvalidConfigurationException thrown for an empty
            // key or an unreadable file.
            Element licElem = findChildNode("licence", doc.getDocumentElement().getChildNodes());
            if (licElem != null) {

                // First look for an inline licence, if not present then check for a file reference.
                Element licKeyElem = findChildNode("licenceKey", licElem.getChildNodes());
                // An inline licenceKey wins, and licencePath is read only when no licenceKey
                // element exists. With neither element, no licence section is created.
                if ( licKeyElem != null) {

                    // Get the licence key
                    String licKey = getTextWithEnvVars(licKeyElem);
                    if ( licKey == null || licKey.length() == 0)
                        throw new InvalidConfigurationException("Empty licence key");

                    // Filter the licence key string
                    licKey = licKey.replaceAll("\r", "");
                    licKey = licKey.replaceAll("\n", "");
                    licKey = licKey.replaceAll(" ", "");
                    licKey = licKey.replaceAll("\t", "");

                    // Create the server licence section
                    new LicenceConfigSection( this).setLicenceKey( licKey);
                }
                else {

                    // Check if there is a licence key file
                    Element licKeyFileElem = findChildNode("licencePath", licElem.getChildNodes());
                    if ( licKeyFileElem != null) {

                        // Get the file path for the licence key
                        String keyPath = getTextWithEnvVars(licKeyFileElem);

                        try {

                            // Load the licence key file and convert to a string
                            FileInputStream licenceFile = new FileInputStream(keyPath);

                            // readLine drops line terminators, so the lines are joined directly.
                            // Unlike the inline key, spaces and tabs inside the file are kept.
                            StringBuilder licenceKey = new StringBuilder();

                            // The reader decodes with the platform default charset, and closing it
                            // also closes the file stream.
                            try ( BufferedReader licReader = new BufferedReader(new InputStreamReader(licenceFile)))  {

                                // Copy the licence file data to the licence key string
                                String licLine = licReader.readLine();
                                while (licLine != null) {

                                    // Add the current line to the licence key
                                    licenceKey.append(licLine);

                                    // Read the next line
                                    licLine = licReader.readLine();
                                }
                            }

                            // Save the licence key
                            new LicenceConfigSection( this).setLicenceKey(licenceKey.toString().replaceAll("\r", "").replaceAll("\n", ""));
                        }
                        catch (FileNotFoundException ex) {
                            // FileNotFoundException is a subclass of IOException, so this catch
                            // must stay ahead of the next one to keep its own message.
                            throw new InvalidConfigurationException("Failed to open licence file - " + keyPath);
                        }
                        catch (IOException ex) {
                            throw new InvalidConfigurationException("Error reading licence key file - " + keyPath);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new InvalidConfigurationException("XML error", ex);
        }
    }

    /**
     * Process the session debug configuration
     *
     * @param debugElem Element
     * @param smbConfig SMBConfigSection
     * @exception InvalidConfigurationException Invalid session debug flag
     */
    protected void procSessionDebugElement(Element debugElem, SMBConfigSection smbConfig)
            throws InvalidConfigurationException {

        // Check if there is any session debug configuration
        if ( debugElem != null) {

            // Check if the debug flags string is valid
            String flagsStr = getAttributeWithEnvVars(debugElem, "flags");

            // Default flags when no flags are configured
            int flags = 268444098;
            // Without a flags attribute the fixed default mask is used. With one, only the listed
            // flags are set, and an empty attribute gives 0.
            if ( flagsStr != null) {

                // Parse the session debug flags list
                flags = 0;
                flagsStr = flagsStr.toUpperCase();

                // Names are comma separated and trimmed. StringTokenizer skips empty tokens, so
                // "STATE,,TREE" is accepted.
                StringTokenizer token = new StringTokenizer(flagsStr,",");
                while ( token.hasMoreTokens()) {

                    // Get the current debug flag token
                    String flag = token.nextToken().trim();

                    // Find the debug flag name
                    int idx = 0;

                    // A flag's bit is its index in sessionDebugFlagNames, so reordering the array
                    // changes the meaning of every configured mask. Example: "STATE,TREE" gives (1
                    // << 1) + (1 << 6) = 66. ENCRYPTION, at index 31, sets the int sign bit.
                    while ( idx < sessionDebugFlagNames.length && sessionDebugFlagNames[idx].equalsIgnoreCase(flag) == false) {
                        idx++;
                    }

                    // Check if the debug name is valid
                    if ( idx < sessionDebugFlagNames.length) {

                        // Set the debug flag
                        flags += (1 << idx);
                    }
                    else
                        throw new InvalidConfigurationException("Invalid session debug flag, " + flag);
                }
            }

            // Enable session debugging
            smbConfig.setSessionDebugFlags(flags);
        }
    }

    /**
     * Process the SMB dialects configuration
     *
     * @param dialectsElem Element
     * @param smbConfig SMBConfigSection
     * @exception InvalidConfigurationException Invalid SMB dialect
     */
    protected void procSMBDialectsElement( Element dialectsElem, SMBConfigSection smbConfig)
            throws InvalidConfigurationException {

        // Check if the SMB dialects element is valid
        if ( dialectsElem != null) {

            // Clear all enabled dialects
            DialectSelector dialects = smbConfig.getEnabledDialects();
            // The dialects are cleared first, so only the listed ones stay enabled. A list with no
            // tokens leaves none enabled.
            dialects.ClearAll();

            // Get the dialect list
            String dialectList = getTextWithEnvVars(dialectsElem);
            StringTokenizer token = new StringTokenizer( dialectList, ",");

            while ( token.hasMoreTokens()) {

                // Get the current dialect token
                String dialect = token.nextToken().trim();

                // Each name maps to fixed dialect indices and is matched case-insensitively. An
                // unknown name stops processing with an exception.
                if ( dialect.equalsIgnoreCase("CORE")) {
                    dialects.AddDialect(0);
                    dialects.AddDialect(1);
                }
                else if ( dialect.equalsIgnoreCase("LANMAN")) {
                    dialects.AddDialect(2);
                    dialects.AddDialect(4);
                    dialects.AddDialect(3);
                    dialects.AddDialect(5);
                    dialects.AddDialect(6);
                }
                else if ( dialect.equalsIgnoreCase("NT"))
                    dialects.AddDialect(7);
                else if ( dialect.equalsIgnoreCase("SMB1"))
                    dialects.enableGroup( DialectSelector.DialectGroup.SMBv1);
                else if ( dialect.equalsIgnoreCase("SMB2")) {
                    // Only SMB2 and SMB3 register a protocol handler here, mapping each of their
                    // dialect indices to SMB2ProtocolHandler. The other names only enable
                    // dialects.
                    dialects.AddDialect(8);
                    dialects.AddDialect(9);
                    dialects.AddDialect(10);

                    ProtocolFactory.addHandlerClass(8, SMB2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass(9, SMB2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass(10, SMB2ProtocolHandler.class);
                }
                else if ( dialect.equalsIgnoreCase("SMB3")) {
                    dialects.AddDialect(11);
                    dialects.AddDialect(12);
                    dialects.AddDialect(13);

                    ProtocolFactory.addHandlerClass(11, SMB2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass(12, SMB2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass(13, SMB2ProtocolHandler.class);
                }
                else
                    throw new InvalidConfigurationException("Invalid SMB dialect, " + dialect);
            }

            // Save the updated dialect selector
            smbConfig.setEnabledDialects(dialects);
        }
    }

    /**
     * Process the server core element
     *
     * @param coreElem Element
     * @exception InvalidConfigurationException Error processing the configuration
     */
    @Override
    protected void procServerCoreElement(Element coreElem)
            throws InvalidConfigurationException {

        // Check if the server core configuration is valid
        if ( coreElem != null) {

            // Get the SMB2 configuration, if any
            Element smbElem = findChildNode("SMB2", coreElem.getChildNodes());
            // An SMBV2ConfigSection is created only when maxPacketSize or requireSigning is
            // present. An SMB2 element with neither creates no section.
            if ( smbElem != null) {

                // Process the SMB2 configuration
                SMBV2ConfigSection smb2Config = null;

                // Check if the maximum packet size has been specified, if so then enable the SMB2 section
                Element maxPktElem = findChildNode("maxPacketSize", smbElem.getChildNodes());
                if ( maxPktElem != null) {

                    // Get the max packet size value string
                    String maxPktStr = getText(maxPktElem);
                    // This value is read with getText rather than getTextWithEnvVars, so
                    // environment variables are not expanded.
                    if ( maxPktStr == null || maxPktStr.length() <= 0)
                        throw new InvalidConfigurationException("Maximum packet size value not specified");

                    try {

                        // Get the maximum packet size value and validate
                        long maxPktSize = MemorySize.getByteValue( maxPktStr);
                        // The range is 65536 to 8388608 bytes inclusive. It is checked before the
                        // int cast below, so the cast cannot overflow.
                        if ( maxPktSize < 65536L || maxPktSize > 8388608L)
                            throw new InvalidConfigurationException("Maximum packet size out of range (" + MemorySize.asScaledString(65536L) + " - " + MemorySize.asScaledString(8388608L) + ")");

                        // Create the SMB2 configuration section
                        smb2Config = new SMBV2ConfigSection(this);
                        smb2Config.setMaximumPacketSize((int) maxPktSize);
                    }
                    catch (NumberFormatException ex) {
                        throw new InvalidConfigurationException("Invalid maximum packet size value, " + maxPktStr);
                    }
                }

                // Check if the require signing flag has been supplied, enable the SMB2 section if not
                // already enabled
                if ( findChildNode("requireSigning", smbElem.getChildNodes()) != null) {

                    // Check if the SMB2 configuration section has been created
                    if (smb2Config == null)
                        smb2Config = new SMBV2ConfigSection(this);

                    // Enable require signing flag
                    smb2Config.setPacketSigningRequired(true);
                }
            }

            // Process the SMB3 configuration
            smbElem = findChildNode("SMB3", coreElem.getChildNodes());
            if ( smbElem != null) {

                // An SMB3 section is created by a non-empty encryptionTypes, by disableEncryption,
                // or by both. When both are present they configure the same section.
                SMBV3ConfigSection smb3Config = null;

                // Check if encryption types have been specified
                Element smb3Elem = findChildNode("encryptionTypes", smbElem.getChildNodes());
                if (smb3Elem != null) {

                    // Get the encryption types string
                    String smb3Str = getText(smb3Elem);
                    // An empty encryptionTypes element creates no SMB3 section by itself.
                    if ( smb3Str != null && smb3Str.length() > 0) {

                        // Parse the encryption type list, should only list 2 distinct types
                        StringTokenizer smb3Token = new StringTokenizer( smb3Str.toUpperCase(), ",");
                        // At most two types are accepted. Repeats are not rejected, so "GCM,GCM"
                        // sets both types to 2.
                        if ( smb3Token.countTokens() > 2)
                            throw new InvalidConfigurationException("Too many SMB3 encryption types specified - " + smb3Str);

                        // Parse the encryption type list, zero indicates no type set
                        int primaryType = 0;
                        int secondaryType = 0;

                        while (smb3Token.hasMoreTokens()) {

                            // Get the current encryption type
                            String smb3Type = smb3Token.nextToken();

                            // Find the required encryption type id
                            int smb3Id;

                            // The first listed type becomes primary and the second, if any,
                            // secondary; a single type leaves secondary at 0. Example: "GCM,CCM"
                            // gives primary 2, secondary 1.
                            if (smb3Type.equalsIgnoreCase("CCM"))
                                smb3Id = 1;
                            else if (smb3Type.equalsIgnoreCase("GCM"))
                                smb3Id = 2;
                            else
                                throw new InvalidConfigurationException("Invalid SMB3 encryption type - " + smb3Type);

                            // Record the encryption type
                            if (primaryType == 0)
                                primaryType = smb3Id;
                            else
                                secondaryType = smb3Id;
                        }

                        // Create the SMB3 configuration
                        smb3Config = new SMBV3ConfigSection(this);
                        smb3Config.setPrimaryEncryptionType(primaryType);
                        smb3Config.setSecondaryEncryptionType(secondaryType);
                    }
                }

                // Check if the encryption configuration has been specified
                if ( findChildNode("disableEncryption", smbElem.getChildNodes()) != null) {

                    // Create the SMB3 section if not already created
                    if ( smb3Config == null)
                        smb3Config = new SMBV3ConfigSection(this);

                    // Disable server side encryption
                    smb3Config.setDisableEncryption( true);
                }
            }
        }

        // Call the base class shared section processing
        super.procServerCoreElement( coreElem);
    }

    /**
     * Return the name of the SMB authenticator class for the required type
     *
     * @param authType String
     * @return String
     */
    protected String getSMBAuthenticatorClassForType( String authType) {

        // Check if a standard authentication type has been specified
        String authClass = null;

        // Types match case-insensitively. Any other type returns null, and a null authType throws
        // NullPointerException.
        if ( authType.equalsIgnoreCase("local"))
            authClass = "org.syvovik.server.auth.LocalAuthenticator";
        else if ( authType.equalsIgnoreCase("passthru"))
            authClass = "org.syvovik.server.auth.PassthruAuthenticator";
        else if ( authType.equalsIgnoreCase("enterprise"))
            authClass = V2EnterpriseSMBAuthenticator.class.getName();

        // Return the authenticator class name
        return authClass;
    }

    /**
     * Return the default thread pool configuration
     *
     * @return int
     */
    protected int getDefaultThreads() {

        // Default number of threads
        return 50;
    }

    /**
     * Return the default maximum threads configuration
     *
     * @return int
     */
    protected int getMaximumThreads() {

        // Maximum number of threads
        return 100;
    }

    /**
     * Return the memory buffer type allocation sizes
     *
     * @return int[]
     */
    protected int[] getMemoryBufferSizes() {

        // Check if there is an SMBv2 configuration section, we change the maximum buffer size to match
        // the maximum SMB packet size if enabled
        SMBV2ConfigSection smb2Config = (SMBV2ConfigSection) getConfigSection( "SMBv2");
        // The default table is copied so the shared static array is not changed. The copy length
        // of 5 must match the table's length, since only the last entry is replaced. Example: a
        // maximum packet size of 1048576 gives {256, 4096, 16384, 66000, 1048576}.
        if ( smb2Config != null) {

            // Replace the last buffer type allocation size with the configured maximum SMB packet size
            int[] localSizes = Arrays.copyOf(memoryBufferSizes, 5);
            localSizes[ localSizes.length - 1] = smb2Config.getMaximumPacketSize();
            return localSizes;
        }

        // Return the default memory buffer type sizes
        return memoryBufferSizes;
    }

    /**
     * Return the memory buffer type allocation counts
     *
     * @return int[]
     */
    protected int[] getMemoryBufferAllocations() {
        // These arrays are returned directly, not copied, so a caller that writes to them changes
        // the values seen by every later caller. Entries at the same index in the size, allocation
        // and maximum tables go together.
        return memoryBufferAllocations;
    }

    /**
     * Return the memory buffer type maximum allocation counts
     *
     * @return int[]
     */
    protected int[] getMemoryBufferMaximumAllocations() {
        return memoryBufferMaximumAllocations;
    }

    // Memory buffer size types
    private static final int[] memoryBufferSizes = { 256, 4096, 16384, 66000, 1050000 };

    // memory allocation counts
    private static final int[] memoryBufferAllocations = { 20, 20, 5, 5, 5 };

    // Maximum memory allocation counts
    private static final int[] memoryBufferMaximumAllocations = { 100, 50, 50, 50, 50 };
}
