/*
 * A checked exception that only carries a message, which it hands to the Exception constructor.
 */
package org.syvovik.server.auth;

/**
 * Invalid User Exception Class
 */
public class InvalidUserException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidUserException(String msg) {
        super(msg);
    }
}
