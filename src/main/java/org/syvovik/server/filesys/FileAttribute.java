/*
 * Single-bit attribute flags, combined with OR and tested with AND, as FileInfo.isDirectory and
 * NetworkFile.isDirectory do.
 */
package org.syvovik.server.filesys;

/**
 * File Attribute Constants
 */
public final class FileAttribute {

    public static final int ReadOnly    = 0x0001;
    public static final int Hidden      = 0x0002;
    public static final int System      = 0x0004;
    public static final int Directory   = 0x0010;
    public static final int Archive     = 0x0020;
    public static final int Normal      = 0x0080;

    private FileAttribute() {
    }
}
