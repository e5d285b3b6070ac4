package org.syvovik.server.config;

/**
 * Configuration Section Base Class
 *
 * <p>A section registers itself in its server configuration under its name when it is created.
 */
public class ConfigSection {

    // Section name and owning configuration
    private final String m_name;
    private final ServerConfiguration m_config;

    /**
     * Class constructor
     *
     * @param name String
     * @param config ServerConfiguration
     */
    protected ConfigSection(String name, ServerConfiguration config) {
        m_name = name;
        m_config = config;
        config.addConfigSection(this);
    }

    public final String getSectionName() {
        return m_name;
    }

    public final ServerConfiguration getServerConfiguration() {
        return m_config;
    }
}
