package org.syvovik.server.filesys.disk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.syvovik.server.filesys.FileAttribute;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.SearchContext;

/**
 * Local Search Context Class
 *
 * <p>A search of a local folder. The matching names are taken when the search starts; the details
 * of each file are read as it is returned, and a file removed in the meantime is passed over.
 * Folders are returned only when the search attributes include the folder attribute.
 */
public class LocalSearchContext extends SearchContext {

    // Folder searched, its share relative path, and the matching names
    private final Path m_dir;
    private final String m_dirPath;
    private String[] m_names;

    // Index of the next name to return
    private int m_idx;

    /**
     * Class constructor
     *
     * @param dir Path, the local folder
     * @param dirPath String, the share relative path of the folder
     * @param names String[], the matching names
     * @param attr int, search attributes
     * @param searchPath String
     */
    public LocalSearchContext(Path dir, String dirPath, String[] names, int attr, String searchPath) {
        super(searchPath, attr);
        m_dir = dir;
        m_dirPath = dirPath;
        m_names = names;
    }

    /**
     * Return the details of the next file
     *
     * @param info FileInfo, filled in
     * @return boolean, false at the end of the search
     */
    @Override
    public boolean nextFileInfo(FileInfo info) {
        while (hasMoreFiles()) {
            String name = m_names[m_idx++];
            try {
                LocalDiskDriver.fillFileInfo(m_dir.resolve(name), name, childPath(name), info);
            }
            catch (IOException ex) {

                // The file has gone, or cannot be read
                continue;
            }

            if (info.isDirectory() && includeFolders() == false)
                continue;
            return true;
        }
        return false;
    }

    /**
     * Return the name of the next file
     *
     * @return String, null at the end of the search
     */
    @Override
    public String nextFileName() {
        while (hasMoreFiles()) {
            String name = m_names[m_idx++];
            Path path = m_dir.resolve(name);

            if (Files.exists(path) == false || (Files.isDirectory(path) && includeFolders() == false))
                continue;
            return name;
        }
        return null;
    }

    @Override
    public boolean hasMoreFiles() {
        return m_names != null && m_idx < m_names.length;
    }

    /**
     * Go back to a file already returned, so it is returned again next
     *
     * @param info FileInfo
     * @return boolean, false if the file was not returned by this search
     */
    @Override
    public boolean restartAt(FileInfo info) {
        if (m_names == null || info.getFileName() == null)
            return false;

        for (int i = Math.min(m_idx, m_names.length) - 1; i >= 0; i--) {
            if (m_names[i].equals(info.getFileName())) {
                m_idx = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Release the name list
     */
    @Override
    public void closeSearch() {
        m_names = null;
    }

    /**
     * Check if folders are returned
     *
     * @return boolean
     */
    private boolean includeFolders() {
        return (getSearchAttributes() & FileAttribute.Directory) != 0;
    }

    /**
     * Return the share relative path of a file in the folder
     *
     * @param name String
     * @return String
     */
    private String childPath(String name) {
        return m_dirPath.endsWith("\\") ? m_dirPath + name : m_dirPath + "\\" + name;
    }
}
