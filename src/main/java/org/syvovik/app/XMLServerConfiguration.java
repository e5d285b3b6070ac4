package org.syvovik.app;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.extensions.config.ConfigElement;
import org.springframework.extensions.config.element.GenericConfigElement;
import org.syvovik.audit.Audit;
import org.syvovik.audit.AuditLog;
import org.syvovik.audit.AuditType;
import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.auth.LocalAuthenticator;
import org.syvovik.server.auth.PassthruAuthenticator;
import org.syvovik.server.auth.UserAccount;
import org.syvovik.server.config.CoreServerConfigSection;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.SecurityConfigSection;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskSharedDevice;
import org.syvovik.server.filesys.FilesystemsConfigSection;
import org.syvovik.server.filesys.disk.LocalDiskDriver;
import org.syvovik.smb.server.SMBConfigSection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Server Configuration Class
 *
 * <p>Loads the server configuration from an XML file. The root element holds the sections:
 * <pre>
 * &lt;coreServer&gt;   server core settings
 * &lt;security&gt;     &lt;users&gt;&lt;user name=".." password=".."/&gt;&lt;/users&gt;
 * &lt;SMB&gt;          &lt;host name=".." domain=".."/&gt;, &lt;port&gt;, &lt;bindTo&gt;, &lt;dialects&gt;,
 *                &lt;sessionDebug flags=".."/&gt;, &lt;authenticator type=".."&gt;parameters&lt;/authenticator&gt;
 * &lt;shares&gt;       &lt;diskshare name=".." path=".." comment=".."/&gt;
 * &lt;audit&gt;        &lt;audit groups=".." file=".."/&gt;
 * </pre>
 */
public class XMLServerConfiguration extends ServerConfiguration {

    // Default settings
    private static final int DefaultThreads = 25;
    private static final int MaximumThreads = 50;
    private static final int[] DefaultMemorySizes = { 256, 4096, 16384, 66000 };
    private static final int[] DefaultMemoryAllocs = { 20, 20, 5, 5 };
    private static final int[] DefaultMemoryMaxAllocs = { 100, 50, 50, 50 };

    /**
     * Class constructor
     */
    public XMLServerConfiguration() {
        super();
    }

    /**
     * Load the configuration from an XML file
     *
     * @param fileName String
     * @exception Exception Error reading or checking the configuration
     */
    @Override
    public void loadConfiguration(String fileName) throws Exception {

        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new File(fileName));
        }
        catch (Exception ex) {
            throw new InvalidConfigurationException("Failed to load configuration file " + fileName + " - " + ex.getMessage(), ex);
        }
        loadConfiguration(doc);
    }

    /**
     * Load the configuration from a DOM document
     *
     * @param doc Document
     * @exception IOException I/O error
     * @exception InvalidConfigurationException Invalid configuration
     */
    public void loadConfiguration(Document doc) throws IOException, InvalidConfigurationException {

        Element root = doc.getDocumentElement();
        NodeList childList = root.getChildNodes();

        // The security section goes before the SMB section, the authenticator reads the accounts
        procServerCoreElement(findChildNode("coreServer", childList));
        procSecurityElement(findChildNode("security", childList));
        procSMBServerElement(findChildNode("SMB", childList));
        procSharesElement(findChildNode("shares", childList));
        procAuditElement(findChildNode("audit", childList));
        procExtensions(childList);
    }

    /**
     * Process the server core section, the element may be null
     *
     * @param srvCore Element
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procServerCoreElement(Element srvCore) throws InvalidConfigurationException {
        CoreServerConfigSection coreConfig = new CoreServerConfigSection(this);
        coreConfig.setThreadPool(getDefaultThreads(), getMaximumThreads());
        coreConfig.setMemoryPool(getMemoryBufferSizes(), getMemoryBufferAllocations(), getMemoryBufferMaximumAllocations());
        int[] sizes = getMemoryBufferSizes();
        coreConfig.setMaximumOversizedPacket(sizes[sizes.length - 1]);
    }

    /**
     * Process the security section, the user accounts
     *
     * @param security Element
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procSecurityElement(Element security) throws InvalidConfigurationException {
        SecurityConfigSection secConfig = new SecurityConfigSection(this);
        if (security == null)
            return;

        Element users = findChildNode("users", security.getChildNodes());
        if (users == null)
            return;

        NodeList userList = users.getChildNodes();
        for (int i = 0; i < userList.getLength(); i++) {
            Node node = userList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE || node.getNodeName().equals("user") == false)
                continue;
            Element user = (Element) node;
            String name = getAttributeWithEnvVars(user, "name");
            String password = getAttributeWithEnvVars(user, "password");
            if (name == null || name.length() == 0)
                throw new InvalidConfigurationException("User account without a name");
            if (password == null)
                throw new InvalidConfigurationException("User account without a password, " + name);
            if (secConfig.getUserAccounts().findUser(name) != null)
                throw new InvalidConfigurationException("Duplicate user account, " + name);
            secConfig.getUserAccounts().addUser(new UserAccount(name, password));
        }
    }

    /**
     * Process the SMB server section
     *
     * @param smb Element
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procSMBServerElement(Element smb) throws InvalidConfigurationException {
        if (smb == null)
            return;

        SMBConfigSection smbConfig = new SMBConfigSection(this);
        NodeList children = smb.getChildNodes();

        // Server and domain names
        Element host = findChildNode("host", children);
        String name = host != null ? getAttributeWithEnvVars(host, "name") : null;
        if (name == null || name.length() == 0) {
            try {
                name = InetAddress.getLocalHost().getHostName();
                int dot = name.indexOf('.');
                if (dot > 0)
                    name = name.substring(0, dot);
            }
            catch (UnknownHostException ex) {
                name = "FILESERVER";
            }
        }
        smbConfig.setServerName(name.toUpperCase(Locale.ROOT));
        String domain = host != null ? getAttributeWithEnvVars(host, "domain") : null;
        smbConfig.setDomainName(domain != null && domain.length() > 0 ? domain.toUpperCase(Locale.ROOT) : "WORKGROUP");

        // TCP port and bind address
        Element port = findChildNode("port", children);
        if (port != null) {
            try {
                int portNum = Integer.parseInt(getTextWithEnvVars(port));
                if (portNum <= 0 || portNum > 65535)
                    throw new NumberFormatException();
                smbConfig.setSessionPort(portNum);
            }
            catch (NumberFormatException ex) {
                throw new InvalidConfigurationException("Invalid SMB port, " + getText(port));
            }
        }
        Element bindTo = findChildNode("bindTo", children);
        if (bindTo != null) {
            try {
                smbConfig.setBindAddress(InetAddress.getByName(getTextWithEnvVars(bindTo)));
            }
            catch (UnknownHostException ex) {
                throw new InvalidConfigurationException("Invalid bind address, " + getText(bindTo));
            }
        }

        // Dialects and session debug flags
        procSMBDialectsElement(findChildNode("dialects", children), smbConfig);
        procSessionDebugElement(findChildNode("sessionDebug", children), smbConfig);

        // Authenticator, of the given type
        Element authElem = findChildNode("authenticator", children);
        String authType = authElem != null ? getAttributeWithEnvVars(authElem, "type") : null;
        if (authType == null || authType.length() == 0)
            authType = "local";
        String authClass = getSMBAuthenticatorClassForType(authType);
        if (authClass == null)
            throw new InvalidConfigurationException("Invalid authenticator type, " + authType);

        ISMBAuthenticator auth;
        try {
            auth = (ISMBAuthenticator) Class.forName(authClass).getDeclaredConstructor().newInstance();
        }
        catch (Exception ex) {
            throw new InvalidConfigurationException("Failed to create authenticator, " + authClass, ex);
        }
        auth.initialize(this, buildConfigElement(authElem, "authenticator"));
        smbConfig.setAuthenticator(auth);
    }

    /**
     * Process the session debug element, a hook for subclasses
     *
     * @param elem Element
     * @param smbConfig SMBConfigSection
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procSessionDebugElement(Element elem, SMBConfigSection smbConfig) throws InvalidConfigurationException {
    }

    /**
     * Process the SMB dialects element, a hook for subclasses
     *
     * @param elem Element
     * @param smbConfig SMBConfigSection
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procSMBDialectsElement(Element elem, SMBConfigSection smbConfig) throws InvalidConfigurationException {
    }

    /**
     * Process the shares section, each disk share serves a local folder
     *
     * @param shares Element
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procSharesElement(Element shares) throws InvalidConfigurationException {
        FilesystemsConfigSection filesysConfig = new FilesystemsConfigSection(this);
        if (shares == null)
            return;

        NodeList shareList = shares.getChildNodes();
        for (int i = 0; i < shareList.getLength(); i++) {
            Node node = shareList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (node.getNodeName().equals("diskshare") == false)
                throw new InvalidConfigurationException("Invalid share type, " + node.getNodeName());

            Element share = (Element) node;
            String name = getAttributeWithEnvVars(share, "name");
            String path = getAttributeWithEnvVars(share, "path");
            if (name == null || name.length() == 0)
                throw new InvalidConfigurationException("Disk share without a name");
            if (filesysConfig.getShares().findShare(name) != null)
                throw new InvalidConfigurationException("Duplicate share name, " + name);
            if (path == null || new File(path).isDirectory() == false)
                throw new InvalidConfigurationException("Share path is not a folder, " + path);

            try {
                DiskDeviceContext ctx = new DiskDeviceContext(name, new File(path).getCanonicalPath());
                DiskSharedDevice disk = new DiskSharedDevice(name, new LocalDiskDriver(), ctx);
                disk.setComment(getAttributeWithEnvVars(share, "comment"));
                filesysConfig.getShares().addShare(disk);
            }
            catch (IOException ex) {
                throw new InvalidConfigurationException("Invalid share path, " + path, ex);
            }
        }
    }

    /**
     * Process the audit element: the audit type groups to record and the file the records go to
     *
     * @param audit Element
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procAuditElement(Element audit) throws InvalidConfigurationException {
        if (audit == null) {
            Audit.setAuditInterface(null, null);
            return;
        }

        // A comma separated list of audit types, or all of them
        EnumSet<AuditType> groups = EnumSet.noneOf(AuditType.class);
        String groupList = getAttributeWithEnvVars(audit, "groups");
        if (groupList == null || groupList.trim().equalsIgnoreCase("all"))
            groups = EnumSet.allOf(AuditType.class);
        else {
            StringTokenizer tokens = new StringTokenizer(groupList, ",");
            while (tokens.hasMoreTokens()) {
                String group = tokens.nextToken().trim();
                try {
                    groups.add(AuditType.valueOf(group));
                }
                catch (IllegalArgumentException ex) {
                    throw new InvalidConfigurationException("Invalid audit type, " + group);
                }
            }
        }

        String fileName = getAttributeWithEnvVars(audit, "file");
        try {
            Audit.setAuditInterface(new AuditLog(fileName), groups);
        }
        catch (IOException ex) {
            throw new InvalidConfigurationException("Failed to open audit file, " + fileName, ex);
        }
    }

    /**
     * Process extension sections, a hook for subclasses
     *
     * @param cfgList NodeList
     * @exception InvalidConfigurationException Invalid configuration
     */
    protected void procExtensions(NodeList cfgList) throws InvalidConfigurationException {
    }

    /**
     * Return the authenticator class name for an authenticator type, null for an unknown type
     *
     * @param authType String
     * @return String
     */
    protected String getSMBAuthenticatorClassForType(String authType) {
        if (authType.equalsIgnoreCase("local"))
            return LocalAuthenticator.class.getName();
        else if (authType.equalsIgnoreCase("passthru"))
            return PassthruAuthenticator.class.getName();
        return null;
    }

    protected int getDefaultThreads() {
        return DefaultThreads;
    }

    protected int getMaximumThreads() {
        return MaximumThreads;
    }

    protected int[] getMemoryBufferSizes() {
        return DefaultMemorySizes;
    }

    protected int[] getMemoryBufferAllocations() {
        return DefaultMemoryAllocs;
    }

    protected int[] getMemoryBufferMaximumAllocations() {
        return DefaultMemoryMaxAllocs;
    }

    /**
     * Find a child element by name
     *
     * @param name String
     * @param list NodeList
     * @return Element, or null
     */
    protected final Element findChildNode(String name, NodeList list) {
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
                return (Element) node;
        }
        return null;
    }

    /**
     * Return the text of an element, trimmed
     *
     * @param elem Element
     * @return String
     */
    protected final String getText(Element elem) {
        return elem.getTextContent().trim();
    }

    /**
     * Return the text of an element with environment variables, ${NAME}, expanded
     *
     * @param elem Element
     * @return String
     * @exception InvalidConfigurationException Unknown environment variable
     */
    protected final String getTextWithEnvVars(Element elem) throws InvalidConfigurationException {
        return expandEnvVars(getText(elem));
    }

    /**
     * Return an attribute with environment variables expanded, null if the attribute is not set
     *
     * @param elem Element
     * @param attrName String
     * @return String
     * @exception InvalidConfigurationException Unknown environment variable
     */
    protected final String getAttributeWithEnvVars(Element elem, String attrName) throws InvalidConfigurationException {
        if (elem.hasAttribute(attrName) == false)
            return null;
        return expandEnvVars(elem.getAttribute(attrName));
    }

    private static String expandEnvVars(String str) throws InvalidConfigurationException {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = str.indexOf("${", pos)) != -1) {
            int end = str.indexOf('}', start);
            if (end == -1)
                break;
            String val = System.getenv(str.substring(start + 2, end));
            if (val == null)
                throw new InvalidConfigurationException("Unknown environment variable, " + str.substring(start + 2, end));
            out.append(str, pos, start).append(val);
            pos = end + 1;
        }
        out.append(str.substring(pos));
        return out.toString();
    }

    /**
     * Build a configuration element tree from a DOM element
     *
     * @param elem Element, may be null
     * @param name String
     * @return ConfigElement
     */
    protected final ConfigElement buildConfigElement(Element elem, String name) {
        GenericConfigElement cfgElem = new GenericConfigElement(elem != null ? elem.getNodeName() : name);
        if (elem == null)
            return cfgElem;

        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            cfgElem.addAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());

        NodeList children = elem.getChildNodes();
        boolean hasChildren = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                cfgElem.addChild(buildConfigElement((Element) node, node.getNodeName()));
                hasChildren = true;
            }
        }
        if (hasChildren == false)
            cfgElem.setValue(elem.getTextContent().trim());
        return cfgElem;
    }
}
