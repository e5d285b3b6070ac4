package org.syvovik.smb;

/**
 * Dialect Selector Class
 *
 * <p>A set of dialect ids, see {@link Dialect}.
 */
public class DialectSelector {

    /**
     * Dialect groups
     */
    public enum DialectGroup {
        SMBv1(0, 7),
        SMBv2(8, 10),
        SMBv3(11, 13);

        private final int m_first;
        private final int m_last;

        DialectGroup(int first, int last) {
            m_first = first;
            m_last = last;
        }
    }

    // Bit set of the dialect ids
    private int m_dialects;

    public final void AddDialect(int id) {
        if (id >= 0 && id < Dialect.Max)
            m_dialects |= 1 << id;
    }

    public final void RemoveDialect(int id) {
        if (id >= 0 && id < Dialect.Max)
            m_dialects &= ~(1 << id);
    }

    public final void ClearAll() {
        m_dialects = 0;
    }

    public final boolean hasDialect(int id) {
        return id >= 0 && id < Dialect.Max && (m_dialects & (1 << id)) != 0;
    }

    /**
     * Check if any SMB2 or SMB3 dialect is in the set
     *
     * @return boolean
     */
    public final boolean hasSMB2() {
        for (int id = Dialect.SMB2_202; id < Dialect.Max; id++)
            if (hasDialect(id))
                return true;
        return false;
    }

    public final void enableGroup(DialectGroup grp) {
        for (int id = grp.m_first; id <= grp.m_last; id++)
            AddDialect(id);
    }

    public final void disableGroup(DialectGroup grp) {
        for (int id = grp.m_first; id <= grp.m_last; id++)
            RemoveDialect(id);
    }

    /**
     * Enable every dialect id below the limit
     *
     * @param limit int
     */
    public final void enableUpTo(int limit) {
        for (int id = 0; id < limit; id++)
            AddDialect(id);
    }

    /**
     * Return the highest dialect that is in both this set and the other set, or -1
     *
     * @param other DialectSelector
     * @return int
     */
    public final int findHighestDialect(DialectSelector other) {
        for (int id = Dialect.Max - 1; id >= 0; id--)
            if (hasDialect(id) && other.hasDialect(id))
                return id;
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[");
        for (int id = 0; id < Dialect.Max; id++) {
            if (hasDialect(id)) {
                if (str.length() > 1)
                    str.append(",");
                str.append(Dialect.DialectTypeString(id));
            }
        }
        str.append("]");
        return str.toString();
    }
}
