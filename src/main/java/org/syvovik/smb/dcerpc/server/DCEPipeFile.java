package org.syvovik.smb.dcerpc.server;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.syvovik.server.filesys.FileAttribute;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.smb.dcerpc.DCEBuffer;
import org.syvovik.smb.dcerpc.DCEBufferException;
import org.syvovik.smb.dcerpc.DCEPipeType;

/**
 * DCE Pipe File Class
 *
 * <p>A named pipe opened by a client on the IPC$ share. The client writes DCE/RPC request PDUs to
 * the pipe; the reply PDU is held as buffered data until the client reads it. The pipe also keeps
 * the presentation contexts that a bind accepted.
 */
public class DCEPipeFile extends NetworkFile {

    // Pipe type
    private final DCEPipeType m_pipeType;

    // Reply data waiting to be read by the client
    private DCEBuffer m_bufferedData;

    // Presentation context ids accepted by a bind or alter context, and the association group id
    private final Set<Integer> m_contextIds = new HashSet<>();
    private int m_assocGroupId;

    /**
     * Class constructor
     *
     * @param pipeType DCEPipeType
     */
    public DCEPipeFile(DCEPipeType pipeType) {
        super(pipeType.getPipeName());
        m_pipeType = pipeType;

        // The pipe exists from the time it is opened
        long now = System.currentTimeMillis();
        setCreationDate(now);
        setAccessDate(now);
        setModifyDate(now);
        setAttributes(FileAttribute.Normal);
    }

    /**
     * Return the pipe type
     *
     * @return DCEPipeType
     */
    public final DCEPipeType getPipeType() {
        return m_pipeType;
    }

    /**
     * Check if there is reply data waiting to be read
     *
     * @return boolean
     */
    public final synchronized boolean hasBufferedData() {
        return m_bufferedData != null && m_bufferedData.getAvailableLength() > 0;
    }

    /**
     * Return the reply data waiting to be read, or null
     *
     * @return DCEBuffer
     */
    public final synchronized DCEBuffer getBufferedData() {
        return m_bufferedData;
    }

    /**
     * Set the reply data waiting to be read, null clears it
     *
     * @param buf DCEBuffer
     */
    public final synchronized void setBufferedData(DCEBuffer buf) {
        m_bufferedData = buf;
    }

    /**
     * Check if a presentation context id has been accepted by a bind or alter context
     *
     * @param ctxId int
     * @return boolean
     */
    public final synchronized boolean hasContextId(int ctxId) {
        return m_contextIds.contains(ctxId);
    }

    /**
     * Record a presentation context id accepted by a bind or alter context
     *
     * @param ctxId int
     */
    public final synchronized void addContextId(int ctxId) {
        m_contextIds.add(ctxId);
    }

    /**
     * Return the association group id, 0 before the first bind
     *
     * @return int
     */
    public final int getAssociationGroupId() {
        return m_assocGroupId;
    }

    /**
     * Set the association group id
     *
     * @param id int
     */
    public final void setAssociationGroupId(int id) {
        m_assocGroupId = id;
    }

    /**
     * Open the pipe, there is nothing to open
     *
     * @param createFlag boolean
     * @exception IOException Not thrown
     */
    @Override
    public void openFile(boolean createFlag) throws IOException {
        setClosed(false);
    }

    /**
     * Read reply data waiting on the pipe. The file offset is not used, a pipe is read in order.
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @return int, the number of bytes read, 0 if no reply is waiting
     * @exception IOException Error reading the buffered data
     */
    @Override
    public synchronized int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException {

        // Check if there is any reply data
        if (hasBufferedData() == false)
            return 0;

        // Copy as much of the reply as fits
        int rdLen = Math.min(len, m_bufferedData.getAvailableLength());

        try {
            m_bufferedData.copyData(buf, pos, rdLen);
        }
        catch (DCEBufferException ex) {
            throw new IOException("Pipe read failed, " + ex.getMessage());
        }

        // Drop the reply once it has all been read
        if (m_bufferedData.getAvailableLength() == 0)
            m_bufferedData = null;

        incrementReadCount();
        return rdLen;
    }

    /**
     * Write to the pipe. Requests are passed to the DCE/RPC handler with the client session, not
     * written as file data, so this is not supported.
     *
     * @param buf byte[]
     * @param len int
     * @param pos int
     * @param fileOff long
     * @exception IOException Always thrown
     */
    @Override
    public void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
        throw new IOException("Write to pipe " + getName() + " must go through the DCE/RPC handler");
    }

    /**
     * Set the file length, a pipe has no length
     *
     * @param siz long
     * @exception IOException Always thrown
     */
    @Override
    public void truncateFile(long siz) throws IOException {
        throw new IOException("Pipe " + getName() + " cannot be truncated");
    }

    /**
     * Flush the pipe, there is nothing to flush
     *
     * @exception IOException Not thrown
     */
    @Override
    public void flushFile() throws IOException {
    }

    /**
     * Close the pipe, any unread reply data is dropped
     *
     * @exception IOException Not thrown
     */
    @Override
    public synchronized void closeFile() throws IOException {
        m_bufferedData = null;
        setClosed(true);
    }

    /**
     * Return the pipe details as a string
     *
     * @return String
     */
    @Override
    public synchronized String toString() {
        StringBuilder str = new StringBuilder("[");
        str.append(getName());
        str.append(",fid=").append(getProtocolId());
        str.append(",type=").append(m_pipeType.name());
        str.append(",contexts=").append(m_contextIds);
        if (m_bufferedData != null)
            str.append(",buffered=").append(m_bufferedData.getAvailableLength());
        str.append("]");
        return str.toString();
    }
}
