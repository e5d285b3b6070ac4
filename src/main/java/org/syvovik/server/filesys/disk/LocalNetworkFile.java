package org.syvovik.server.filesys.disk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.syvovik.server.filesys.AccessDeniedException;
import org.syvovik.server.filesys.NetworkFile;

/**
 * Local Network File Class
 *
 * <p>A file or folder of a local disk share opened by a client. A file is read and written through
 * a RandomAccessFile, opened when first needed (read-only unless the open granted write access);
 * a folder has no handle. The local path follows the file's full name, so a rename of the open
 * file is seen; a previous version has a fixed path inside its snapshot.
 */
public class LocalNetworkFile extends NetworkFile {

    // Share root the full name is mapped under, or null for a fixed path
    private final Path m_root;
    private final Path m_path;

    // File handle, null until opened
    private RandomAccessFile m_raf;

    /**
     * Class constructor
     *
     * @param fullName String, share relative path
     * @param root Path, share root to map the full name under, or null to use the fixed path
     * @param path Path, fixed local path, used when the root is null
     */
    public LocalNetworkFile(String fullName, Path root, Path path) {
        super(LocalDiskDriver.lastElement(fullName));
        setFullName(fullName);
        m_root = root;
        m_path = path;
    }

    /**
     * Return the local path of the file
     *
     * @return Path
     * @exception IOException The full name is not a valid share path
     */
    public final Path getLocalPath() throws IOException {
        return m_root != null ? LocalDiskDriver.mapPath(m_root, getFullName()) : m_path;
    }

    /**
     * Open the file handle, if not open. A folder has no handle.
     *
     * @param createFlag boolean
     * @exception IOException Failed to open the file
     */
    @Override
    public synchronized void openFile(boolean createFlag) throws IOException {
        if (isDirectory() || m_raf != null)
            return;

        Path path = getLocalPath();
        boolean write = getGrantedAccess() != Access.READ_ONLY;

        try {
            m_raf = new RandomAccessFile(path.toFile(), write ? "rw" : "r");
        }
        catch (FileNotFoundException ex) {

            // The file exists but cannot be opened, no permission
            if (Files.exists(path))
                throw new AccessDeniedException(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Read from the file
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @return int, the number of bytes read, 0 at the end of the file
     * @exception IOException Read error
     */
    @Override
    public synchronized int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
        openFile(false);

        // Read until the length is reached or the end of the file
        m_raf.seek(fileOff);
        int total = 0;
        while (total < len) {
            int cnt = m_raf.read(buf, pos + total, len - total);
            if (cnt <= 0)
                break;
            total += cnt;
        }
        return total;
    }

    /**
     * Write to the file
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @exception IOException Write error
     */
    @Override
    public synchronized void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
        if (getGrantedAccess() == Access.READ_ONLY)
            throw new AccessDeniedException("File opened read-only, " + getFullName());

        openFile(false);
        m_raf.seek(fileOff);
        m_raf.write(buf, pos, len);
    }

    /**
     * Set the file length. A handle opened read-only uses a separate write handle, so an open
     * that overwrites the file can truncate it; there a file with the read-only attribute is refused.
     *
     * @param siz long
     * @exception IOException Error
     */
    @Override
    public synchronized void truncateFile(long siz) throws IOException {

        // A previous version cannot be changed
        if (m_root == null)
            throw new AccessDeniedException("Previous version is read-only, " + getFullName());

        if (getGrantedAccess() != Access.READ_ONLY) {
            openFile(false);
            m_raf.setLength(siz);
        }
        else {

            // Refuse a file with the read-only attribute
            Path path = getLocalPath();
            if (LocalDiskDriver.isReadOnly(path))
                throw new AccessDeniedException("File is read-only, " + getFullName());

            try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw")) {
                raf.setLength(siz);
            }
        }
    }

    /**
     * Force written data to the disk
     *
     * @exception IOException Error
     */
    @Override
    public synchronized void flushFile() throws IOException {
        if (m_raf != null && getGrantedAccess() != Access.READ_ONLY)
            m_raf.getChannel().force(false);
    }

    /**
     * Close the file handle
     *
     * @exception IOException Error
     */
    @Override
    public synchronized void closeFile() throws IOException {
        if (m_raf != null) {
            try {
                m_raf.close();
            }
            finally {
                m_raf = null;
            }
        }
    }

    /**
     * Return the current file size, 0 for a folder
     *
     * @return long
     */
    @Override
    public synchronized long getFileSize() {
        if (isDirectory())
            return 0L;
        try {
            return m_raf != null ? m_raf.length() : Files.size(getLocalPath());
        }
        catch (IOException ex) {
            return super.getFileSize();
        }
    }
}
