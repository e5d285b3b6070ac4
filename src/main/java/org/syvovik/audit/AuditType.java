/*
 * Kinds of audit record, each recorded only if Audit enables it.
 */
package org.syvovik.audit;

/**
 * Audit Record Types
 */
public enum AuditType {
    SessionCreated,
    SessionClosed,
    Logon,
    Logoff,
    FileCreate,
    FileOpen,
    FileClose,
    FileDelete
}
