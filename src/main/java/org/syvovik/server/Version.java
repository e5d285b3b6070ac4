package org.syvovik.server;

/**
 * Server Version Class
 */
public final class Version {

    // Release version of the server
    public static final String ReleaseVersion = "1.0.0";

    private Version() {
    }
}
