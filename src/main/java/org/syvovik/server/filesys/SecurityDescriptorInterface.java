package org.syvovik.server.filesys;

import org.syvovik.server.SrvSession;
import org.syvovik.smb.nt.SecurityDescriptor;

/**
 * Security Descriptor Interface
 *
 * <p>A disk driver that supplies the security descriptors of its files.
 */
public interface SecurityDescriptorInterface {

    /**
     * Return the length of the security descriptor of a file, 0 if it has none
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @return int
     */
    int getSecurityDescriptorLength(SrvSession sess, TreeConnection tree, NetworkFile file);

    /**
     * Return the security descriptor of a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @return SecurityDescriptor, or null if the file has none
     */
    SecurityDescriptor loadSecurityDescriptor(SrvSession sess, TreeConnection tree, NetworkFile file);
}
