package org.syvovik.server.filesys;

/**
 * Search Context Base Class
 *
 * <p>An active search of a folder. The subclass returns the matching files one at a time; the
 * '.' and '..' entries are made up by the caller unless the search has them.
 */
public abstract class SearchContext {

    // Search path and attributes
    private String m_searchStr;
    private int m_searchAttr;

    // Requesting tree id, response size and file count limits (0 is no limit)
    private int m_treeId;
    private int m_maxRespSize;
    private int m_maxFiles;

    // The caller has finished with the search
    private boolean m_closed;

    /**
     * Default constructor
     */
    protected SearchContext() {
    }

    /**
     * Class constructor
     *
     * @param searchStr String
     * @param attr int
     */
    protected SearchContext(String searchStr, int attr) {
        m_searchStr = searchStr;
        m_searchAttr = attr;
    }

    public final String getSearchString() {
        return m_searchStr;
    }

    public final int getSearchAttributes() {
        return m_searchAttr;
    }

    public final int getTreeId() {
        return m_treeId;
    }

    public final void setTreeId(int treeId) {
        m_treeId = treeId;
    }

    public final int getMaximumResponseSize() {
        return m_maxRespSize;
    }

    public final void setMaximumResponseSize(int size) {
        m_maxRespSize = size;
    }

    public final int getMaximumFiles() {
        return m_maxFiles;
    }

    public final void setMaximumFiles(int files) {
        m_maxFiles = files;
    }

    public final boolean isClosed() {
        return m_closed;
    }

    /**
     * Mark the search as finished, later requests on it get no more files
     */
    public final void setClosed() {
        m_closed = true;
    }

    /**
     * Close the search and release its resources
     */
    public void closeSearch() {
    }

    /**
     * Check if the search returns its own '.' and '..' entries
     *
     * @return boolean
     */
    public boolean hasDotFiles() {
        return false;
    }

    /**
     * Return the details of the '.' entry
     *
     * @param info FileInfo
     * @return boolean, false if the search has no '.' entry
     */
    public boolean getDotInfo(FileInfo info) {
        return false;
    }

    /**
     * Return the details of the '..' entry
     *
     * @param info FileInfo
     * @return boolean, false if the search has no '..' entry
     */
    public boolean getDotDotInfo(FileInfo info) {
        return false;
    }

    /**
     * Return the details of the next file of the search
     *
     * @param info FileInfo, filled in
     * @return boolean, false at the end of the search
     */
    public abstract boolean nextFileInfo(FileInfo info);

    /**
     * Return the name of the next file of the search
     *
     * @return String, null at the end of the search
     */
    public abstract String nextFileName();

    /**
     * Check if the search has more files
     *
     * @return boolean
     */
    public abstract boolean hasMoreFiles();

    /**
     * Go back so the next file returned is the given one, a file that did not fit in a reply
     *
     * @param info FileInfo
     * @return boolean, false if the file is not in the search
     */
    public abstract boolean restartAt(FileInfo info);

    @Override
    public String toString() {
        return "[Search " + m_searchStr + ",attr=0x" + Integer.toHexString(m_searchAttr) + ",tid=" + m_treeId
                + (m_closed ? ",closed" : "") + "]";
    }
}
