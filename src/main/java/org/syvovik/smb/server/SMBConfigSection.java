/*
 * Holds the settings of the "SMB" configuration section: server and domain name, TCP session port,
 * bind address, enabled dialects, session debug flags and authenticator. The constructor registers
 * the section with the server configuration under SectionName and enables the SMBv2 and SMBv3
 * dialect groups as the default. The setters keep the caller's objects as given, except the debug
 * flags, which are copied.
 */
package org.syvovik.smb.server;

import java.net.InetAddress;
import java.util.EnumSet;

import org.syvovik.server.auth.ISMBAuthenticator;
import org.syvovik.server.config.ConfigSection;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.smb.DialectSelector;

/**
 * SMB Server Configuration Section Class
 */
public class SMBConfigSection extends ConfigSection {

    public static final String SectionName = "SMB";

    // Default TCP port for SMB over TCP
    public static final int DefaultPort = 445;

    private String m_serverName;
    private String m_domainName;
    /**
     * Stays 445 until setSessionPort is called.
     */
    private int m_port = DefaultPort;
    private InetAddress m_bindAddress;
    private DialectSelector m_dialects = new DialectSelector();
    private EnumSet<SMBSrvSession.Dbg> m_sessDebug = EnumSet.noneOf(SMBSrvSession.Dbg.class);
    private ISMBAuthenticator m_authenticator;

    /**
     * Class constructor, SMB2 and SMB3 are enabled until a dialect list is configured
     *
     * @param config ServerConfiguration
     */
    public SMBConfigSection(ServerConfiguration config) {
        super(SectionName, config);
        // These groups are enabled on the selector built above; setEnabledDialects swaps in a new
        // selector rather than merging, so these defaults no longer apply after it.
        m_dialects.enableGroup(DialectSelector.DialectGroup.SMBv2);
        m_dialects.enableGroup(DialectSelector.DialectGroup.SMBv3);
    }

    public final String getServerName() {
        return m_serverName;
    }

    public final void setServerName(String name) {
        m_serverName = name;
    }

    public final String getDomainName() {
        return m_domainName;
    }

    public final void setDomainName(String name) {
        m_domainName = name;
    }

    public final int getSessionPort() {
        return m_port;
    }

    public final void setSessionPort(int port) {
        m_port = port;
    }

    public final InetAddress getBindAddress() {
        return m_bindAddress;
    }

    public final void setBindAddress(InetAddress addr) {
        m_bindAddress = addr;
    }

    /**
     * Returns the selector held here, so enabling or disabling groups on it changes this section's
     * dialects.
     */
    public final DialectSelector getEnabledDialects() {
        return m_dialects;
    }

    public final void setEnabledDialects(DialectSelector dialects) {
        m_dialects = dialects;
    }

    public final EnumSet<SMBSrvSession.Dbg> getSessionDebugFlags() {
        return m_sessDebug;
    }

    public final void setSessionDebugFlags(EnumSet<SMBSrvSession.Dbg> flags) {
        // Copied, so later changes to the caller's set do not reach this section; the getter still
        // returns the stored set itself.
        m_sessDebug = EnumSet.copyOf(flags);
    }

    public final ISMBAuthenticator getAuthenticator() {
        return m_authenticator;
    }

    public final void setAuthenticator(ISMBAuthenticator auth) {
        m_authenticator = auth;
    }
}
