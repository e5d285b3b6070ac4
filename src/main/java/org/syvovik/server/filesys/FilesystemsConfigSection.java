package org.syvovik.server.filesys;

import org.syvovik.server.config.ConfigSection;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.server.core.SharedDeviceList;

/**
 * Filesystems Configuration Section Class
 *
 * <p>The shares of the server.
 */
public class FilesystemsConfigSection extends ConfigSection {

    // Section name
    public static final String SectionName = "Filesystems";

    // Shares
    private final SharedDeviceList m_shares = new SharedDeviceList();

    /**
     * Class constructor, the section registers itself with the configuration
     *
     * @param config ServerConfiguration
     */
    public FilesystemsConfigSection(ServerConfiguration config) {
        super(SectionName, config);
    }

    /**
     * Return the shares
     *
     * @return SharedDeviceList
     */
    public final SharedDeviceList getShares() {
        return m_shares;
    }
}
