package org.syvovik.server.filesys.pseudo;

import java.io.IOException;

import org.syvovik.server.filesys.AccessDeniedException;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.NetworkFile;

/**
 * Memory Network File Class
 *
 * <p>A read-only file whose data is held in memory, with its details taken from a FileInfo.
 */
public class MemoryNetworkFile extends NetworkFile {

    // File data
    private final byte[] m_data;

    /**
     * Class constructor
     *
     * @param name String
     * @param data byte[], null for an empty file
     * @param info FileInfo
     */
    public MemoryNetworkFile(String name, byte[] data, FileInfo info) {
        super(name);

        m_data = data != null ? data : new byte[0];

        // Take the details from the file information
        setFileSize(m_data.length);
        setGrantedAccess(Access.READ_ONLY);

        if (info != null) {
            setAttributes(info.getFileAttributes());
            setCreationDate(info.getCreationDateTime());
            setAccessDate(info.getAccessDateTime());
            setModifyDate(info.getModifyDateTime());
            setFileId(info.getFileId());
            setDirectoryId(info.getDirectoryId());
        }
    }

    /**
     * Open the file, nothing to do for memory data
     *
     * @param createFlag boolean
     */
    @Override
    public void openFile(boolean createFlag) {
    }

    /**
     * Read from the file data
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @return int, the number of bytes read, 0 at the end of the data
     */
    @Override
    public int readFile(byte[] buf, int len, int pos, long fileOff) {
        if (fileOff < 0L || fileOff >= m_data.length)
            return 0;
        int cnt = (int) Math.min(len, m_data.length - fileOff);
        System.arraycopy(m_data, (int) fileOff, buf, pos, cnt);
        return cnt;
    }

    /**
     * Write to the file, the data is read-only
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @exception IOException Always, the file is read-only
     */
    @Override
    public void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
        throw new AccessDeniedException("Memory file is read-only");
    }

    /**
     * Set the file length, the data is read-only
     *
     * @param siz long
     * @exception IOException Always, the file is read-only
     */
    @Override
    public void truncateFile(long siz) throws IOException {
        throw new AccessDeniedException("Memory file is read-only");
    }

    /**
     * Flush the file, nothing to do for memory data
     */
    @Override
    public void flushFile() {
    }

    /**
     * Close the file, nothing to do for memory data
     */
    @Override
    public void closeFile() {
    }
}
