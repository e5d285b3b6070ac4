/*
 * Stand-in for the Spring Surf configuration element type, which no registry that this build reaches
 * serves. It holds only what this program calls: a named element with a text value and child
 * elements, used to hand an authenticator the parameters of its configuration element.
 */
package org.springframework.extensions.config;

import java.util.List;

/**
 * Configuration element: a name, a text value, attributes and child elements.
 */
public interface ConfigElement {

    String getName();

    String getValue();

    String getAttribute(String name);

    ConfigElement getChild(String name);

    List<ConfigElement> getChildren();

    void addChild(ConfigElement child);
}
