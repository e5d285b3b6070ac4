package org.syvovik.server.auth;

/**
 * User Account Class
 *
 * <p>A user name and password from the configuration.
 */
public class UserAccount {

    private final String m_userName;
    private final String m_password;

    public UserAccount(String userName, String password) {
        m_userName = userName;
        m_password = password;
    }

    public final String getUserName() {
        return m_userName;
    }

    public final String getPassword() {
        return m_password;
    }

    @Override
    public String toString() {
        return "[" + m_userName + "]";
    }
}
