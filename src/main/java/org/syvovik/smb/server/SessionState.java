/*
 * States an SMB session can be in; after an SMB1 negotiate, the parser moves it to SMB_SESSSETUP.
 */
package org.syvovik.smb.server;

/**
 * SMB Session States
 */
public enum SessionState {
    SMB_NEGOTIATE,
    SMB_SESSSETUP,
    SMB_SESSION,
    SESS_HANGUP,
    SMB_CLOSED
}
