/*
 * Stand-in for the Spring Surf generic configuration element, which no registry that this build
 * reaches serves. See ConfigElement.
 */
package org.springframework.extensions.config.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.extensions.config.ConfigElement;

/**
 * Configuration element held in memory.
 */
public class GenericConfigElement implements ConfigElement {

    private final String name;
    private String value;
    private final Map<String, String> attributes = new HashMap<>();
    private final List<ConfigElement> children = new ArrayList<>();

    public GenericConfigElement(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getAttribute(String attrName) {
        return attributes.get(attrName);
    }

    public void addAttribute(String attrName, String attrValue) {
        attributes.put(attrName, attrValue);
    }

    @Override
    public ConfigElement getChild(String childName) {
        for (ConfigElement child : children)
            if (child.getName().equals(childName))
                return child;
        return null;
    }

    @Override
    public List<ConfigElement> getChildren() {
        return children;
    }

    @Override
    public void addChild(ConfigElement child) {
        children.add(child);
    }
}
