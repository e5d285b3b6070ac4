package org.syvovik.smb.server;

import org.syvovik.smb.DialectSelector;

/**
 * Negotiate Context Class
 *
 * <p>The details of a negotiate request: the dialects the client offers, its capabilities and the
 * message id.
 */
public class NegotiateContext {

    private final DialectSelector m_dialects;
    private long m_capabilities;
    private long m_msgId;

    /**
     * Class constructor
     *
     * @param dialects DialectSelector
     */
    public NegotiateContext(DialectSelector dialects) {
        m_dialects = dialects;
    }

    public final DialectSelector getDialects() {
        return m_dialects;
    }

    public long getCapabilities() {
        return m_capabilities;
    }

    /**
     * Set the capabilities
     *
     * @param caps long
     */
    public void setCapabilities(long caps) {
        m_capabilities = caps;
    }

    /**
     * Set the capabilities, through the long form so that a subclass that keeps its own
     * capabilities sees the value
     *
     * @param caps int
     */
    public void setCapabilities(int caps) {
        setCapabilities(caps & 0xFFFFFFFFL);
    }

    public long getMessageId() {
        return m_msgId;
    }

    public void setMessageId(long msgId) {
        m_msgId = msgId;
    }

    @Override
    public String toString() {
        return "[Negotiate dialects=" + m_dialects + ", caps=0x" + Long.toHexString(getCapabilities()) + "]";
    }
}
