package org.syvovik.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String List Class
 */
public class StringList {

    private final List<String> m_list = new ArrayList<>();

    /**
     * Add a string to the list
     *
     * @param str String
     */
    public final void addString(String str) {
        m_list.add(str);
    }

    /**
     * Return the index of a string, or -1 if it is not in the list
     *
     * @param str String
     * @return int
     */
    public final int findString(String str) {
        return m_list.indexOf(str);
    }

    @Override
    public String toString() {
        return m_list.toString();
    }
}
