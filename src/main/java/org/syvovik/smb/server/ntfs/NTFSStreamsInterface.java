package org.syvovik.smb.server.ntfs;

import java.io.IOException;

import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.TreeConnection;

/**
 * NTFS Streams Interface
 *
 * <p>A disk driver whose files can have named data streams besides the default one.
 */
public interface NTFSStreamsInterface {

    /**
     * Check if streams are enabled for a session and tree connection
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @return boolean
     */
    boolean hasStreamsEnabled(SrvSession sess, TreeConnection tree);

    /**
     * Return the streams of a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @return StreamInfoList, or null on error
     * @exception IOException Error
     */
    StreamInfoList getStreamList(SrvSession sess, TreeConnection tree, String path) throws IOException;

    /**
     * Rename a stream
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param oldName String
     * @param newName String
     * @param overwrite boolean
     * @exception IOException Error
     */
    void renameStream(SrvSession sess, TreeConnection tree, String oldName, String newName, boolean overwrite) throws IOException;
}
