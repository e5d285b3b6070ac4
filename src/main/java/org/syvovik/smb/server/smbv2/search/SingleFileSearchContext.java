package org.syvovik.smb.server.smbv2.search;

import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.SearchContext;

/**
 * Single File Search Context Class
 *
 * <p>A search that returns one file, whose details are known when the search starts.
 */
public class SingleFileSearchContext extends SearchContext {

    // The file, and whether it has been returned
    private final FileInfo m_info;
    private boolean m_returned;

    /**
     * Class constructor
     *
     * @param info FileInfo
     */
    public SingleFileSearchContext(FileInfo info) {
        super(info.getFileName(), 0);
        m_info = info;
    }

    /**
     * Return the file details, once
     *
     * @param info FileInfo, filled in
     * @return boolean
     */
    @Override
    public boolean nextFileInfo(FileInfo info) {
        if (m_returned)
            return false;
        info.copyFrom(m_info);
        m_returned = true;
        return true;
    }

    /**
     * Return the file name, once
     *
     * @return String
     */
    @Override
    public String nextFileName() {
        if (m_returned)
            return null;
        m_returned = true;
        return m_info.getFileName();
    }

    @Override
    public boolean hasMoreFiles() {
        return m_returned == false;
    }

    /**
     * Return the file again on the next call if it is the given one
     *
     * @param info FileInfo
     * @return boolean
     */
    @Override
    public boolean restartAt(FileInfo info) {
        String name = m_info.getFileName();
        if (name != null && name.equals(info.getFileName()) == false)
            return false;
        m_returned = false;
        return true;
    }
}
