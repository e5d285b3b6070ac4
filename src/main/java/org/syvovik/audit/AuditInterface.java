package org.syvovik.audit;

/**
 * Audit Interface
 *
 * <p>Where audit records are written.
 */
public interface AuditInterface {

    /**
     * Write an audit record
     *
     * @param record String
     */
    void println(String record);
}
