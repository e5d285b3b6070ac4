package org.syvovik.server.core;

/**
 * Device Context Class
 *
 * <p>Per share state of a shared device.
 */
public class DeviceContext {

    private final String m_shareName;

    /**
     * Class constructor
     *
     * @param shareName String
     */
    public DeviceContext(String shareName) {
        m_shareName = shareName;
    }

    public final String getShareName() {
        return m_shareName;
    }

    /**
     * Close the context, the device is no longer used
     */
    public void CloseContext() {
    }
}
