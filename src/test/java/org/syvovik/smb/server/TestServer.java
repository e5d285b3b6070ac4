package org.syvovik.smb.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseWriter;

import org.syvovik.app.EnterpriseXMLServerConfiguration;
import org.syvovik.smb.server.smbv2.Smb2ParserFactory;
import org.syvovik.smb.server.smbv2.Smb2ProtocolHandler;
import org.syvovik.smb.server.smbv2.licence.LicenseInfo;

/**
 * Test server: does what the licensed branch of the server does, with an unsigned licence built
 * here, then starts the SMB server with a test configuration. Test code only.
 */
public final class TestServer {

    private TestServer() {
    }

    /**
     * Build an unsigned licence with a session capacity
     *
     * @param capacity int
     * @return LicenseInfo
     * @exception Exception Licence error
     */
    public static LicenseInfo unsignedLicence(int capacity) throws Exception {
        License lic = new License();
        lic.add(Feature.Create.stringFeature("RegisteredTo", "Test"));
        lic.add(Feature.Create.stringFeature("CompanyName", "Test Co"));
        lic.add(Feature.Create.stringFeature("EMail", "test@example.org"));
        lic.add(Feature.Create.stringFeature("ProductEdition", "JavaFileServer-Enterprise"));
        lic.add(Feature.Create.stringFeature("ProductVersion", "1.0"));
        lic.add(Feature.Create.intFeature("Capacity", capacity));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new LicenseWriter(out).write(lic, IOFormat.BASE64);
        return LicenseInfo.parse(out.toString(StandardCharsets.UTF_8));
    }

    /**
     * The registrations of the licensed branch
     *
     * @param capacity int
     * @exception Exception Licence error
     */
    public static void enableLicensedProtocol(int capacity) throws Exception {
        SMBSrvPacket.setParserFactory(new Smb2ParserFactory(unsignedLicence(capacity)));
        for (int id = 8; id <= 13; id++)
            ProtocolFactory.addHandlerClass(id, Smb2ProtocolHandler.class);
    }

    /**
     * Load a configuration from XML text and start the SMB server
     *
     * @param xml String
     * @return SMBServer
     * @exception Exception Configuration or startup error
     */
    public static SMBServer start(String xml) throws Exception {
        EnterpriseXMLServerConfiguration config = new EnterpriseXMLServerConfiguration();
        config.loadConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        SMBServer server = new SMBServer(config);
        server.startServer();
        return server;
    }

    /**
     * Return a free TCP port
     *
     * @return int
     * @exception Exception Socket error
     */
    public static int freePort() throws Exception {
        try (ServerSocket sock = new ServerSocket(0)) {
            return sock.getLocalPort();
        }
    }

    /**
     * Configuration with one user account, one disk share and the given extra SMB and core settings
     *
     * @param port int
     * @param share File
     * @param smbExtra String, added to the SMB section
     * @param coreExtra String, added to the core server section
     * @return String
     */
    public static String config(int port, File share, String smbExtra, String coreExtra) {
        return "<fileserver><coreServer>" + coreExtra + "</coreServer>"
                + "<security><users><user name=\"user\" password=\"password\"/></users></security>"
                + "<SMB><host name=\"TESTSRV\" domain=\"WORKGROUP\"/><port>" + port + "</port>"
                + "<dialects>SMB2,SMB3</dialects><authenticator type=\"enterprise\"/>" + smbExtra + "</SMB>"
                + "<shares><diskshare name=\"SHARE\" path=\"" + share.getAbsolutePath() + "\"/></shares></fileserver>";
    }

    /**
     * Start a test server from a configuration file, for trying the server by hand
     *
     * @param args String[]
     * @exception Exception Error
     */
    public static void main(String[] args) throws Exception {
        enableLicensedProtocol(10);
        EnterpriseXMLServerConfiguration config = new EnterpriseXMLServerConfiguration();
        config.loadConfiguration(args[0]);
        new SMBServer(config).startServer();
        Thread.currentThread().join();
    }
}
