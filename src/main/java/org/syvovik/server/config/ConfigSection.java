package org.syvovik.server.config;

/**
 * Configuration Section Base Class
 *
 * <p>A section registers itself in its server configuration under its name when it is created.
 */
public class ConfigSection {

    // Section name
    private final String m_name;

    /**
     * Class constructor
     *
     * @param name String
     * @param config ServerConfiguration
     */
    protected ConfigSection(String name, ServerConfiguration config) {
        m_name = name;
        config.addConfigSection(this);
    }

    public final String getSectionName() {
        return m_name;
    }
}
