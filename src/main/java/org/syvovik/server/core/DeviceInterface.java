package org.syvovik.server.core;

/**
 * Device Interface
 *
 * <p>Base type of the drivers that serve a shared device.
 */
public interface DeviceInterface {
}
