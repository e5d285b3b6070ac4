package org.syvovik.smb.server.postprocess;

import java.io.IOException;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.postprocess.PostCloseProcessor;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Close SMB File Post Processor Class
 *
 * <p>Hands a closed file to the driver's post close processing after the close reply is sent.
 */
public class CloseSMBFilePostProcessor implements PostProcessor {

    private final SMBSrvSession m_sess;
    private final TreeConnection m_tree;
    private final NetworkFile m_file;
    private final PostCloseProcessor m_postClose;

    /**
     * Class constructor
     *
     * @param sess SMBSrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param postClose PostCloseProcessor
     */
    public CloseSMBFilePostProcessor(SMBSrvSession sess, TreeConnection tree, NetworkFile file, PostCloseProcessor postClose) {
        m_sess = sess;
        m_tree = tree;
        m_file = file;
        m_postClose = postClose;
    }

    /**
     * Run the post close processing of the file
     */
    @Override
    public void runProcessor() {
        try {
            m_postClose.postCloseFile(m_sess, m_tree, m_file);
        }
        catch (IOException ex) {

            // The reply has been sent, the error can only be logged
            if (m_sess.hasDebug(SMBSrvSession.Dbg.FILE))
                m_sess.debugPrintln("Post close processing failed, file=" + m_file.getFullName() + ", ex=" + ex);
        }
    }
}
