/*
 * Checked exception for a configuration error; the two argument constructor also keeps the
 * underlying exception as its cause.
 */
package org.syvovik.server.config;

/**
 * Invalid Configuration Exception Class
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
