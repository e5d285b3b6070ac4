package org.syvovik.app;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.StringTokenizer;

import org.syvovik.server.config.CoreServerConfigSection;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.LicenceConfigSection;
import org.syvovik.smb.Dialect;
import org.syvovik.smb.DialectSelector;
import org.syvovik.smb.server.ProtocolFactory;
import org.syvovik.smb.server.SMBConfigSection;
import org.syvovik.smb.server.SMBSrvSession;
import org.syvovik.smb.server.smbv2.auth.V2EnterpriseSMBAuthenticator;
import org.syvovik.smb.server.smbv2.config.SMBV2ConfigSection;
import org.syvovik.smb.server.smbv2.config.SMBV3ConfigSection;
import org.syvovik.smb.server.smbv2.Smb2ProtocolHandler;
import org.syvovik.util.MemorySize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enterprise XML Server Configuration and Startup Class
 *
 */
public class EnterpriseXMLServerConfiguration extends XMLServerConfiguration {

    // Session debug flags
    private static final EnumSet<SMBSrvSession.Dbg> sessionDebugFlags = EnumSet.of(SMBSrvSession.Dbg.ERROR,
            SMBSrvSession.Dbg.INFO,
            SMBSrvSession.Dbg.SEARCH,
            SMBSrvSession.Dbg.TREE,
            SMBSrvSession.Dbg.STATE,
            SMBSrvSession.Dbg.COMPOUND);

    // Memory packet sizes and number of buffers to allocate
    private static final int[] memoryBufferSizes = new int[]{256, 4096, 16384, 66000, 1050000 };
    /**
     * The three arrays are parallel, one entry per buffer size. For example, index 0 means 20
     * buffers of 256 bytes at first and at most 100. The last size is replaced by the SMB2 maximum
     * packet size when that section exists.
     */
    private static final int[] memoryBufferAllocations = new int[]{20, 20, 5, 5, 5 };

    // Maximum memory packet buffer allocations
    private static final int[] memoryBufferMaximumAllocations = new int[]{100, 50, 50, 50, 50 };

    /**
     * Class constructor
     */
    public EnterpriseXMLServerConfiguration() {
        super();
    }

    /**
     * [Document] Create a configuration section, using a DOM document.
     *
     * @param doc The DOM document.
     * @exception IOException I/O error
     */
    @Override
    public void loadConfiguration(Document doc) throws IOException, InvalidConfigurationException {

        // Call the base class to create the default configuration
        super.loadConfiguration(doc);

        // Check if the SMB configuration section contains SMB2 or later, if so then adjust the maximum packet
        // size to 8Mb
        SMBConfigSection smbConfig = (SMBConfigSection) getConfigSection("SMB");

        // This runs after the base load so that the SMB and CoreServer sections, if configured,
        // already exist. Any enabled SMB2 dialect raises the oversized packet limit to 8192 * 1024
        // = 8388608 bytes, the same upper bound allowed for the SMB2 maxPacketSize.
        if (smbConfig != null && smbConfig.getEnabledDialects().hasSMB2()) {

            // Get the core server configuration section
            CoreServerConfigSection coreConfig = (CoreServerConfigSection) getConfigSection("CoreServer");

            if (coreConfig != null) {

                // Adjust the maximum oversized packet to 8Mb
                coreConfig.setMaximumOversizedPacket(SMBV2ConfigSection.MaxSMBV2PacketSize);
            }
        }

        // Any failure in the licence handling reaches the caller as an "XML error" with the
        // original exception as its cause. This includes the InvalidConfigurationException thrown
        // inside.
        try {

            // Check for a licence section
            Element rootElement = doc.getDocumentElement();
            NodeList rootChildList = rootElement.getChildNodes();
            Element licenceDiv = findChildNode("licence", rootChildList);

            // A licence element with neither child is accepted without creating a licence section.
            // licenceKey takes precedence, and licencePath is read only when licenceKey is absent.
            if (licenceDiv != null) {

                Element nodeElement = null;

                // See if the licence key has been specified
                if ((nodeElement = findChildNode("licenceKey", licenceDiv.getChildNodes())) != null) {

                    // Get the licence key
                    String licenceKey = getTextWithEnvVars(nodeElement);

                    if (licenceKey != null && licenceKey.length() > 0) {

                        // Remove any newline, carriage return, space or tab characters
                        licenceKey = licenceKey.replaceAll("\r", "");
                        // Line breaks, spaces and tabs are removed so that a key wrapped across
                        // several XML lines is read as one string.
                        licenceKey = licenceKey.replaceAll("\n", "");
                        licenceKey = licenceKey.replaceAll(" ", "");   // spaces
                        licenceKey = licenceKey.replaceAll("\t", "");   // tabs

                        // Create the enterprise licence section
                        LicenceConfigSection licConfig = new LicenceConfigSection(this);
                        licConfig.setLicenceKey(licenceKey);
                    }
                    else {

                        // Empty licence key
                        throw new InvalidConfigurationException("Empty licence key");
                    }
                }

                // See if the licence file path has been specified
                else if ((nodeElement = findChildNode("licencePath", licenceDiv.getChildNodes())) != null) {

                    // Get the licence key file path
                    String licencePath = getTextWithEnvVars(nodeElement);

                    // Open the licence key file
                    try {

                        FileInputStream licenceFile = new FileInputStream(licencePath);

                        // Read the licence key
                        StringBuilder licenceKey = new StringBuilder();

                        // Closing the reader also closes the file stream it wraps. readLine drops
                        // line terminators, so the lines are joined directly. An empty file gives
                        // an empty key and is not rejected here.
                        try (BufferedReader bufReader = new BufferedReader( new InputStreamReader( licenceFile))) {
                            String line;
                            while ((line = bufReader.readLine()) != null)
                                licenceKey.append(line);
                        }

                        // Create the enterprise licence section
                        LicenceConfigSection licConfig = new LicenceConfigSection(this);
                        licConfig.setLicenceKey(licenceKey.toString().replaceAll("\r", "").replaceAll("\n", ""));
                    }
                    catch (FileNotFoundException ex) {
                        throw new InvalidConfigurationException("Failed to open licence file - " + licencePath);
                    }
                    catch (IOException ex) {
                        throw new InvalidConfigurationException("Error reading licence key file - " + licencePath);
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new InvalidConfigurationException("XML error", ex);
        }
    }

    /**
     * Process the session debug configuration section
     *
     * @param elem Element
     * @param smbConfig SMBConfigSection
     * @exception InvalidConfigurationException Invalid configuration
     */
    @Override
    protected void procSessionDebugElement(Element elem, SMBConfigSection smbConfig)
            throws InvalidConfigurationException {

        // Process the session debug parameters
        if (elem != null) {

            // Enable the debug output
            String debug_args = getAttributeWithEnvVars(elem, "flags");
            // Without a flags attribute the default set is applied: ERROR, INFO, SEARCH, TREE,
            // STATE and COMPOUND.
            EnumSet<SMBSrvSession.Dbg> dbgFlags = EnumSet.copyOf(sessionDebugFlags);

            // Check if there are debug flags
            if (debug_args != null) {

                // Use the supplied debug settings
                dbgFlags.clear();

                // Flags are case-insensitive because they are upper-cased before matching the enum
                // constant names. Each token is trimmed, and a single unknown name rejects the
                // whole setting. An empty attribute gives no flags.
                debug_args = debug_args.toUpperCase();
                StringTokenizer token = new StringTokenizer(debug_args, ",");

                while (token.hasMoreTokens()) {

                    String dbg = token.nextToken().trim();

                    try {

                        // Set the debug flag value
                        dbgFlags.add(SMBSrvSession.Dbg.valueOf(dbg));
                    }
                    catch (IllegalArgumentException ex) {
                        throw new InvalidConfigurationException("Invalid SMB debug flag, " + dbg);
                    }
                }
            }

            // Set the session debug flags
            smbConfig.setSessionDebugFlags(dbgFlags);
        }
    }

    /**
     * Process the SMB dialect configuration section
     *
     * @param elem Element
     * @param smbConfig SMBConfigSection
     * @exception InvalidConfigurationException Invalid configuration
     */
    @Override
    protected void procSMBDialectsElement(Element elem, SMBConfigSection smbConfig)
            throws InvalidConfigurationException {

        // Process the enabled SMB dialects list
        if (elem != null) {

            // Clear the currently enabled dialects
            DialectSelector diaSel = smbConfig.getEnabledDialects();
            // The listed dialects replace the current selection rather than adding to it. Text
            // that yields no tokens leaves no dialect enabled.
            diaSel.ClearAll();

            // ENable the new dialects
            String dialects = getTextWithEnvVars(elem);
            StringTokenizer token = new StringTokenizer(dialects, ",");

            // Names are matched case-insensitively after trimming, and any other name rejects the
            // configuration.
            while (token.hasMoreTokens()) {

                // Get the current dialect
                String dia = token.nextToken().trim();

                // Save the dialect selections
                if (dia.equalsIgnoreCase("CORE")) {
                    diaSel.AddDialect(Dialect.Core);
                    diaSel.AddDialect(Dialect.CorePlus);
                }
                else if (dia.equalsIgnoreCase("LANMAN")) {
                    diaSel.AddDialect(Dialect.DOSLanMan1);
                    diaSel.AddDialect(Dialect.DOSLanMan2);
                    diaSel.AddDialect(Dialect.LanMan1);
                    diaSel.AddDialect(Dialect.LanMan2);
                    diaSel.AddDialect(Dialect.LanMan2_1);

                }
                else if (dia.equalsIgnoreCase("NT")) {
                    diaSel.AddDialect(Dialect.NT);
                }
                else if (dia.equalsIgnoreCase("SMB1")) {

                    // Enable all SMB v1.0 dialects
                    diaSel.enableGroup( DialectSelector.DialectGroup.SMBv1);
                }
                else if (dia.equalsIgnoreCase("SMB2")) {
                    // SMB2 and SMB3 both register Smb2ProtocolHandler for each dialect index they
                    // enable, so every index added here has a handler class in ProtocolFactory.
                    diaSel.AddDialect(Dialect.SMB2_202);
                    diaSel.AddDialect(Dialect.SMB2_210);
                    diaSel.AddDialect(Dialect.SMB2_Any);

                    // Add the handler class for the version 2 dialects
                    ProtocolFactory.addHandlerClass( Dialect.SMB2_202, Smb2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass( Dialect.SMB2_210, Smb2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass( Dialect.SMB2_Any, Smb2ProtocolHandler.class);
                }
                else if (dia.equalsIgnoreCase("SMB3")) {
                    diaSel.AddDialect(Dialect.SMB3_300);
                    diaSel.AddDialect(Dialect.SMB3_302);
                    diaSel.AddDialect(Dialect.SMB3_311);

                    // Add the handler class for the version 3 dialects
                    ProtocolFactory.addHandlerClass( Dialect.SMB3_300, Smb2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass( Dialect.SMB3_302, Smb2ProtocolHandler.class);
                    ProtocolFactory.addHandlerClass( Dialect.SMB3_311, Smb2ProtocolHandler.class);
                }
                else
                    throw new InvalidConfigurationException("Invalid SMB dialect, " + dia);
            }

            // Set the enabled SMB dialects
            smbConfig.setEnabledDialects(diaSel);
        }
    }

    /**
     * Process the server core section configuration details
     *
     * @param srvCore Element
     * @exception InvalidConfigurationException Configuration exception
     */
    @Override
    protected void procServerCoreElement(Element srvCore)
            throws InvalidConfigurationException {

        // The SMB2 and SMB3 subsections are handled before the base class processes the rest of
        // the core section. The base call is made even when srvCore is null.
        if (srvCore != null) {

            // Check for the optional SMB2 section
            Element smb2Node = findChildNode("SMB2", srvCore.getChildNodes());

            if (smb2Node != null) {

                // Check for the maximum packet size
                SMBV2ConfigSection smb2Config = null;

                Element maxPktNode = findChildNode("maxPacketSize", smb2Node.getChildNodes());

                if (maxPktNode != null) {

                    String pktSizeStr = getText(maxPktNode);

                    if (pktSizeStr != null && pktSizeStr.length() > 0) {

                        // Parse the packet size value
                        try {

                            // Check the packet size is in range
                            long pktSize = MemorySize.getByteValue(pktSizeStr);
                            // The accepted range is 64 * 1024 = 65536 to 8192 * 1024 = 8388608
                            // bytes, so the int cast below cannot overflow. An SMBv2 section is
                            // created only for a valid maxPacketSize or when requireSigning is
                            // present.
                            if (pktSize >= SMBV2ConfigSection.MinSMBV2PacketSize && pktSize <= SMBV2ConfigSection.MaxSMBV2PacketSize) {

                                // Create the SMB V2 configuration section
                                smb2Config = new SMBV2ConfigSection(this);
                                smb2Config.setMaximumPacketSize((int) pktSize);
                            }
                            else
                                throw new InvalidConfigurationException("Maximum packet size out of range (" +
                                        MemorySize.asScaledString(SMBV2ConfigSection.MinSMBV2PacketSize) + " - " +
                                        MemorySize.asScaledString(SMBV2ConfigSection.MaxSMBV2PacketSize) + ")");
                        }
                        catch (NumberFormatException ex) {
                            throw new InvalidConfigurationException("Invalid maximum packet size value, " + pktSizeStr);
                        }
                    }
                    else
                        throw new InvalidConfigurationException("Maximum packet size value not specified");
                }

                // Check if signing is required
                Element reqSigNode = findChildNode("requireSigning", smb2Node.getChildNodes());

                if (reqSigNode != null) {

                    if ( smb2Config == null)
                        smb2Config = new SMBV2ConfigSection( this);

                    // The presence of requireSigning alone turns signing on, and its content is
                    // not read. A section is created here if maxPacketSize did not create one.
                    smb2Config.setPacketSigningRequired( true);
                }
            }

            // Check for the optional SMB3 section
            Element smb3Node = findChildNode("SMB3", srvCore.getChildNodes());

            if (smb3Node != null) {

                // Check for configured encryption types
                SMBV3ConfigSection smb3Config = null;

                Element encrNode = findChildNode("encryptionTypes", smb3Node.getChildNodes());

                if (encrNode != null) {

                    // Get the encryption types string
                    String encrStr = getText(encrNode);

                    // An empty encryptionTypes element is ignored. In that case there is no SMB3
                    // section unless disableEncryption is present.
                    if (encrStr != null && encrStr.length() > 0) {

                        // Parse the encryption types
                        StringTokenizer token = new StringTokenizer(encrStr.toUpperCase(), ",");

                        // At most two types are allowed. Tokens are not trimmed, so the list must
                        // have no spaces around the commas.
                        if (token.countTokens() <= 2) {

                            // Loop pickup the encryption types
                            int priEnc = 0;
                            int secEnc = 0;

                            // The first token becomes the primary type and the second the
                            // secondary, with 0 meaning not set. For example, "GCM,CCM" gives
                            // primary 2 and secondary 1, while "CCM" alone gives primary 1 and
                            // secondary 0. A repeated type is accepted.
                            while (token.hasMoreTokens()) {

                                // Get the current encryption type token
                                String encrTok = token.nextToken();

                                int encrType = 0;

                                // CCM maps to type 1, GCM to type 2
                                if (encrTok.equalsIgnoreCase("CCM"))
                                    encrType = 1;
                                else if (encrTok.equalsIgnoreCase("GCM"))
                                    encrType = 2;
                                else
                                    throw new InvalidConfigurationException("Invalid SMB3 encryption type - " + encrTok);

                                // Save the encryption type
                                if (priEnc == 0)
                                    priEnc = encrType;
                                else
                                    secEnc = encrType;
                            }

                            // Create the SMB3 configuration section
                            smb3Config = new SMBV3ConfigSection(this);
                            smb3Config.setPrimaryEncryptionType(priEnc);
                            smb3Config.setSecondaryEncryptionType(secEnc);
                        }
                        else
                            throw new InvalidConfigurationException("Too many SMB3 encryption types specified - " + encrStr);
                    }
                }

                // Check if encryption should be disabled
                Element disableNode = findChildNode("disableEncryption", smb3Node.getChildNodes());

                if (disableNode != null) {

                    if (smb3Config == null)
                        smb3Config = new SMBV3ConfigSection(this);

                    // As with requireSigning, only the presence of the element matters.
                    smb3Config.setDisableEncryption(true);
                }
            }
        }

        // Call the base class to process the main section of the core server configuration
        super.procServerCoreElement( srvCore);
    }

    /**
     * Get the SMB authenticator class for the authenticator type
     *
     * @param authType String
     * @return String
     */
    @Override
    protected String getSMBAuthenticatorClassForType( String authType) {

        // Type names are case-insensitive, and an unrecognised type returns null. authType must
        // not be null.
        String authClass = null;

        if ( authType.equalsIgnoreCase("local"))
            authClass = "org.syvovik.server.auth.LocalAuthenticator";
        else if (authType.equalsIgnoreCase("passthru"))
            authClass = "org.syvovik.server.auth.PassthruAuthenticator";
        else if ( authType.equalsIgnoreCase( "enterprise"))
            authClass = V2EnterpriseSMBAuthenticator.class.getName();

        return authClass;
    }

    /**
     * Return the default number of threads
     *
     * @return int
     */
    @Override
    protected int getDefaultThreads() { return 50; }

    /**
     * Return the default maximum number of threads
     *
     * @return int
     */
    @Override
    protected int getMaximumThreads() { return 100; }

    /**
     * Return the memory buffer sizes
     *
     * @return int[]
     */
    @Override
    protected int[] getMemoryBufferSizes()
    {
        // Check if the SMB v2 packet size has been configured
        int[] bufSizes = memoryBufferSizes;

        SMBV2ConfigSection smb2Config = (SMBV2ConfigSection) getConfigSection("SMBv2");

        if (smb2Config != null) {

            // Copy the default buffer sizes array and update the maximum packet size buffer
            bufSizes = Arrays.copyOf(memoryBufferSizes, memoryBufferSizes.length);
            // Copying keeps the shared default array unchanged, and only the largest buffer size
            // follows the configured SMB2 maximum. For example, 1050000 becomes 8388608 when
            // maxPacketSize is 8388608 bytes.
            bufSizes[bufSizes.length - 1] = smb2Config.getMaximumPacketSize();
        }

        // Return the memory buffer sizes for the SMB v2 large packet size
        return bufSizes;
    }

    /**
     * Return the memory buffer allocation size list
     *
     * @return int[]
     */
    @Override
    protected int[] getMemoryBufferAllocations() { return memoryBufferAllocations; }

    /**
     * Return the maximum memory packet buffer allocation list
     *
     * @return int[]
     */
    @Override
    protected int[] getMemoryBufferMaximumAllocations() { return memoryBufferMaximumAllocations;}

    /**
     * Process additional configuration sections
     *
     * @param cfgList NodeList
     * @exception InvalidConfigurationException Invalid configuration
     */
    @Override
    protected void procExtensions(NodeList cfgList)
            throws InvalidConfigurationException {
    }
}
