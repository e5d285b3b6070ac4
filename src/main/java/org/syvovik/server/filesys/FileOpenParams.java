package org.syvovik.server.filesys;

import org.syvovik.server.locking.OplockOwner;
import org.syvovik.smb.ImpersonationLevel;
import org.syvovik.smb.SharingMode;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * File Open Parameters Class
 *
 * <p>The details of a create request: path, disposition, access, attributes, sharing, create
 * options and NT create flags. The path is share relative with a leading '\'; a stream name
 * (':name' on the last element) is kept apart from it.
 */
public class FileOpenParams {

    // Create options
    public static final int CreateDirectory     = 0x00000001;
    public static final int CreateNonDirectory  = 0x00000040;
    public static final int CreateDeleteOnClose = 0x00001000;

    // NT create flags
    public static final int NTCreateExclusiveOpLock = 0x02;
    public static final int NTCreateBatchOpLock     = 0x04;
    public static final int NTCreateExtendedResponse = 0x10;

    // Access rights that read or change the file data, or delete it
    private static final int DataAccess = AccessMode.NTReadData | AccessMode.NTWriteData | AccessMode.NTAppendData
            | AccessMode.NTExecute | AccessMode.NTDelete | AccessMode.NTMaximumAllowed | AccessMode.NTGenericAll
            | AccessMode.NTGenericExecute | AccessMode.NTGenericWrite | AccessMode.NTGenericRead;

    // Path, without and with the stream name
    private String m_path;
    private String m_streamName;

    // Create disposition, access mask, attributes, sharing mode and create options
    private CreateDisposition m_createDisp;
    private int m_accessMask;
    private int m_attr;
    private SharingMode m_sharedAccess;
    private int m_createOptions;

    // Impersonation level and NT create flags
    private ImpersonationLevel m_impersonation;
    private int m_ntCreateFlags;

    // Id of the client process or session that opens the file
    private int m_pid;

    // Requested allocation size
    private long m_allocSize;

    // Requesting tree id, session and oplock owner
    private int m_treeId = -1;
    private SMBSrvSession m_sess;
    private OplockOwner m_oplockOwner;

    // Previous version time (Java millis), 0 for the current version
    private long m_prevVerTime;

    /**
     * Class constructor
     *
     * @param path String
     * @param disp CreateDisposition
     * @param accessMask int
     * @param attr int
     * @param sharing SharingMode
     * @param createOptions int
     * @param impersonation ImpersonationLevel
     * @param pid int, the id of the client process or session that opens the file
     */
    public FileOpenParams(String path, CreateDisposition disp, int accessMask, int attr, SharingMode sharing, int createOptions,
            ImpersonationLevel impersonation, int pid) {

        // Make the path share relative with a leading separator, and split off any stream name
        setPath(path);

        m_createDisp = disp;
        m_accessMask = accessMask;
        m_attr = attr;
        m_sharedAccess = sharing;
        m_createOptions = createOptions;
        m_impersonation = impersonation;
        m_pid = pid;
    }

    /**
     * Return the id of the client process or session that opens the file
     *
     * @return int
     */
    public int getProcessId() {
        return m_pid;
    }

    /**
     * Set the path, split off any stream name
     *
     * @param path String
     */
    private void setPath(String path) {

        // Use back slashes, a leading separator and no trailing separator
        String norm = path != null ? path.replace('/', '\\') : "";
        if (norm.startsWith("\\") == false)
            norm = "\\" + norm;
        while (norm.length() > 1 && norm.endsWith("\\"))
            norm = norm.substring(0, norm.length() - 1);

        // Split off a stream name on the last path element
        int sepPos = norm.lastIndexOf('\\');
        int colPos = norm.indexOf(':', sepPos + 1);

        if (colPos != -1) {
            m_streamName = norm.substring(colPos);
            norm = norm.substring(0, colPos);
        }
        m_path = norm;
    }

    /**
     * Return the path without the stream name
     *
     * @return String
     */
    public String getPath() {
        return m_path;
    }

    /**
     * Return the path with the stream name, if any
     *
     * @return String
     */
    public String getFullPath() {
        return m_streamName != null ? m_path + m_streamName : m_path;
    }

    public boolean isStream() {
        return m_streamName != null;
    }

    public String getStreamName() {
        return m_streamName;
    }

    public CreateDisposition getCreateDisposition() {
        return m_createDisp;
    }

    /**
     * Return the NT access mask asked for
     *
     * @return int
     */
    public int getAccessMode() {
        return m_accessMask;
    }

    /**
     * Check if the access asks for nothing but the attributes, times or security of the file
     *
     * @return boolean
     */
    public boolean isAttributesOnlyAccess() {
        return (m_accessMask & DataAccess) == 0;
    }

    /**
     * Check if the access asks to change the file data or to delete it
     *
     * @return boolean
     */
    public boolean hasWriteAccess() {
        return AccessMode.hasNTAccessMode(m_accessMask, AccessMode.NTWriteData)
                || AccessMode.hasNTAccessMode(m_accessMask, AccessMode.NTAppendData)
                || AccessMode.hasNTAccessMode(m_accessMask, AccessMode.NTDelete);
    }

    /**
     * Return the attributes for a new file
     *
     * @return int
     */
    public int getAttributes() {
        return m_attr;
    }

    public SharingMode getSharedAccess() {
        return m_sharedAccess;
    }

    public int getCreateOptions() {
        return m_createOptions;
    }

    /**
     * Check if a create option is set
     *
     * @param opt int
     * @return boolean
     */
    public boolean hasCreateOption(int opt) {
        return (m_createOptions & opt) != 0;
    }

    /**
     * Add a create option
     *
     * @param opt int
     */
    public void setCreateOption(int opt) {
        m_createOptions |= opt;
    }

    /**
     * Check if the open is of a folder
     *
     * @return boolean
     */
    public boolean isDirectory() {
        return hasCreateOption(CreateDirectory);
    }

    public ImpersonationLevel getImpersonationLevel() {
        return m_impersonation;
    }

    public int getNTCreateFlags() {
        return m_ntCreateFlags;
    }

    public void setNTCreateFlags(int flags) {
        m_ntCreateFlags = flags;
    }

    public boolean requestBatchOpLock() {
        return (m_ntCreateFlags & NTCreateBatchOpLock) != 0;
    }

    public boolean requestExclusiveOpLock() {
        return (m_ntCreateFlags & NTCreateExclusiveOpLock) != 0;
    }

    public boolean requestExtendedResponse() {
        return (m_ntCreateFlags & NTCreateExtendedResponse) != 0;
    }

    public long getAllocationSize() {
        return m_allocSize;
    }

    public void setAllocationSize(long size) {
        m_allocSize = size;
    }

    public int getTreeId() {
        return m_treeId;
    }

    public void setTreeId(int treeId) {
        m_treeId = treeId;
    }

    public SMBSrvSession getSession() {
        return m_sess;
    }

    public void setSession(SMBSrvSession sess) {
        m_sess = sess;
    }

    public OplockOwner getOplockOwner() {
        return m_oplockOwner;
    }

    public void setOplockOwner(OplockOwner owner) {
        m_oplockOwner = owner;
    }

    /**
     * Check if the open is of a previous version of the file
     *
     * @return boolean
     */
    public boolean isPreviousVersion() {
        return m_prevVerTime != 0L;
    }

    public long getPreviousVersionDateTime() {
        return m_prevVerTime;
    }

    public void setPreviousVersionDateTime(long timestamp) {
        m_prevVerTime = timestamp;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[");
        str.append(getFullPath());
        str.append(",").append(m_createDisp);
        str.append(",access=0x").append(Integer.toHexString(m_accessMask));
        str.append(",attr=0x").append(Integer.toHexString(m_attr));
        str.append(",share=").append(m_sharedAccess);
        str.append(",opts=0x").append(Integer.toHexString(m_createOptions));
        str.append(",imp=").append(m_impersonation);
        str.append(",ntFlags=0x").append(Integer.toHexString(m_ntCreateFlags));
        if (m_allocSize != 0L)
            str.append(",alloc=").append(m_allocSize);
        if (m_treeId != -1)
            str.append(",tid=").append(m_treeId);
        if (m_oplockOwner != null)
            str.append(",owner=").append(m_oplockOwner);
        if (m_prevVerTime != 0L)
            str.append(",prevVer=").append(java.time.Instant.ofEpochMilli(m_prevVerTime));
        str.append("]");
        return str.toString();
    }
}
