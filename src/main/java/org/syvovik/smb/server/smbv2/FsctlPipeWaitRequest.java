package org.syvovik.smb.server.smbv2;

import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.UnsupportedInfoLevelException;
import org.syvovik.smb.server.FindInfoPacker;
import org.syvovik.util.DataBuffer;

/**
 * FSCTL Pipe Wait Request Class
 *
 * <p>Contains information for the FSCTL pipe wait request.
 *
 */
public final class FsctlPipeWaitRequest {

    // Request parameters
    private long timeout;
    private String pipeName;

    /**
     * Package a search result using the specified info level
     *
     * @param finfo   FileInfo
     * @param resBuf  DataBuffer
     * @param infoLev InfoLevel
     * @return int
     */
    public static final int packInfoLevel(FileInfo finfo, DataBuffer resBuf, InfoLevel infoLev) throws UnsupportedInfoLevelException {

        resBuf.setAlignmentRequired(false);
        // The start is kept so the entry length can be written back at its head and empty output
        // detected.
        int startPos = resBuf.getPosition();

        // Only these four levels are packed. Any other level writes nothing and ends in
        // UnsupportedInfoLevelException.
        switch (infoLev) {

            // Full directory information
            case FullDirectory:
                FindInfoPacker.packInfo(finfo, resBuf, FindInfoPacker.InfoFullDirectory, true);
                break;

            // Names information
            case Names:
                FindInfoPacker.packInfo(finfo, resBuf, FindInfoPacker.InfoNames, true);
                break;

            // Both directory information
            case BothDirectory:
                FindInfoPacker.packInfo(finfo, resBuf, FindInfoPacker.InfoBothDirectory, true);
                break;

            // ID both directory information
            case IdBothDirectory:
                FindInfoPacker.packInfo(finfo, resBuf, FindInfoPacker.InfoIdBothDirectory, true);
                break;
        }

        // Check if the data structure was actually filled in
        if (startPos == resBuf.getPosition())
            throw new UnsupportedInfoLevelException();

        // Return the packed length
        int packLen = (resBuf.getPosition() - startPos + 7) & 0xFFFFFFF8;
        // The length is rounded up to a multiple of 8, e.g. 61 bytes gives (61 + 7) & ~7 = 64. It
        // is stored as an int at the entry start, and the position moves past the padding.
        resBuf.putIntAtPosition(startPos, packLen);
        resBuf.setPosition(startPos + packLen);
        return packLen;
    }

    /**
     * Read the request from the in buffer
     *
     * @param buf DataBuffer
     * @return boolean
     */
    public final boolean readFrom(DataBuffer buf) {

        // Unpack the request
        timeout = buf.getLong();
        // Fields are read in this order: timeout, name length, a flag byte, one skipped byte, then
        // the name. A zero flag forces the timeout to 0.
        int nameLen = buf.getInt();
        if (buf.getByte() == 0)
            timeout = 0L;

        // nameLen is halved before the string read, so a length of 12 gives 6 characters.
        buf.skipBytes(1);

        // Get the pipe name
        pipeName = buf.getString(nameLen / 2, true);

        // Return the parsed request
        return true;
    }

    /**
     * Return the request as a string
     *
     * @return String
     */
    public final String toString() {
        StringBuffer str = new StringBuffer();

        str.append("[FsctlPipeWait name=");
        str.append(pipeName);
        str.append(", timeout=");
        str.append(timeout);
        str.append("]");

        return str.toString();
    }
}
