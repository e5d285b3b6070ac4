package org.syvovik.smb.server;

import java.nio.charset.StandardCharsets;

import org.syvovik.server.filesys.FileAttribute;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.smb.NTTime;
import org.syvovik.util.DataBuffer;

/**
 * Find Information Packer Class
 *
 * <p>Packs one folder search entry in the layouts of MS-FSCC 2.4, chosen by the SMB find level:
 * 257 FileDirectoryInformation, 258 FileFullDirectoryInformation, 259 FileNamesInformation,
 * 260 FileBothDirectoryInformation, 261 FileIdFullDirectoryInformation and
 * 262 FileIdBothDirectoryInformation. The NextEntryOffset and FileIndex fields are written as 0;
 * the caller sets the entry offset once the entry is packed.
 */
public final class FindInfoPacker {

    // Find levels
    public static final int InfoDirectory       = 257;
    public static final int InfoFullDirectory   = 258;
    public static final int InfoNames           = 259;
    public static final int InfoBothDirectory   = 260;
    public static final int InfoIdFullDirectory = 261;
    public static final int InfoIdBothDirectory = 262;

    // Fixed lengths of the entries, up to the file name
    private static final int DirectoryLen       = 64;
    private static final int FullDirectoryLen   = 68;
    private static final int NamesLen           = 12;
    private static final int BothDirectoryLen   = 94;
    private static final int IdFullDirectoryLen = 80;
    private static final int IdBothDirectoryLen = 104;

    // Short name field length, 12 Unicode characters
    private static final int ShortNameFieldLen = 24;

    // Length of an SMB resume key ahead of an entry
    private static final int ResumeKeyLen = 4;

    private FindInfoPacker() {
    }

    /**
     * Pack a search entry at the buffer position and move the position past it
     *
     * @param info FileInfo
     * @param buf DataBuffer
     * @param findLevel int
     * @param unicode boolean
     * @return int, the number of bytes packed, 0 for an unknown level or when the entry does not fit
     */
    public static int packInfo(FileInfo info, DataBuffer buf, int findLevel, boolean unicode) {

        // Check the level and that the entry fits
        int fixedLen = fixedLength(findLevel);
        if (fixedLen == -1)
            return 0;

        byte[] name = nameBytes(info.getFileName(), unicode);
        if (buf.getAvailableLength() < fixedLen + name.length)
            return 0;

        int startPos = buf.getPosition();

        // Next entry offset and file index
        buf.putInt(0);
        buf.putInt(0);

        // The names level has only the file name
        if (findLevel == InfoNames) {
            buf.putInt(name.length);
            buf.appendData(name);
            return buf.getPosition() - startPos;
        }

        // Times, sizes and attributes
        packTimesAndSizes(info, buf);
        buf.putInt(fileAttributes(info));
        buf.putInt(name.length);

        // EA size, all levels but the directory level
        if (findLevel != InfoDirectory)
            buf.putInt(0);

        switch (findLevel) {

            // Reserved word and the 64 bit file id
            case InfoIdFullDirectory:
                buf.putInt(0);
                buf.putLong(info.getFileIdLong());
                break;

            // Short name length, reserved byte and the short name field
            case InfoBothDirectory:
            case InfoIdBothDirectory:
                packShortName(info, buf, unicode);

                // Reserved word and the 64 bit file id
                if (findLevel == InfoIdBothDirectory) {
                    buf.putShort(0);
                    buf.putLong(info.getFileIdLong());
                }
                break;

            default:
                break;
        }

        // File name, not terminated
        buf.appendData(name);
        return buf.getPosition() - startPos;
    }

    /**
     * Return the length of a search entry, rounded up to the 8 byte entry alignment
     *
     * @param info FileInfo
     * @param findLevel int
     * @param resumeKey boolean, an SMB resume key goes ahead of the entry
     * @param unicode boolean
     * @return int, -1 for an unknown level
     */
    public static int calcInfoSize(FileInfo info, int findLevel, boolean resumeKey, boolean unicode) {
        int fixedLen = fixedLength(findLevel);
        if (fixedLen == -1)
            return -1;

        int len = fixedLen + nameBytes(info.getFileName(), unicode).length;
        if (resumeKey)
            len += ResumeKeyLen;
        return (len + 7) & ~7;
    }

    /**
     * Return the fixed length of an entry for a find level
     *
     * @param findLevel int
     * @return int, -1 for an unknown level
     */
    private static int fixedLength(int findLevel) {
        switch (findLevel) {
            case InfoDirectory:
                return DirectoryLen;
            case InfoFullDirectory:
                return FullDirectoryLen;
            case InfoNames:
                return NamesLen;
            case InfoBothDirectory:
                return BothDirectoryLen;
            case InfoIdFullDirectory:
                return IdFullDirectoryLen;
            case InfoIdBothDirectory:
                return IdBothDirectoryLen;
            default:
                return -1;
        }
    }

    /**
     * Pack the creation, access, write and change times, the end of file and the allocation size
     *
     * @param info FileInfo
     * @param buf DataBuffer
     */
    static void packTimesAndSizes(FileInfo info, DataBuffer buf) {
        buf.putLong(NTTime.toNTTime(info.getCreationDateTime()));
        buf.putLong(NTTime.toNTTime(info.hasAccessDateTime() ? info.getAccessDateTime() : info.getModifyDateTime()));
        buf.putLong(NTTime.toNTTime(info.getModifyDateTime()));
        buf.putLong(NTTime.toNTTime(info.hasChangeDateTime() ? info.getChangeDateTime() : info.getModifyDateTime()));
        buf.putLong(info.isDirectory() ? 0L : info.getSize());
        buf.putLong(info.isDirectory() ? 0L : info.getAllocationSize());
    }

    /**
     * Return the attributes to pack, normal when no attribute is set
     *
     * @param info FileInfo
     * @return int
     */
    static int fileAttributes(FileInfo info) {
        int attr = info.getFileAttributes();
        return attr == 0 || attr == FileInfo.AttributesNotSet ? FileAttribute.Normal : attr;
    }

    /**
     * Pack the short name length, a reserved byte and the fixed size short name field
     *
     * @param info FileInfo
     * @param buf DataBuffer
     * @param unicode boolean
     */
    private static void packShortName(FileInfo info, DataBuffer buf, boolean unicode) {
        byte[] shortName = info.hasShortName() ? nameBytes(info.getShortName(), unicode) : new byte[0];
        int len = Math.min(shortName.length, ShortNameFieldLen);

        buf.putByte(len);
        buf.putByte(0);
        buf.appendData(shortName, 0, len);
        buf.putZeros(ShortNameFieldLen - len);
    }

    /**
     * Return a name as bytes, UTF-16LE or single byte
     *
     * @param name String
     * @param unicode boolean
     * @return byte[]
     */
    static byte[] nameBytes(String name, boolean unicode) {
        if (name == null)
            return new byte[0];
        return name.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }
}
