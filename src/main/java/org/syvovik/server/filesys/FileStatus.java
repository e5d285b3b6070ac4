package org.syvovik.server.filesys;

/**
 * File Status
 *
 * <p>What a path names on a disk share: nothing, a file or a folder.
 */
public enum FileStatus {
    NotExist,
    FileExists,
    DirectoryExists,
    Unknown
}
