package org.syvovik.smb.server;

import org.syvovik.server.filesys.AccessMode;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.UnsupportedInfoLevelException;
import org.syvovik.smb.NTTime;
import org.syvovik.smb.server.ntfs.StreamInfo;
import org.syvovik.smb.server.ntfs.StreamInfoList;
import org.syvovik.util.DataBuffer;

/**
 * Query Information Packer Class
 *
 * <p>Packs file information classes in the layouts of MS-FSCC 2.4. Levels are NT levels, 1000
 * plus the file information class.
 */
public final class QueryInfoPacker {

    // NT information levels
    public static final int InfoBasic          = 1004;
    public static final int InfoStandard       = 1005;
    public static final int InfoInternal       = 1006;
    public static final int InfoEA             = 1007;
    public static final int InfoAccess         = 1008;
    public static final int InfoName           = 1009;
    public static final int InfoPosition       = 1014;
    public static final int InfoMode           = 1016;
    public static final int InfoAlignment      = 1017;
    public static final int InfoAll            = 1018;
    public static final int InfoAlternateName  = 1021;
    public static final int InfoCompression    = 1028;
    public static final int InfoNetworkOpen    = 1034;
    public static final int InfoAttributeTag   = 1035;
    public static final int InfoNormalizedName = 1048;

    // Fixed lengths of the information classes
    private static final int BasicLen       = 40;
    private static final int StandardLen    = 24;
    private static final int InternalLen    = 8;
    private static final int EALen          = 4;
    private static final int AccessLen      = 4;
    private static final int NameLen        = 4;
    private static final int PositionLen    = 8;
    private static final int ModeLen        = 4;
    private static final int AlignmentLen   = 4;
    private static final int CompressionLen = 16;
    private static final int NetworkOpenLen = 56;
    private static final int AttributeTagLen = 8;
    private static final int AllLen = BasicLen + StandardLen + InternalLen + EALen + AccessLen + PositionLen + ModeLen + AlignmentLen + NameLen;

    // Fixed length of a stream entry
    private static final int StreamEntryLen = 24;

    // Longest 8.3 name, and the characters not allowed in one
    private static final int MaxShortNameLen = 12;
    private static final String InvalidShortNameChars = "\"*+,/:;<=>?[\\]| ";

    private QueryInfoPacker() {
    }

    /**
     * Pack a file information class at the buffer position and move the position past it
     *
     * @param info FileInfo
     * @param buf DataBuffer
     * @param infoLevel int, NT information level
     * @param unicode boolean
     * @return int, the number of bytes packed, 0 when the information does not fit
     * @exception UnsupportedInfoLevelException The level is not supported
     */
    public static int packInfo(FileInfo info, DataBuffer buf, int infoLevel, boolean unicode) throws UnsupportedInfoLevelException {

        int startPos = buf.getPosition();
        byte[] name;

        switch (infoLevel) {

            case InfoBasic:
                if (buf.getAvailableLength() < BasicLen)
                    return 0;
                packBasic(info, buf);
                break;

            case InfoStandard:
                if (buf.getAvailableLength() < StandardLen)
                    return 0;
                packStandard(info, buf);
                break;

            // Index number, the 64 bit file id
            case InfoInternal:
                if (buf.getAvailableLength() < InternalLen)
                    return 0;
                buf.putLong(info.getFileIdLong());
                break;

            // No extended attributes
            case InfoEA:
                if (buf.getAvailableLength() < EALen)
                    return 0;
                buf.putInt(0);
                break;

            case InfoAccess:
                if (buf.getAvailableLength() < AccessLen)
                    return 0;
                buf.putInt(accessFlags(info));
                break;

            // The path from the share root
            case InfoName:
                name = FindInfoPacker.nameBytes(sharePath(info), unicode);
                if (buf.getAvailableLength() < NameLen + name.length)
                    return 0;
                buf.putInt(name.length);
                buf.appendData(name);
                break;

            // Current byte offset, not kept
            case InfoPosition:
                if (buf.getAvailableLength() < PositionLen)
                    return 0;
                buf.putLong(0L);
                break;

            // Open mode flags, none
            case InfoMode:
                if (buf.getAvailableLength() < ModeLen)
                    return 0;
                buf.putInt(0);
                break;

            // Byte alignment
            case InfoAlignment:
                if (buf.getAvailableLength() < AlignmentLen)
                    return 0;
                buf.putInt(0);
                break;

            // Basic, standard, internal, EA, access, position, mode, alignment and name information
            case InfoAll:
                name = FindInfoPacker.nameBytes(sharePath(info), unicode);
                if (buf.getAvailableLength() < AllLen + name.length)
                    return 0;
                packBasic(info, buf);
                packStandard(info, buf);
                buf.putLong(info.getFileIdLong());
                buf.putInt(0);
                buf.putInt(accessFlags(info));
                buf.putLong(0L);
                buf.putInt(0);
                buf.putInt(0);
                buf.putInt(name.length);
                buf.appendData(name);
                break;

            // The 8.3 name
            case InfoAlternateName:
                String shortName = shortName(info);
                if (shortName == null)
                    return 0;
                name = FindInfoPacker.nameBytes(shortName, unicode);
                if (buf.getAvailableLength() < NameLen + name.length)
                    return 0;
                buf.putInt(name.length);
                buf.appendData(name);
                break;

            // Not compressed: the file size, no compression format, shifts and reserved bytes
            case InfoCompression:
                if (buf.getAvailableLength() < CompressionLen)
                    return 0;
                buf.putLong(info.isDirectory() ? 0L : info.getSize());
                buf.putShort(0);
                buf.putZeros(6);
                break;

            // Times, sizes and attributes
            case InfoNetworkOpen:
                if (buf.getAvailableLength() < NetworkOpenLen)
                    return 0;
                buf.putLong(NTTime.toNTTime(info.getCreationDateTime()));
                buf.putLong(NTTime.toNTTime(info.hasAccessDateTime() ? info.getAccessDateTime() : info.getModifyDateTime()));
                buf.putLong(NTTime.toNTTime(info.getModifyDateTime()));
                buf.putLong(NTTime.toNTTime(info.hasChangeDateTime() ? info.getChangeDateTime() : info.getModifyDateTime()));
                buf.putLong(info.isDirectory() ? 0L : info.getAllocationSize());
                buf.putLong(info.isDirectory() ? 0L : info.getSize());
                buf.putInt(FindInfoPacker.fileAttributes(info));
                buf.putInt(0);
                break;

            // Attributes and reparse tag, no reparse points
            case InfoAttributeTag:
                if (buf.getAvailableLength() < AttributeTagLen)
                    return 0;
                buf.putInt(FindInfoPacker.fileAttributes(info));
                buf.putInt(0);
                break;

            // The path from the share root, without the leading separator
            case InfoNormalizedName:
                String path = sharePath(info);
                while (path.startsWith("\\"))
                    path = path.substring(1);
                name = FindInfoPacker.nameBytes(path, unicode);
                if (buf.getAvailableLength() < NameLen + name.length)
                    return 0;
                buf.putInt(name.length);
                buf.appendData(name);
                break;

            default:
                throw new UnsupportedInfoLevelException("Unsupported query information level " + infoLevel);
        }

        return buf.getPosition() - startPos;
    }

    /**
     * Pack a stream list (FileStreamInformation, MS-FSCC 2.4.43) at the buffer position. Each entry
     * starts on an 8 byte boundary; the last entry has a next entry offset of 0.
     *
     * @param streams StreamInfoList
     * @param buf DataBuffer
     * @param unicode boolean
     * @return int, the number of bytes packed, 0 when the list does not fit
     */
    public static int packStreamFileInfo(StreamInfoList streams, DataBuffer buf, boolean unicode) {

        // Check that the whole list fits
        int total = 0;
        for (int i = 0; i < streams.numberOfStreams(); i++) {
            int len = StreamEntryLen + FindInfoPacker.nameBytes(streams.getStreamAt(i).getName(), unicode).length;
            total += i < streams.numberOfStreams() - 1 ? (len + 7) & ~7 : len;
        }
        if (total == 0 || buf.getAvailableLength() < total)
            return 0;

        int startPos = buf.getPosition();

        for (int i = 0; i < streams.numberOfStreams(); i++) {
            StreamInfo stream = streams.getStreamAt(i);
            byte[] name = FindInfoPacker.nameBytes(stream.getName(), unicode);
            int entryLen = StreamEntryLen + name.length;
            boolean last = i == streams.numberOfStreams() - 1;

            // Next entry offset, name length, size, allocation size and name
            buf.putInt(last ? 0 : (entryLen + 7) & ~7);
            buf.putInt(name.length);
            buf.putLong(stream.getSize());
            buf.putLong(stream.getAllocationSize());
            buf.appendData(name);

            // Pad to the next entry
            if (last == false)
                buf.putZeros(((entryLen + 7) & ~7) - entryLen);
        }
        return buf.getPosition() - startPos;
    }

    /**
     * Pack the basic information: times, attributes and a reserved word
     *
     * @param info FileInfo
     * @param buf DataBuffer
     */
    private static void packBasic(FileInfo info, DataBuffer buf) {
        buf.putLong(NTTime.toNTTime(info.getCreationDateTime()));
        buf.putLong(NTTime.toNTTime(info.hasAccessDateTime() ? info.getAccessDateTime() : info.getModifyDateTime()));
        buf.putLong(NTTime.toNTTime(info.getModifyDateTime()));
        buf.putLong(NTTime.toNTTime(info.hasChangeDateTime() ? info.getChangeDateTime() : info.getModifyDateTime()));
        buf.putInt(FindInfoPacker.fileAttributes(info));
        buf.putInt(0);
    }

    /**
     * Pack the standard information: allocation size, end of file, link count, delete pending,
     * folder flag and a reserved word
     *
     * @param info FileInfo
     * @param buf DataBuffer
     */
    private static void packStandard(FileInfo info, DataBuffer buf) {
        buf.putLong(info.isDirectory() ? 0L : info.getAllocationSize());
        buf.putLong(info.isDirectory() ? 0L : info.getSize());
        buf.putInt(1);
        buf.putByte(info.hasDeleteOnClose() ? 1 : 0);
        buf.putByte(info.isDirectory() ? 1 : 0);
        buf.putShort(0);
    }

    /**
     * Return the access granted to the open file, or the access the attributes allow when the
     * information has no open file
     *
     * @param info FileInfo
     * @return int
     */
    private static int accessFlags(FileInfo info) {
        NetworkFile file = info.getNetworkFile();
        if (file != null)
            return AccessMode.mapGenericAccess(file.getAccessMask());
        return info.isReadOnly() && info.isDirectory() == false ? AccessMode.NTFileGenericRead | AccessMode.NTFileGenericExecute
                : AccessMode.NTFileAllAccess;
    }

    /**
     * Return the path of the file from the share root, the file name if the path is not known
     *
     * @param info FileInfo
     * @return String
     */
    private static String sharePath(FileInfo info) {
        if (info.hasPath())
            return info.getPath();
        return info.getFileName() != null ? info.getFileName() : "";
    }

    /**
     * Return the 8.3 name of the file: its short name, or its name when that is a valid 8.3 name
     *
     * @param info FileInfo
     * @return String, or null if the file has no 8.3 name
     */
    private static String shortName(FileInfo info) {
        if (info.hasShortName())
            return info.getShortName();

        String name = info.getFileName();
        if (name == null || name.length() == 0 || name.length() > MaxShortNameLen || name.equals(".") || name.equals(".."))
            return null;

        // Up to 8 characters, then an optional dot and up to 3 characters, no invalid characters
        int dot = name.indexOf('.');
        if (dot != name.lastIndexOf('.') || dot == 0)
            return null;
        int baseLen = dot == -1 ? name.length() : dot;
        int extLen = dot == -1 ? 0 : name.length() - dot - 1;
        if (baseLen > 8 || extLen > 3 || (dot != -1 && extLen == 0))
            return null;

        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < 0x20 || ch > 0x7E || InvalidShortNameChars.indexOf(ch) != -1)
                return null;
        }
        return name;
    }
}
