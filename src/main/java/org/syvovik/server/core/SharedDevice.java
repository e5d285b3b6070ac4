package org.syvovik.server.core;

/**
 * Shared Device Class
 *
 * <p>A share that clients connect to, with the driver and context that serve it.
 */
public class SharedDevice {

    private final String m_name;
    private final ShareType m_type;
    private final DeviceInterface m_interface;
    private final DeviceContext m_context;
    private String m_comment;

    /**
     * Class constructor
     *
     * @param name String
     * @param type ShareType
     * @param iface DeviceInterface, null for a share without a driver
     * @param ctx DeviceContext
     */
    public SharedDevice(String name, ShareType type, DeviceInterface iface, DeviceContext ctx) {
        m_name = name;
        m_type = type;
        m_interface = iface;
        m_context = ctx;
    }

    public final String getName() {
        return m_name;
    }

    public final ShareType getType() {
        return m_type;
    }

    public final String getComment() {
        return m_comment;
    }

    public final void setComment(String comment) {
        m_comment = comment;
    }

    /**
     * Return the driver of the share, null for a share without a driver such as IPC$
     *
     * @return DeviceInterface
     * @exception InvalidDeviceInterfaceException The driver is not available
     */
    public DeviceInterface getInterface() throws InvalidDeviceInterfaceException {
        return m_interface;
    }

    public final DeviceContext getContext() {
        return m_context;
    }

    /**
     * Check if the share has access controls, none are configured
     *
     * @return boolean
     */
    public boolean hasAccessControls() {
        return false;
    }

    /**
     * Check if the share is hidden from share lists, its name ends with '$'
     *
     * @return boolean
     */
    public final boolean isHidden() {
        return m_name.endsWith("$");
    }

    @Override
    public String toString() {
        return "[" + m_name + "," + m_type.name() + "]";
    }
}
