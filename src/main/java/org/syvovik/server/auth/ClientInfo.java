/*
 * Carries a logged on client's user, domain, password bytes, logon type, client address and
 * process id. It is built through createInfo and filled in by setters as the logon proceeds. Only
 * the Null logon type makes isNullSession true. toString shows the domain, user, type and address
 * but never the password.
 */
package org.syvovik.server.auth;

/**
 * Client Information Class
 *
 * <p>Details of a logged on client: user, domain, logon type, client address and process id.
 */
public class ClientInfo {

    /**
     * Logon types
     */
    public enum LogonType {
        Normal,
        Guest,
        Null,
        Administrator
    }

    private String m_user;
    private String m_domain;
    private byte[] m_password;
    /**
     * A new client is a Normal logon until setLogonType changes it.
     */
    private LogonType m_logonType = LogonType.Normal;
    private String m_clientAddr;
    private int m_pid;

    /**
     * Class constructor
     *
     * @param user String
     * @param password byte[]
     */
    protected ClientInfo(String user, byte[] password) {
        m_user = user;
        m_password = password;
    }

    /**
     * Create client details
     *
     * @param user String
     * @param password byte[]
     * @return ClientInfo
     */
    public static ClientInfo createInfo(String user, byte[] password) {
        return new ClientInfo(user, password);
    }

    public final String getUserName() {
        return m_user;
    }

    public final void setUserName(String user) {
        m_user = user;
    }

    public final String getDomain() {
        return m_domain;
    }

    public final void setDomain(String domain) {
        m_domain = domain;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this client's password.
     */
    public final byte[] getPassword() {
        return m_password;
    }

    public final void setLogonType(LogonType logonType) {
        m_logonType = logonType;
    }

    public final boolean isNullSession() {
        return m_logonType == LogonType.Null;
    }

    public final String getClientAddress() {
        return m_clientAddr;
    }

    public final void setClientAddress(String addr) {
        m_clientAddr = addr;
    }

    public final int getProcessId() {
        return m_pid;
    }

    public final void setProcessId(int pid) {
        m_pid = pid;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[");
        if (m_domain != null)
            str.append(m_domain).append("\\");
        str.append(m_user);
        // Calls name() on the logon type, so the type must not have been set to null.
        str.append(":").append(m_logonType.name());
        if (m_clientAddr != null)
            str.append(",").append(m_clientAddr);
        str.append("]");
        return str.toString();
    }
}
