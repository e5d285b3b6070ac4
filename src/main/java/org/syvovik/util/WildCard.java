package org.syvovik.util;

/**
 * Wildcard Class
 *
 * <p>Matches file names against DOS style wildcard patterns ('*' and '?'), and converts the Unicode
 * wildcard characters that SMB clients send (DOS_STAR '&lt;', DOS_QM '&gt;' and DOS_DOT '"').
 */
public final class WildCard {

    private WildCard() {
    }

    /**
     * Check if a path contains wildcard characters
     *
     * @param path String
     * @return boolean
     */
    public static boolean containsWildcards(String path) {
        return path != null && (path.indexOf('*') != -1 || path.indexOf('?') != -1);
    }

    /**
     * Check if a pattern, or the last element of a search path, matches every file name
     *
     * @param pattern String
     * @return boolean
     */
    public static boolean isWildcardAll(String pattern) {
        if (pattern == null)
            return false;
        String name = pattern.substring(pattern.lastIndexOf('\\') + 1);
        return name.equals("*") || name.equals("*.*");
    }

    /**
     * Check if a string contains Unicode wildcard characters
     *
     * @param str String
     * @return boolean
     */
    public static boolean containsUnicodeWildcard(String str) {
        return str != null && (str.indexOf('<') != -1 || str.indexOf('>') != -1 || str.indexOf('"') != -1);
    }

    /**
     * Convert the Unicode wildcard characters in a string to DOS wildcards
     *
     * @param str String
     * @return String
     */
    public static String convertUnicodeWildcardToDOS(String str) {
        return str.replace('<', '*').replace('>', '?').replace('"', '.');
    }

    /**
     * Match a file name against a pattern, ignoring case
     *
     * @param name String
     * @param pattern String
     * @return boolean
     */
    public static boolean matches(String name, String pattern) {
        if (isWildcardAll(pattern))
            return true;

        // A pattern without an extension part matches names without one
        if (pattern.endsWith(".*") && name.indexOf('.') == -1 && matchFrom(name.toUpperCase(), 0, pattern.substring(0, pattern.length() - 2).toUpperCase(), 0))
            return true;
        return matchFrom(name.toUpperCase(), 0, pattern.toUpperCase(), 0);
    }

    private static boolean matchFrom(String name, int ni, String pat, int pi) {
        while (pi < pat.length()) {
            char pc = pat.charAt(pi);
            if (pc == '*') {
                for (int k = ni; k <= name.length(); k++)
                    if (matchFrom(name, k, pat, pi + 1))
                        return true;
                return false;
            }
            if (ni >= name.length())
                return false;
            if (pc != '?' && pc != name.charAt(ni))
                return false;
            ni++;
            pi++;
        }
        return ni == name.length();
    }
}
