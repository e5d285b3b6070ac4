package org.syvovik.server.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server Configuration Class
 *
 * <p>Holds the configuration sections of a server, by name.
 */
public abstract class ServerConfiguration {

    private final Map<String, ConfigSection> m_sections = new LinkedHashMap<>();

    /**
     * Load the configuration from a file
     *
     * @param fileName String
     * @exception Exception Error loading or checking the configuration
     */
    public abstract void loadConfiguration(String fileName) throws Exception;

    /**
     * Add a section, replacing any section of the same name
     *
     * @param section ConfigSection
     */
    public final void addConfigSection(ConfigSection section) {
        m_sections.put(section.getSectionName(), section);
    }

    public final boolean hasConfigSection(String name) {
        return m_sections.containsKey(name);
    }

    /**
     * Return a section, or null if there is none of that name
     *
     * @param name String
     * @return ConfigSection
     */
    public final ConfigSection getConfigSection(String name) {
        return m_sections.get(name);
    }

}
