package org.syvovik.server.core;

/**
 * Shared Device Types
 */
public enum ShareType {
    DISK,
    PRINTER,
    NAMEDPIPE,
    ADMINPIPE,
    UNKNOWN
}
