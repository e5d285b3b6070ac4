package org.syvovik.server.filesys.version;

import java.io.IOException;
import java.util.List;

import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.FileOpenParams;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Version Interface
 *
 * <p>A disk driver that keeps previous versions (snapshots) of its files.
 */
public interface VersionInterface {

    /**
     * Return the previous versions of an open file or folder
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @return List of FileVersionInfo, empty if there are none
     * @exception IOException Error
     */
    List<FileVersionInfo> getPreviousVersions(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

    /**
     * Open, read-only, the version of a file that the open parameters' previous version time names
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param params FileOpenParams
     * @return NetworkFile
     * @exception IOException Error, FileNotFoundException if there is no such version
     */
    NetworkFile openPreviousVersion(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

    /**
     * Return the details of a previous version of a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @param timestamp long, the version time (Java millis)
     * @return FileInfo, or null if there is no such version
     * @exception IOException Error
     */
    FileInfo getPreviousVersionFileInformation(SrvSession sess, TreeConnection tree, String path, long timestamp) throws IOException;
}
