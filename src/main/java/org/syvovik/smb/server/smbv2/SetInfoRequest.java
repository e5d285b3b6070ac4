package org.syvovik.smb.server.smbv2;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Set SMB2 Information Request Class
 *
 */
public final class SetInfoRequest {

    /**
     * Encryption type enum
     */
    public enum EncryptionType {
        NONE,
        AES_128_CCM,
        AES_128_GCM
    }

    private FileInfoClass infoClass;
    private int infoLevel;
    /**
     * Zero unless setAddInfo is called; toString shows it only for Security queries.
     */
    private int addInfo;

    /**
     * The array is kept by reference, not copied.
     */
    private byte[] buffer;
    /**
     * inOffset and inLength locate the information structure inside buffer.
     */
    private int inOffset;
    private int inLength;

    private FileIdentifier fileId;
    private TreeConnection treeConnection;

    // Temporary network file associated with the request
    private NetworkFile networkFile;

    /**
     * Class constructor
     *
     * @param infoClass FileInfoClass
     * @param level int
     * @param buf byte[]
     * @param off int
     * @param len int
     * @param id FileIdentifier
     * @param tree TreeConnection
     */
    public SetInfoRequest(FileInfoClass infoClass, int level, byte[] buf, int off, int len, FileIdentifier id, TreeConnection tree) {

        // Nothing is checked here, but toString needs infoClass and fileId to be non-null.
        this.infoClass = infoClass;
        this.infoLevel = level;
        buffer = buf;
        inOffset = off;
        inLength = len;

        fileId = id;
        treeConnection = tree;
    }

    /**
     * Return the file information class required
     *
     * @return FileInfoClass
     */
    public final FileInfoClass getInfoClass() {
        return infoClass;
    }

    /**
     * Return the file information level
     *
     * @return int
     */
    public final int getInfoLevel() {
        return infoLevel;
    }

    /**
     * Return the file identifier details
     *
     * @return FileIdentifier
     */
    public final FileIdentifier getFileId() {
        return fileId;
    }

    /**
     * Return the tree connection
     *
     * @return TreeConnection
     */
    public final TreeConnection getTreeConnection() {
        return treeConnection;
    }

    /**
     * Return the buffer which should contain the file information structure
     *
     * @return byte[]
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Return the offset to the file information structure
     *
     * @return int
     */
    public final int getInOffset() {
        return inOffset;
    }

    /**
     * Return the length of the file information structure
     *
     * @return int
     */
    public final int getInLength() {
        return inLength;
    }

    /**
     * Return the temporary network file associated with the request, can be null
     *
     * @return NetworkFile
     */
    public final NetworkFile getNetworkFile() {
        return networkFile;
    }

    /**
     * Set the temporary network file associated with the request
     *
     * @param netFile NetworkFile
     */
    public final void setNetworkFile(NetworkFile netFile) {
        // Passing null detaches the temporary file, and toString then leaves out the path.
        networkFile = netFile;
    }

    /**
     * Set the additional information mask, used for security queries
     *
     * @param addInfo int
     */
    public final void setAddInfo(int addInfo) {
        this.addInfo = addInfo;
    }

    /**
     * Return the set information request as a string
     *
     * @return String
     */
    @Override
    public final String toString() {
        // The output looks like [Security, level=0, inOff=0, inLen=0, fid=..., addInfo=0x4].
        StringBuffer str = new StringBuffer();

        str.append("[");
        str.append(infoClass.name());

        str.append(", level=");
        str.append(infoLevel);

        str.append(", inOff=");
        str.append(inOffset);

        str.append(", inLen=");
        str.append(inLength);

        str.append(", fid=");
        str.append(fileId);

        // The path appears only while a temporary network file is attached.
        if (networkFile != null) {
            str.append(",path=");
            str.append(networkFile.getFullName());
        }

        // Show the additional information mask (security queries)
        if ( infoClass == FileInfoClass.Security) {
            str.append(", addInfo=0x");
            str.append(Integer.toHexString(addInfo));
        }

        str.append("]");

        return str.toString();
    }
}
