package org.syvovik.audit;

import java.util.EnumSet;

/**
 * Audit Class
 *
 * <p>The server's audit output: the audit types that are recorded and where the records go.
 */
public final class Audit {

    private static volatile AuditInterface m_auditIface;
    private static volatile EnumSet<AuditType> m_groups = EnumSet.noneOf(AuditType.class);

    private Audit() {
    }

    /**
     * Set where audit records go and which types are recorded, a null interface turns auditing off
     *
     * @param iface AuditInterface
     * @param groups EnumSet
     */
    public static void setAuditInterface(AuditInterface iface, EnumSet<AuditType> groups) {
        m_groups = groups != null ? EnumSet.copyOf(groups) : EnumSet.noneOf(AuditType.class);
        m_auditIface = iface;
    }

    /**
     * Return the audit output, null when auditing is off
     *
     * @return AuditInterface
     */
    public static AuditInterface getAuditInterface() {
        return m_auditIface;
    }

    public static boolean isGroupEnabled(AuditType type) {
        return m_groups.contains(type);
    }

    /**
     * Write an audit record
     *
     * @param record String
     */
    public static void println(String record) {
        AuditInterface iface = m_auditIface;
        if (iface != null)
            iface.println(record);
    }
}
