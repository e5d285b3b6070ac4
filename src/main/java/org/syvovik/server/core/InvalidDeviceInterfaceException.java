/*
 * Checked exception that SharedDevice.getInterface declares for when the driver of a share is not
 * available.
 */
package org.syvovik.server.core;

/**
 * Invalid Device Interface Exception Class
 */
public class InvalidDeviceInterfaceException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDeviceInterfaceException(String msg) {
        super(msg);
    }
}
