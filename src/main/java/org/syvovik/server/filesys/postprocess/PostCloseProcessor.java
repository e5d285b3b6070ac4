package org.syvovik.server.filesys.postprocess;

import java.io.IOException;

import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Post Close Processor Interface
 *
 * <p>A disk driver that does more work on a closed file once the close reply has been sent.
 */
public interface PostCloseProcessor {

    /**
     * Process a file after its close reply has been sent
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @exception IOException Error
     */
    void postCloseFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;
}
