package org.syvovik.server.filesys;

import java.io.IOException;

import org.syvovik.server.SrvSession;
import org.syvovik.server.core.DeviceInterface;

/**
 * Disk Interface
 *
 * <p>The driver of a disk share. Paths are share relative, with '\' separators and a leading '\'.
 */
public interface DiskInterface extends DeviceInterface {

    /**
     * Check if a path exists, and whether it is a file or a folder
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @return FileStatus
     */
    FileStatus fileExists(SrvSession sess, TreeConnection tree, String path);

    /**
     * Return the details of a file or folder, null if it does not exist
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @return FileInfo
     * @exception IOException Error
     */
    FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String path) throws IOException;

    /**
     * Set the details of a file or folder, the flags of the FileInfo say which
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @param info FileInfo
     * @exception IOException Error
     */
    void setFileInformation(SrvSession sess, TreeConnection tree, String path, FileInfo info) throws IOException;

    void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

    NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

    NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

    /**
     * Close a file. A file marked delete on close is deleted.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @exception IOException Error
     */
    void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

    void deleteFile(SrvSession sess, TreeConnection tree, String path) throws IOException;

    void deleteDirectory(SrvSession sess, TreeConnection tree, String path) throws IOException;

    void renameFile(SrvSession sess, TreeConnection tree, String oldPath, String newPath) throws IOException;

    int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int len, long fileOff) throws IOException;

    int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufOff, int len, long fileOff) throws IOException;

    void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long size) throws IOException;

    void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

    /**
     * Start a search of a folder, the last path element may hold wildcards
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param searchPath String
     * @param attrib int
     * @return SearchContext
     * @exception java.io.FileNotFoundException The folder does not exist
     */
    SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath, int attrib) throws java.io.FileNotFoundException;
}
