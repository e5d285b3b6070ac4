package org.syvovik.smb.server.smbv2;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;

/**
 * SMB2 Query Information Request Class
 *
 */
public final class QueryInfoRequest {

    private FileInfoClass   infoClass;
    private int infoLevel;
    /**
     * A value of 0 makes a security query return only the descriptor length.
     */
    private int responseLength;

    private int additionalInfo;
    private int eaFlags;

    private byte[] inputBuffer;

    private int fileId;

    /**
     * Set separately from fileId through setFile. The filesystem object id query needs this value
     * to be non-null.
     */
    private NetworkFile file;

    private TreeConnection treeConnection;

    /**
     * Create a query information request
     *
     * @param infoClass FileInfoClass
     * @param infoLevel int
     * @param responseLen int
     * @param fileId int
     * @param tree TreeConnection
     */
    public QueryInfoRequest(FileInfoClass infoClass, int infoLevel, int responseLen, int fileId, TreeConnection tree) {
        // file, additionalInfo, eaFlags and inputBuffer start unset and are filled by the setters.
        this.infoClass = infoClass;
        this.infoLevel = infoLevel;
        this.responseLength = responseLen;
        this.fileId = fileId;
        this.treeConnection = tree;
    }

    /**
     * Get the information class
     *
     * @return FileInfoClass
     */
    public final FileInfoClass getInfoClass() { return infoClass; }

    /**
     * Return the information level requested
     *
     * @return int
     */
    public final int getInfoLevel() { return infoLevel; }

    /**
     * Return the response length that can accepted by the client
     *
     * @return int
     */
    public final int getResponseLength() { return responseLength; }

    /**
     * Return the file id
     *
     * @return int
     */
    public final int getFileId() { return fileId; }

    /**
     * Return the tree connection
     *
     * @return TreeConnection
     */
    public final TreeConnection getTreeConnection() { return treeConnection; }

    /**
     * Return the network file
     *
     * @return NetworkFile
     */
    public final NetworkFile getFile() { return file; }

    /**
     * Set the network file
     *
     * @param netFile NetworkFile
     */
    public final void setFile( NetworkFile netFile) { file = netFile; }

    /**
     * Set the additional information field
     *
     * @param addInfo int
     */
    public final void setAdditionalInfo( int addInfo) { additionalInfo = addInfo; }

    /**
     * Set the extended attribute flags
     *
     * @param flags int
     */
    public final void setEaFlags( int flags) { eaFlags = flags; }

    /**
     * Set the input buffer
     *
     * @param buf byte[]
     * @param pos int
     * @param sz int
     */
    public final void setInputBuffer( byte[] buf, int pos, int sz) {
        // A null buffer or a size of 0 or less clears the stored input. Otherwise the bytes are
        // copied, and pos plus sz must lie within buf or System.arraycopy throws.
        if ( buf != null && sz > 0) {
            inputBuffer = new byte[sz];
            System.arraycopy( buf, pos, inputBuffer, 0, sz);
        }
        else
            inputBuffer = null;
    }

    /**
     * Return the query information request as a string
     *
     * @return String
     */
    public final String toString() {
        StringBuffer str = new StringBuffer();

        str.append("[");
        str.append(infoClass.name());
        str.append(", level=");
        str.append(infoLevel);
        str.append(", respLen=");
        str.append(responseLength);
        str.append(", fid=");
        str.append(fileId);

        // additionalInfo is printed only for security queries.
        if ( infoClass == FileInfoClass.Security) {
            str.append(", addInfo=0x");
            str.append( Integer.toHexString( additionalInfo));
        }

        if ( eaFlags != 0) {
            str.append(", EAFlags=0x");
            str.append( Integer.toHexString( eaFlags));
        }

        // Only the length of the copied input is shown, never its contents.
        if ( inputBuffer != null) {
            str.append(", inBuf=");
            str.append( inputBuffer.length);
        }

        if ( file != null) {
            str.append(", file=");
            str.append( file.getFullName());
        }

        str.append("]");
        return str.toString();
    }
}
