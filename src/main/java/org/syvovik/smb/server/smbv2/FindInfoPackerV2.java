package org.syvovik.smb.server.smbv2;

import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.UnsupportedInfoLevelException;
import org.syvovik.smb.server.FindInfoPacker;
import org.syvovik.util.DataBuffer;

/**
 * <p>Pack file informaton for a file search response. Contains the static method
 * to pack the FileInfo information as file search results in an
 * SMBv2 file find reply.
 *
 * @see FileInfo
 */
public final class FindInfoPackerV2 {

    /**
     * Pack file information for a file search response.
     *
     * @param finfo   org.syvovik.server.filesys.FileInfo
     * @param buf     DataBuffer
     * @param infoLev FileInfoLevel
     * @return int
     */
    public static final int packFindInfo(FileInfo finfo, DataBuffer buf, FileInfoLevel infoLev)
            throws UnsupportedInfoLevelException {

        // Disable automatic alignment of the data buffer
        buf.setAlignmentRequired(false);

        // Remember the offset to the start of the response search data
        int startPos = buf.getPosition();

        // Pack the find information level requested by the client
        switch (infoLev) {

            case IdBothDirectory:    // 37
                // Each SMBv2 level is passed to the shared packer as its own level number, with
                // the final argument true for all six. Any other level packs nothing.
                FindInfoPacker.packInfo(finfo, buf, FindInfoPacker.InfoIdBothDirectory, true);
                break;
            case BothDirectory:      // 3
                FindInfoPacker.packInfo(finfo, buf, FindInfoPacker.InfoBothDirectory, true);

                break;

            case Directory:          // 1
                FindInfoPacker.packInfo(finfo, buf, FindInfoPacker.InfoDirectory, true);

                break;
            case FullDirectory:      // 2
                FindInfoPacker.packInfo(finfo, buf, FindInfoPacker.InfoFullDirectory, true);
                break;

            case IdFullDirectory:     // 38
                FindInfoPacker.packInfo(finfo, buf, FindInfoPacker.InfoIdFullDirectory, true);
                break;

            case Names:              // 12
                FindInfoPacker.packInfo(finfo, buf, FindInfoPacker.InfoNames, true);
                break;
        }

        // If the buffer pointer has not been updated then the info level was not
        // processed.
        if (startPos == buf.getPosition()) {

            // Not a valid information level
            throw new UnsupportedInfoLevelException();
        }

        // Pad to long word
        int len = buf.getPosition() - startPos;
        // The entry length is rounded up to a multiple of 8: 93 bytes becomes 96. The padded
        // length is written into the entry's first four bytes.
        len = (len + 7) & 0xFFFFFFF8;

        // Store the padded entry length at the start of the entry
        buf.putIntAtPosition(startPos, len);

        // Return the packed data length
        buf.setPosition(startPos + len);
        // The returned length includes the padding, and the position has been moved past it.
        return len;
    }

}
