package org.syvovik.server.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * User Account List Class
 */
public class UserAccountList {

    private final List<UserAccount> m_users = new ArrayList<>();

    public final void addUser(UserAccount user) {
        m_users.add(user);
    }

    /**
     * Find a user account, ignoring case
     *
     * @param userName String
     * @return UserAccount, or null
     */
    public final UserAccount findUser(String userName) {
        for (UserAccount user : m_users)
            if (user.getUserName().equalsIgnoreCase(userName))
                return user;
        return null;
    }

}
