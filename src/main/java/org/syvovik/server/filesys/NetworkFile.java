package org.syvovik.server.filesys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syvovik.locking.FileLock;
import org.syvovik.server.locking.OpLockDetails;

/**
 * Network File Base Class
 *
 * <p>A file, folder or pipe opened by a client.
 */
public abstract class NetworkFile {

    /**
     * File status flags
     */
    public enum Flags {
        CREATED,
        DELAYED_CLOSE,
        POST_CLOSE,
        DELETE_ON_CLOSE,
        PREVIOUS_VERSION
    }

    /**
     * Granted access
     */
    public enum Access {
        READ_ONLY,
        WRITE_ONLY,
        READ_WRITE,
        ATTRIBUTES_ONLY
    }

    // Maximum number of searches open on a folder
    public static final int MaxSearches = 256;

    // Ids: the protocol id given by the tree connection, the file id and folder id from the driver
    private int m_protocolId;
    private int m_fileId;
    private int m_dirId;
    private int m_streamId;

    // Names
    private String m_name;
    private String m_fullName;

    // Times (Java millis, 0 when not known), size and attributes
    private long m_createDate;
    private long m_accessDate;
    private long m_modifyDate;
    private long m_fileSize;
    private int m_attrib;

    // Access
    private Access m_grantedAccess = Access.READ_WRITE;
    private int m_accessMask;

    // Status
    private final EnumSet<Flags> m_flags = EnumSet.noneOf(Flags.class);
    private volatile boolean m_closed;

    // Counters
    private int m_writeCount;
    private int m_readCount;

    // Oplock and byte range locks
    private OpLockDetails m_oplock;
    private final List<FileLock> m_locks = new ArrayList<>();

    // Searches open on this folder, by search id
    private Map<Integer, SearchContext> m_searches;

    /**
     * Class constructor
     *
     * @param name String
     */
    protected NetworkFile(String name) {
        m_name = name;
        m_fullName = name;
    }

    public final int getProtocolId() {
        return m_protocolId;
    }

    public final void setProtocolId(int id) {
        m_protocolId = id;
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

    public final int getStreamId() {
        return m_streamId;
    }

    public final String getName() {
        return m_name;
    }

    public final void setName(String name) {
        m_name = name;
    }

    public final String getFullName() {
        return m_fullName;
    }

    public final void setFullName(String name) {
        m_fullName = name;
    }

    /**
     * Return the full name with the stream name; a local file has only its data stream
     *
     * @return String
     */
    public final String getFullNameStream() {
        return m_fullName;
    }

    public final boolean hasCreationDate() {
        return m_createDate != 0L;
    }

    public final long getCreationDate() {
        return m_createDate;
    }

    public final void setCreationDate(long date) {
        m_createDate = date;
    }

    public final boolean hasAccessDate() {
        return m_accessDate != 0L;
    }

    public final long getAccessDate() {
        return m_accessDate;
    }

    public final void setAccessDate(long date) {
        m_accessDate = date;
    }

    public final boolean hasModifyDate() {
        return m_modifyDate != 0L;
    }

    public final long getModifyDate() {
        return m_modifyDate;
    }

    public final void setModifyDate(long date) {
        m_modifyDate = date;
    }

    public long getFileSize() {
        return m_fileSize;
    }

    public final void setFileSize(long size) {
        m_fileSize = size;
    }

    public final int getFileAttributes() {
        return m_attrib;
    }

    public final void setAttributes(int attrib) {
        m_attrib = attrib;
    }

    public final boolean isDirectory() {
        return (m_attrib & FileAttribute.Directory) != 0;
    }

    public final Access getGrantedAccess() {
        return m_grantedAccess;
    }

    public final void setGrantedAccess(Access access) {
        m_grantedAccess = access;
    }

    public final int getAccessMask() {
        return m_accessMask;
    }

    public final void setAccessMask(int mask) {
        m_accessMask = mask;
    }

    public final synchronized void setStatusFlag(Flags flag, boolean set) {
        if (set)
            m_flags.add(flag);
        else
            m_flags.remove(flag);
    }

    public final synchronized boolean hasStatusFlag(Flags flag) {
        return m_flags.contains(flag);
    }

    public final boolean wasCreated() {
        return hasStatusFlag(Flags.CREATED);
    }

    public final boolean hasDeleteOnClose() {
        return hasStatusFlag(Flags.DELETE_ON_CLOSE);
    }

    public final void setDeleteOnClose(boolean del) {
        setStatusFlag(Flags.DELETE_ON_CLOSE, del);
    }

    public final boolean hasDelayedClose() {
        return hasStatusFlag(Flags.DELAYED_CLOSE);
    }

    public final void setDelayedClose(boolean delay) {
        setStatusFlag(Flags.DELAYED_CLOSE, delay);
    }

    public final boolean requiresPostCloseProcessing() {
        return hasStatusFlag(Flags.POST_CLOSE);
    }

    public final void setRequiresPostCloseProcessing(boolean post) {
        setStatusFlag(Flags.POST_CLOSE, post);
    }

    public final boolean isPreviousVersion() {
        return hasStatusFlag(Flags.PREVIOUS_VERSION);
    }

    public final void setPreviousVersion(boolean prev) {
        setStatusFlag(Flags.PREVIOUS_VERSION, prev);
    }

    public final boolean isClosed() {
        return m_closed;
    }

    public final void setClosed(boolean closed) {
        m_closed = closed;
    }

    public final int getWriteCount() {
        return m_writeCount;
    }

    public final void incrementWriteCount() {
        m_writeCount++;
    }

    public final int getReadCount() {
        return m_readCount;
    }

    public final void incrementReadCount() {
        m_readCount++;
    }

    public final synchronized boolean hasOpLock() {
        return m_oplock != null;
    }

    public final synchronized OpLockDetails getOpLock() {
        return m_oplock;
    }

    public final synchronized void setOpLock(OpLockDetails oplock) {
        m_oplock = oplock;
    }

    public final synchronized void addLock(FileLock lock) {
        m_locks.add(lock);
    }

    public final synchronized boolean removeLock(FileLock lock) {
        return m_locks.remove(lock);
    }

    public final synchronized boolean hasLocks() {
        return m_locks.isEmpty() == false;
    }

    public final synchronized int numberOfLocks() {
        return m_locks.size();
    }

    public final synchronized List<FileLock> getLockList() {
        return new ArrayList<>(m_locks);
    }

    public final synchronized int getSearchCount() {
        return m_searches != null ? m_searches.size() : 0;
    }

    /**
     * Reserve a search slot with the given id
     *
     * @param id int
     * @return boolean, false if the id is in use
     * @exception TooManySearchesException No free search slots
     */
    public final synchronized boolean allocateSearchSlotWithId(int id) throws TooManySearchesException {
        if (m_searches == null)
            m_searches = new HashMap<>();
        if (m_searches.containsKey(id))
            return false;
        if (m_searches.size() >= MaxSearches)
            throw new TooManySearchesException();
        m_searches.put(id, null);
        return true;
    }

    public final synchronized void deallocateSearchSlot(int id) {
        if (m_searches != null)
            m_searches.remove(id);
    }

    public final synchronized SearchContext getSearchContext(int id) {
        return m_searches != null ? m_searches.get(id) : null;
    }

    public final synchronized void setSearchContext(int id, SearchContext ctx) {
        if (m_searches == null)
            m_searches = new HashMap<>();
        m_searches.put(id, ctx);
    }

    /**
     * Close the searches open on this folder
     */
    public final synchronized void closeSearches() {
        if (m_searches == null)
            return;
        for (SearchContext ctx : m_searches.values())
            if (ctx != null)
                ctx.closeSearch();
        m_searches.clear();
    }

    /**
     * Open the file
     *
     * @param createFlag boolean
     * @exception IOException Failed to open the file
     */
    public abstract void openFile(boolean createFlag) throws IOException;

    /**
     * Read from the file
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @return int, the number of bytes read
     * @exception IOException Read error
     */
    public abstract int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

    /**
     * Write to the file
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @exception IOException Write error
     */
    public abstract void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

    /**
     * Set the file length
     *
     * @param siz long
     * @exception IOException Error
     */
    public abstract void truncateFile(long siz) throws IOException;

    /**
     * Flush buffered data to the file
     *
     * @exception IOException Error
     */
    public abstract void flushFile() throws IOException;

    /**
     * Close the file
     *
     * @exception IOException Error
     */
    public abstract void closeFile() throws IOException;

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[");
        str.append(getFullNameStream());
        str.append(",fid=").append(m_protocolId);
        str.append(",fileId=").append(m_fileId);
        str.append(isDirectory() ? ",dir" : ",file");
        str.append(",size=").append(getFileSize());
        str.append(",").append(m_grantedAccess.name());
        if (hasOpLock())
            str.append(",oplock=").append(m_oplock.getLockType().name());
        if (hasDeleteOnClose())
            str.append(",delOnClose");
        str.append("]");
        return str.toString();
    }
}
