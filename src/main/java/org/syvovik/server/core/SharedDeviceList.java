package org.syvovik.server.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shared Device List Class
 *
 * <p>The shares of a server, by name without regard to case.
 */
public class SharedDeviceList {

    private final Map<String, SharedDevice> m_shares = new LinkedHashMap<>();

    public final synchronized void addShare(SharedDevice share) {
        m_shares.put(share.getName().toUpperCase(Locale.ROOT), share);
    }

    /**
     * Delete a share
     *
     * @param name String
     * @return SharedDevice, the deleted share or null
     */
    public final synchronized SharedDevice deleteShare(String name) {
        return m_shares.remove(name.toUpperCase(Locale.ROOT));
    }

    public final synchronized SharedDevice findShare(String name) {
        return m_shares.get(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Enumerate a snapshot of the shares, so shares may be deleted during the enumeration
     *
     * @return Enumeration
     */
    public final synchronized Enumeration<SharedDevice> enumerateShares() {
        return Collections.enumeration(new ArrayList<>(m_shares.values()));
    }
}
