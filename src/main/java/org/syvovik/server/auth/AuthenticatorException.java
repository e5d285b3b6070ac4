/*
 * A checked exception holding only a message; callers must catch or declare it.
 */
package org.syvovik.server.auth;

/**
 * Authenticator Exception Class
 */
public class AuthenticatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticatorException(String msg) {
        super(msg);
    }
}
