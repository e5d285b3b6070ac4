package org.syvovik.smb.server.smbv2;

import org.syvovik.smb.dcerpc.UUID;

/**
 * 128bit File Id Class
 *
 * <p>Contains the low/high 64bit values for the file id.
 */
public final class FileIdentifier extends UUID {

    /**
     * Class constructor for an empty file id
     */
    public FileIdentifier() {
        setUsingLongs(0L, 0L);
    }

    /**
     * Class constructor
     *
     * @param buf byte[]
     * @param off int
     */
    public FileIdentifier(byte[] buf, int off) {
        super(buf, off);
    }

    /**
     * Class constructor
     *
     * @param fid int
     */
    public FileIdentifier(int fid) {
        // The int is sign-extended, so -1 gives a low long of all ones. The high long is 0.
        setUsingLongs(fid, 0L);
    }

    /**
     * Return a 32bit file id from the 128bit file id
     *
     * @return int
     */
    public final int getLowId() {
        // Returns -1 for an invalid id. The cast keeps only the low 32 bits of the low long.
        if (isValid() == false)
            return -1;
        return (int) getLowLong();
    }

    /**
     * Set the file id values from integers
     *
     * @param high  int
     * @param low   int
     * @param third int
     */
    public final void setIds(int high, int low, int third) {
        long longHigh = high;
        // low is sign-extended before the add, so a negative low borrows from high: high 1 and low
        // -1 give 0xFFFFFFFF. third is sign-extended into the second long the same way.
        longHigh = (longHigh << 32) + low;
        setUsingLongs(longHigh, third);
    }

    /**
     * Check if every bit of the file id is set, the id that refers to the file of the previous
     * request in a compound request
     *
     * @return boolean
     */
    public final boolean isAllBits() {
        return isValid() == false;
    }

    /**
     * Check if two file ids are equal
     *
     * @param fid FileIdentifier
     * @return boolean
     */
    public final boolean compareTo(FileIdentifier fid) {
        return fid != null && java.util.Arrays.equals(getBytes(), fid.getBytes());
    }
}
