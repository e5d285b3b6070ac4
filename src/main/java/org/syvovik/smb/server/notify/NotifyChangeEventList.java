package org.syvovik.smb.server.notify;

import java.util.ArrayList;
import java.util.List;

/**
 * Change Notify Event List Class
 *
 * <p>Events buffered for a notify request, oldest first.
 */
public class NotifyChangeEventList {

    // Events, oldest first
    private final List<NotifyChangeEvent> m_events = new ArrayList<>();

    /**
     * Return the number of events
     *
     * @return int
     */
    public final int numberOfEvents() {
        return m_events.size();
    }

    /**
     * Add an event at the end of the list
     *
     * @param evt NotifyChangeEvent
     */
    public final void addEvent(NotifyChangeEvent evt) {
        m_events.add(evt);
    }

    /**
     * Return an event
     *
     * @param idx int
     * @return NotifyChangeEvent, or null if the index is out of range
     */
    public final NotifyChangeEvent getEventAt(int idx) {
        if (idx < 0 || idx >= m_events.size())
            return null;
        return m_events.get(idx);
    }

    /**
     * Remove an event
     *
     * @param idx int
     * @return NotifyChangeEvent, or null if the index is out of range
     */
    public final NotifyChangeEvent removeEventAt(int idx) {
        if (idx < 0 || idx >= m_events.size())
            return null;
        return m_events.remove(idx);
    }
}
