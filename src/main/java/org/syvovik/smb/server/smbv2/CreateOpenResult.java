package org.syvovik.smb.server.smbv2;

/**
 * Create Open Result Enum
 *
 * <p>Indicates the action taken by a create request.
 *
 */
public enum CreateOpenResult {

    SUPERSEDED  (0x00000000),
    OPENED      (0x00000001),
    CREATED     (0x00000002),
    OVERWRITTEN (0x00000003);

    /**
     * Constants are declared 0 to 3 in order, so ordinal and value coincide here. Callers still
     * use getValue for the wire code.
     */
    private final int value;

    /**
     * Constructor
     *
     * @param value int
     */
    private CreateOpenResult(int value) {
        this.value = value;
    }

    /**
     * Return the option value
     *
     * @return int
     */
    public final int getValue() { return value; }
}
