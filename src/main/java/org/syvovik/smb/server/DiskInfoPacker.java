package org.syvovik.smb.server;

import org.syvovik.server.filesys.SrvDiskInfo;
import org.syvovik.server.filesys.VolumeInfo;
import org.syvovik.smb.NTTime;
import org.syvovik.util.DataBuffer;

/**
 * Disk Information Packer Class
 *
 * <p>Packs file system information classes in the layouts of MS-FSCC 2.5, at the buffer position.
 */
public final class DiskInfoPacker {

    private DiskInfoPacker() {
    }

    /**
     * Pack FileFsVolumeInformation: creation time, serial number, label length, supports objects
     * flag, a reserved byte and the label
     *
     * @param info VolumeInfo
     * @param buf DataBuffer
     * @param unicode boolean
     */
    public static void packFsVolumeInformation(VolumeInfo info, DataBuffer buf, boolean unicode) {
        byte[] label = FindInfoPacker.nameBytes(info.getVolumeLabel(), unicode);

        buf.putLong(NTTime.toNTTime(info.getCreationDateTime()));
        buf.putInt(info.getSerialNumber());
        buf.putInt(label.length);
        buf.putByte(0);
        buf.putByte(0);
        buf.appendData(label);
    }

    /**
     * Pack FileFsSizeInformation: total and available allocation units, sectors per unit and
     * bytes per sector
     *
     * @param info SrvDiskInfo
     * @param buf DataBuffer
     */
    public static void packFsSizeInformation(SrvDiskInfo info, DataBuffer buf) {
        buf.putLong(info.getTotalUnits());
        buf.putLong(info.getFreeUnits());
        buf.putInt((int) info.getBlocksPerAllocationUnit());
        buf.putInt((int) info.getBlockSize());
    }

    /**
     * Pack FileFsDeviceInformation: device type and characteristics
     *
     * @param devType int
     * @param devChars int
     * @param buf DataBuffer
     */
    public static void packFsDevice(int devType, int devChars, DataBuffer buf) {
        buf.putInt(devType);
        buf.putInt(devChars);
    }

    /**
     * Pack FileFsAttributeInformation: file system attributes, longest name element, file system
     * name length and name
     *
     * @param attrs int
     * @param maxNameLen int
     * @param fsName String
     * @param unicode boolean
     * @param buf DataBuffer
     */
    public static void packFsAttribute(int attrs, int maxNameLen, String fsName, boolean unicode, DataBuffer buf) {
        byte[] name = FindInfoPacker.nameBytes(fsName, unicode);

        buf.putInt(attrs);
        buf.putInt(maxNameLen);
        buf.putInt(name.length);
        buf.appendData(name);
    }

    /**
     * Pack FileFsFullSizeInformation: total units and units available to the caller (both may be
     * limited by a quota), units actually available, sectors per unit and bytes per sector
     *
     * @param userTotalUnits long
     * @param userFreeUnits long
     * @param info SrvDiskInfo
     * @param buf DataBuffer
     */
    public static void packFullFsSizeInformation(long userTotalUnits, long userFreeUnits, SrvDiskInfo info, DataBuffer buf) {
        buf.putLong(userTotalUnits);
        buf.putLong(userFreeUnits);
        buf.putLong(info.getFreeUnits());
        buf.putInt((int) info.getBlocksPerAllocationUnit());
        buf.putInt((int) info.getBlockSize());
    }
}
