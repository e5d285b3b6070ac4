package org.syvovik.server.auth.acl;

import org.syvovik.server.SrvSession;
import org.syvovik.server.core.SharedDevice;

/**
 * Access Control Manager Interface
 *
 * <p>Checks a session's access to a share that has access controls.
 */
public interface AccessControlManager {

    // Access levels returned by checkAccessControl
    int NoAccess  = 0;
    int Default   = -1;
    int ReadOnly  = 1;
    int Writeable = 2;

    /**
     * Return the access a session has to a share
     *
     * @param sess SrvSession
     * @param share SharedDevice
     * @return int
     */
    int checkAccessControl(SrvSession sess, SharedDevice share);
}
