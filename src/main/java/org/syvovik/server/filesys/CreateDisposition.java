package org.syvovik.server.filesys;

/**
 * Create Disposition
 *
 * <p>What a create request does when the file exists or does not, with the SMB2 wire values.
 */
public enum CreateDisposition {
    SUPERSEDE(0),
    OPEN(1),
    CREATE(2),
    OPEN_IF(3),
    OVERWRITE(4),
    OVERWRITE_IF(5);

    private final int m_value;

    CreateDisposition(int val) {
        m_value = val;
    }

    /**
     * Return the wire value
     *
     * @return int
     */
    public final int intValue() {
        return m_value;
    }

    /**
     * Return the disposition for a wire value
     *
     * @param val int
     * @return CreateDisposition, or null for a value outside 0 to 5
     */
    public static CreateDisposition fromInt(int val) {
        for (CreateDisposition disp : values())
            if (disp.m_value == val)
                return disp;
        return null;
    }
}
