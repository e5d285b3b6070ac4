package org.syvovik.smb.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server Session List Class
 *
 * <p>The active sessions of a server, by session id.
 */
public class SrvSessionList {

    private final Map<Integer, SMBSrvSession> m_sessions = new LinkedHashMap<>();

    public final synchronized void addSession(SMBSrvSession sess) {
        m_sessions.put(sess.getSessionId(), sess);
    }

    public final synchronized SMBSrvSession removeSession(int sessId) {
        return m_sessions.remove(sessId);
    }

    public final synchronized SMBSrvSession findSession(int sessId) {
        return m_sessions.get(sessId);
    }

    public final synchronized int numberOfSessions() {
        return m_sessions.size();
    }

    /**
     * Enumerate a snapshot of the sessions
     *
     * @return Enumeration
     */
    public final synchronized Enumeration<SMBSrvSession> enumerateSessions() {
        return Collections.enumeration(new ArrayList<>(m_sessions.values()));
    }
}
