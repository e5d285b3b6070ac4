package org.syvovik.server.filesys;

import java.io.IOException;

import org.syvovik.server.SrvSession;

/**
 * Quota Manager Interface
 *
 * <p>Per user disk space limits of a share.
 */
public interface QuotaManager {

    /**
     * Return the space available to the user, 0 or less to use the disk total
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @return long
     * @exception IOException Error
     */
    long getUserTotalSpace(SrvSession sess, TreeConnection tree) throws IOException;

    /**
     * Return the free space of the user, -1 to use the disk free space
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @return long
     * @exception IOException Error
     */
    long getUserFreeSpace(SrvSession sess, TreeConnection tree) throws IOException;
}
