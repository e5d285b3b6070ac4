package org.syvovik.server.core;

/**
 * Device Context Class
 *
 * <p>Per share state of a shared device.
 */
public class DeviceContext {

    private final String m_shareName;
    private final String m_devName;
    private boolean m_available = true;

    /**
     * Class constructor
     *
     * @param shareName String
     * @param devName String
     */
    public DeviceContext(String shareName, String devName) {
        m_shareName = shareName;
        m_devName = devName;
    }

    public final String getShareName() {
        return m_shareName;
    }

    public final String getDeviceName() {
        return m_devName;
    }

    public final boolean isAvailable() {
        return m_available;
    }

    /**
     * Close the context, the device is no longer available
     */
    public void CloseContext() {
        m_available = false;
    }
}
