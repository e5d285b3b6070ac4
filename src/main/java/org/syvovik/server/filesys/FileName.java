package org.syvovik.server.filesys;

import java.util.ArrayList;
import java.util.List;

/**
 * File Name Class
 *
 * <p>Checks and splits share relative paths, which use '\' separators.
 */
public final class FileName {

    // Path separator
    public static final char DOS_SEPERATOR = '\\';

    // Characters that are not allowed in a file name (MS-FSCC 2.1.5); the wildcards '*' and '?' are
    // allowed in a search path only
    private static final String InvalidNameChars = "\"<>|";
    private static final String WildcardChars = "*?";

    private FileName() {
    }

    /**
     * Check if a path holds only valid characters: no wildcards, no characters invalid in a name
     * and no control characters. A ':' (stream name) is checked by the caller.
     *
     * @param path String
     * @return boolean
     */
    public static boolean isValidPath(String path) {
        return checkChars(path, false);
    }

    /**
     * Check if a search path holds only valid characters, wildcards are allowed
     *
     * @param path String
     * @return boolean
     */
    public static boolean isValidSearchPath(String path) {
        return checkChars(path, true);
    }

    /**
     * Check the characters of a path
     *
     * @param path String
     * @param wildcards boolean
     * @return boolean
     */
    private static boolean checkChars(String path, boolean wildcards) {
        if (path == null)
            return false;

        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (ch < 0x20 || InvalidNameChars.indexOf(ch) != -1)
                return false;
            if (wildcards == false && WildcardChars.indexOf(ch) != -1)
                return false;
        }
        return true;
    }

    /**
     * Split a path into its elements, the root gives an empty array
     *
     * @param path String
     * @return String[]
     */
    public static String[] splitAllPaths(String path) {
        List<String> elems = new ArrayList<>();
        if (path != null) {
            for (String elem : path.replace('/', DOS_SEPERATOR).split("\\\\"))
                if (elem.length() > 0)
                    elems.add(elem);
        }
        return elems.toArray(new String[0]);
    }

    /**
     * Build a path from a share name, a folder and a file name, each optional, with one separator
     * between the parts
     *
     * @param share String
     * @param dir String
     * @param file String
     * @param sep char
     * @return String
     */
    public static String buildPath(String share, String dir, String file, char sep) {
        StringBuilder path = new StringBuilder();

        // Share name first, then the folder
        if (share != null && share.length() > 0) {
            path.append(share);
            if (share.endsWith("\\") == false && share.endsWith("/") == false)
                path.append(sep);
        }

        if (dir != null && dir.length() > 0) {
            String folder = dir;
            if (path.length() > 0 && (folder.startsWith("\\") || folder.startsWith("/")))
                folder = folder.substring(1);
            path.append(folder);
        }

        // Add the file name after a separator
        if (file != null) {
            if (path.length() == 0 || (path.charAt(path.length() - 1) != '\\' && path.charAt(path.length() - 1) != '/'))
                path.append(sep);
            String name = file;
            if (name.startsWith("\\") || name.startsWith("/"))
                name = name.substring(1);
            path.append(name);
        }

        // Use the requested separator throughout
        return path.toString().replace('\\', sep).replace('/', sep);
    }

    /**
     * Check if the last element of a path holds a stream name
     *
     * @param path String
     * @return boolean
     */
    public static boolean containsStreamName(String path) {
        if (path == null)
            return false;
        return path.indexOf(':', path.lastIndexOf(DOS_SEPERATOR) + 1) != -1;
    }

    /**
     * Return the last element of a path
     *
     * @param path String
     * @return String
     */
    public static String getFileNamePart(String path) {
        if (path == null)
            return null;
        int pos = Math.max(path.lastIndexOf(DOS_SEPERATOR), path.lastIndexOf('/'));
        return pos == -1 ? path : path.substring(pos + 1);
    }

    /**
     * Return the path of a file relative to a folder, without a leading separator. Names are
     * compared without regard to case.
     *
     * @param base String, the folder
     * @param path String
     * @return String, or null if the path is not inside the folder
     */
    public static String makeRelativePath(String base, String path) {
        if (base == null || path == null)
            return null;

        // Trim the separators at the end of the folder and the start of the path
        String folder = base.replace('/', DOS_SEPERATOR);
        while (folder.endsWith("\\"))
            folder = folder.substring(0, folder.length() - 1);
        String full = path.replace('/', DOS_SEPERATOR);

        // The share root holds every path
        if (folder.length() == 0) {
            while (full.startsWith("\\"))
                full = full.substring(1);
            return full;
        }

        // The path must be the folder followed by a separator
        if (full.length() <= folder.length() + 1 || full.regionMatches(true, 0, folder, 0, folder.length()) == false
                || full.charAt(folder.length()) != DOS_SEPERATOR)
            return null;
        return full.substring(folder.length() + 1);
    }
}
