package org.syvovik.server.config;

import org.syvovik.server.auth.UserAccountList;

/**
 * Security Configuration Section Class
 *
 * <p>The user accounts that may log on.
 */
public class SecurityConfigSection extends ConfigSection {

    public static final String SectionName = "Security";

    private final UserAccountList m_userList = new UserAccountList();

    public SecurityConfigSection(ServerConfiguration config) {
        super(SectionName, config);
    }

    public final UserAccountList getUserAccounts() {
        return m_userList;
    }
}
