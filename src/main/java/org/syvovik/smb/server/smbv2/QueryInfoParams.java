package org.syvovik.smb.server.smbv2;

import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.TreeConnection;

/**
 * Query Info Parameters Class
 * <p>
 * Contains the parameters of a query info command
 */
public final class QueryInfoParams {

	//	Query info parameters
	private QueryInfoLevelType infoType;
	/**
	 * Raw level code, converted to an enum by the handler according to the info type.
	 */
	private int infoLevel;
	/**
	 * Zero means the client asked only for the required size. The security query handles this case
	 * separately.
	 */
	private int responseLength;
	/**
	 * Only shown by toString for security queries.
	 */
	private int addInfo;

	private int eaFlags;
	/**
	 * Holds a private copy, or null when no data was given.
	 */
	private byte[] inBuffer;

	private int fileId;

	//	Resolved file details
	private NetworkFile file;
	
	//	Tree connection
	private TreeConnection treeConnection;
	
	/**
	 * Class constructor
	 *
	 * @param quType QueryInfoLevelType
	 * @param level int
	 * @param maxLen int
	 * @param fid int
	 * @param tree TreeConnection
	 */
	public QueryInfoParams( QueryInfoLevelType quType, int level, int maxLen, int fid, TreeConnection tree) {
		// The file is not set here. It stays null until setFile is called, and the filesystem
		// object id query fails without it.
		infoType       = quType;
		infoLevel      = level;
		responseLength = maxLen;
		fileId         = fid;
		treeConnection = tree;
	}
	
	/**
	 * Return the information type
	 *
	 * @return QueryInfoLevelType
	 */
	public final QueryInfoLevelType getType() {
		return infoType;
	}
	
	/**
	 * Return the information level
	 *
	 * @return int
	 */
	public final int getLevel() {
		return infoLevel;
	}
	
	/**
	 * Return the response data length
	 *
	 * @return int
	 */
	public final int getResponseLength() {
		return responseLength;
	}
	
	/**
	 * Return the file id
	 *
	 * @return int
	 */
	public final int getFileId() {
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
	 * Return the file details
	 *
	 * @return NetworkFile
	 */
	public final NetworkFile getFile() {
		return file;
	}

	/**
	 * Set the file class
	 *
	 * @param netFile NetworkFile
	 */
	public final void setFile( NetworkFile netFile) {
		file = netFile;
	}

	/**
	 * Set the additional information value
	 *
	 * @param add int
	 */
	public final void setAddInfo( int add) { addInfo = add; }

	/**
	 * Set the EA flags value
	 *
	 * @param flags int
	 */
	public final void setEaFlags( int flags) { eaFlags = flags; }

	/**
	 * Set the input buffer data
	 *
	 * @param inBuf byte[]
	 * @param off int
	 * @param len int
	 */
	public final void setInBuffer( byte[] inBuf, int off, int len) {
		// A null array or a length of zero or less clears any earlier buffer.
		if ( inBuf != null && len > 0) {
			inBuffer = new byte[ len];
			// Copied so that later reuse of the packet array cannot change the stored data.
			System.arraycopy( inBuf, off, inBuffer, 0, len);
		}
		else
			inBuffer = null;
	}

	/**
	 * Convert to a string
	 *
	 * @return String
	 */
	public final String toString() {
		StringBuffer str = new StringBuffer();

		str.append( "[");
		str.append( infoType.name());
		str.append(", level=");
		str.append( infoLevel);
		str.append(", respLen=");
		str.append( responseLength);
		str.append(", fid=");
		str.append( fileId);

		if ( infoType == QueryInfoLevelType.Security) {
			str.append( ", addInfo=0x");
			str.append( Integer.toHexString( addInfo));
		}

		// EA flags are shown only when non-zero.
		if ( eaFlags != 0) {
			str.append( ", EAFlags=0x");
			str.append( Integer.toHexString( eaFlags));
		}

		if ( inBuffer != null)
			str.append( ", inBuf=" + inBuffer.length);

		// The file name appears only once a file has been set.
		if ( file != null) {
			str.append( ", file=");
			str.append( file.getFullName());
		}

		str.append( "]");

		return str.toString();
	}
}
