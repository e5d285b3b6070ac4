package org.syvovik.server.filesys;

/**
 * Volume Information Class
 *
 * <p>The label, serial number and creation time (Java millis, 0 when not known) of a volume.
 */
public class VolumeInfo {

    private String m_label;
    private int m_serial;
    private long m_createDate;

    /**
     * Class constructor
     *
     * @param label String
     */
    public VolumeInfo(String label) {
        m_label = label;
    }

    /**
     * Class constructor
     *
     * @param label String
     * @param serial int
     * @param createDate long
     */
    public VolumeInfo(String label, int serial, long createDate) {
        m_label = label;
        m_serial = serial;
        m_createDate = createDate;
    }

    public final String getVolumeLabel() {
        return m_label;
    }

    public final int getSerialNumber() {
        return m_serial;
    }

    public final boolean hasCreationDateTime() {
        return m_createDate != 0L;
    }

    public final long getCreationDateTime() {
        return m_createDate;
    }

    public final void setCreationDateTime(long date) {
        m_createDate = date;
    }

    /**
     * Clear the creation time, it is then reported as unknown
     */
    public final void clearCreationDateTime() {
        m_createDate = 0L;
    }

    @Override
    public String toString() {
        return "[Volume " + m_label + ",serial=0x" + Integer.toHexString(m_serial) + ",created=" + m_createDate + "]";
    }
}
