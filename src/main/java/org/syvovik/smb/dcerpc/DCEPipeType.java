package org.syvovik.smb.dcerpc;

import java.util.Locale;

/**
 * DCE Pipe Type Enum
 *
 * <p>The named pipes the server knows, with the DCE/RPC interface that each pipe serves.
 */
public enum DCEPipeType {

    // Not a known pipe
    PIPE_INVALID(null, null, 0, 0),

    // Server service (MS-SRVS), interface version 3.0
    PIPE_SRVSVC("srvsvc", "4b324fc8-1670-01d3-1278-5a47bf6ee188", 3, 0),

    // Workstation service (MS-WKST), interface version 1.0
    PIPE_WKSSVC("wkssvc", "6bffd098-a112-3610-9833-46c3f87e345a", 1, 0);

    // Prefix of a named pipe path
    public static final String PipePrefix = "\\PIPE\\";

    // Pipe name without the prefix, interface UUID and version
    private final String m_name;
    private final UUID m_ifUUID;
    private final int m_ifMajor;
    private final int m_ifMinor;

    /**
     * Enum constructor
     *
     * @param name String
     * @param uuid String
     * @param major int
     * @param minor int
     */
    DCEPipeType(String name, String uuid, int major, int minor) {
        m_name = name;
        m_ifUUID = uuid != null ? new UUID(uuid) : null;
        m_ifMajor = major;
        m_ifMinor = minor;
    }

    /**
     * Return the full pipe name, for example "\PIPE\srvsvc", or null for an invalid pipe
     *
     * @return String
     */
    public final String getPipeName() {
        return m_name != null ? PipePrefix + m_name : null;
    }

    /**
     * Return the UUID of the interface the pipe serves, or null for an invalid pipe
     *
     * @return UUID
     */
    public final UUID getInterfaceUUID() {
        return m_ifUUID;
    }

    /**
     * Return the major version of the interface
     *
     * @return int
     */
    public final int getInterfaceMajorVersion() {
        return m_ifMajor;
    }

    /**
     * Return the minor version of the interface
     *
     * @return int
     */
    public final int getInterfaceMinorVersion() {
        return m_ifMinor;
    }

    /**
     * Return the pipe type for a pipe name. The name is normally "\PIPE\" followed by the pipe
     * name; a name without the separator after "\PIPE", or without the prefix, is also accepted.
     * Names are matched without regard to case.
     *
     * @param pipeName String
     * @return DCEPipeType, PIPE_INVALID if the pipe is not known
     */
    public static DCEPipeType getNameAsType(String pipeName) {

        if (pipeName == null)
            return PIPE_INVALID;

        // Strip the "\PIPE" prefix and the separators, to leave the bare pipe name
        String name = pipeName.toLowerCase(Locale.ROOT);

        if (name.startsWith("\\pipe"))
            name = name.substring(5);
        while (name.startsWith("\\"))
            name = name.substring(1);

        // Find the pipe
        for (DCEPipeType typ : values()) {
            if (typ.m_name != null && typ.m_name.equals(name))
                return typ;
        }
        return PIPE_INVALID;
    }
}
