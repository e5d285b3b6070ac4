package org.syvovik.server.filesys;

/**
 * File Information Class
 *
 * <p>The details of a file or folder: name, size, attributes, times (Java millis, 0 when not
 * known) and ids. A set information request also carries flags that say which details to change.
 */
public class FileInfo {

    // Set information flags, the details a set file information request changes
    public static final int SetAttributes     = 0x0004;
    public static final int SetModifyDate     = 0x0008;
    public static final int SetCreationDate   = 0x0010;
    public static final int SetAccessDate     = 0x0020;
    public static final int SetChangeDate     = 0x0040;
    public static final int SetDeleteOnClose  = 0x0400;

    // Attributes value of a set request that does not change the attributes
    public static final int AttributesNotSet = -1;

    // File name, 8.3 short name and share relative path
    private String m_name;
    private String m_shortName;
    private String m_path;

    // File size and allocation size
    private long m_size;
    private long m_allocSize;

    // File attributes
    private int m_attr;

    // Times
    private long m_createDate;
    private long m_accessDate;
    private long m_modifyDate;
    private long m_changeDate;

    // File id and folder id, together the 64 bit file id
    private int m_fileId;
    private int m_dirId;

    // Pseudo file, delete on close
    private boolean m_pseudoFile;
    private boolean m_deleteOnClose;

    // Set information flags, and the open file a set request came through
    private int m_setFlags;
    private NetworkFile m_netFile;

    /**
     * Default constructor
     */
    public FileInfo() {
    }

    /**
     * Class constructor
     *
     * @param name String
     * @param size long
     * @param attr int
     */
    public FileInfo(String name, long size, int attr) {
        m_name = name;
        m_size = size;
        m_attr = attr;
    }

    /**
     * Clear all the details, to reuse the object
     */
    public final void resetInfo() {
        m_name = null;
        m_shortName = null;
        m_path = null;
        m_size = 0L;
        m_allocSize = 0L;
        m_attr = 0;
        m_createDate = 0L;
        m_accessDate = 0L;
        m_modifyDate = 0L;
        m_changeDate = 0L;
        m_fileId = 0;
        m_dirId = 0;
        m_pseudoFile = false;
        m_deleteOnClose = false;
        m_setFlags = 0;
        m_netFile = null;
    }

    /**
     * Copy the details of another file information object
     *
     * @param info FileInfo
     */
    public final void copyFrom(FileInfo info) {
        m_name = info.m_name;
        m_shortName = info.m_shortName;
        m_path = info.m_path;
        m_size = info.m_size;
        m_allocSize = info.m_allocSize;
        m_attr = info.m_attr;
        m_createDate = info.m_createDate;
        m_accessDate = info.m_accessDate;
        m_modifyDate = info.m_modifyDate;
        m_changeDate = info.m_changeDate;
        m_fileId = info.m_fileId;
        m_dirId = info.m_dirId;
        m_pseudoFile = info.m_pseudoFile;
        m_deleteOnClose = info.m_deleteOnClose;
        m_setFlags = info.m_setFlags;
        m_netFile = info.m_netFile;
    }

    public final String getFileName() {
        return m_name;
    }

    public final void setFileName(String name) {
        m_name = name;
    }

    public final boolean hasShortName() {
        return m_shortName != null && m_shortName.length() > 0;
    }

    public final String getShortName() {
        return m_shortName;
    }

    public final void setShortName(String name) {
        m_shortName = name;
    }

    public final boolean hasPath() {
        return m_path != null;
    }

    /**
     * Return the share relative path, with a leading '\', or null if not set
     *
     * @return String
     */
    public final String getPath() {
        return m_path;
    }

    public final void setPath(String path) {
        m_path = path;
    }

    public final long getSize() {
        return m_size;
    }

    public final void setFileSize(long size) {
        m_size = size;
    }

    public final long getAllocationSize() {
        return m_allocSize;
    }

    public final void setAllocationSize(long size) {
        m_allocSize = size;
    }

    public final int getFileAttributes() {
        return m_attr;
    }

    public final void setFileAttributes(int attr) {
        m_attr = attr;
    }

    /**
     * Check if the details are of a folder
     *
     * @return boolean
     */
    public final boolean isDirectory() {
        return m_attr != AttributesNotSet && (m_attr & FileAttribute.Directory) != 0;
    }

    /**
     * Check if the read-only attribute is set
     *
     * @return boolean
     */
    public final boolean isReadOnly() {
        return m_attr != AttributesNotSet && (m_attr & FileAttribute.ReadOnly) != 0;
    }

    public final boolean hasCreationDateTime() {
        return m_createDate != 0L;
    }

    public final long getCreationDateTime() {
        return m_createDate;
    }

    public final void setCreationDateTime(long date) {
        m_createDate = date;
    }

    public final boolean hasAccessDateTime() {
        return m_accessDate != 0L;
    }

    public final long getAccessDateTime() {
        return m_accessDate;
    }

    public final void setAccessDateTime(long date) {
        m_accessDate = date;
    }

    public final boolean hasModifyDateTime() {
        return m_modifyDate != 0L;
    }

    public final long getModifyDateTime() {
        return m_modifyDate;
    }

    public final void setModifyDateTime(long date) {
        m_modifyDate = date;
    }

    public final boolean hasChangeDateTime() {
        return m_changeDate != 0L;
    }

    public final long getChangeDateTime() {
        return m_changeDate;
    }

    public final void setChangeDateTime(long date) {
        m_changeDate = date;
    }

    public final int getFileId() {
        return m_fileId;
    }

    public final void setFileId(int id) {
        m_fileId = id;
    }

    public final int getDirectoryId() {
        return m_dirId;
    }

    public final void setDirectoryId(int id) {
        m_dirId = id;
    }

    /**
     * Return the 64 bit file id, the folder id in the high word and the file id in the low word
     *
     * @return long
     */
    public final long getFileIdLong() {
        return ((long) m_dirId << 32) | (m_fileId & 0xFFFFFFFFL);
    }

    public final boolean isPseudoFile() {
        return m_pseudoFile;
    }

    public final void setPseudoFile(boolean pseudo) {
        m_pseudoFile = pseudo;
    }

    public final boolean hasDeleteOnClose() {
        return m_deleteOnClose;
    }

    public final void setDeleteOnClose(boolean del) {
        m_deleteOnClose = del;
    }

    public final int getSetFileInformationFlags() {
        return m_setFlags;
    }

    public final void setFileInformationFlags(int flags) {
        m_setFlags = flags;
    }

    /**
     * Check if a set information flag is set
     *
     * @param flag int
     * @return boolean
     */
    public final boolean hasSetFlag(int flag) {
        return (m_setFlags & flag) != 0;
    }

    public final NetworkFile getNetworkFile() {
        return m_netFile;
    }

    public final void setNetworkFile(NetworkFile file) {
        m_netFile = file;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[");
        str.append(m_path != null ? m_path : m_name);
        str.append(",size=").append(m_size);
        str.append(",alloc=").append(m_allocSize);
        str.append(",attr=0x").append(Integer.toHexString(m_attr));
        str.append(",fid=").append(m_fileId);
        if (m_dirId != 0)
            str.append(",did=").append(m_dirId);
        str.append(",created=").append(m_createDate);
        str.append(",modified=").append(m_modifyDate);
        if (m_pseudoFile)
            str.append(",pseudo");
        if (m_deleteOnClose)
            str.append(",delOnClose");
        if (m_setFlags != 0)
            str.append(",setFlags=0x").append(Integer.toHexString(m_setFlags));
        str.append("]");
        return str.toString();
    }
}
