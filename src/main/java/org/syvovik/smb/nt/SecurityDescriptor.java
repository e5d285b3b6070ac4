package org.syvovik.smb.nt;

import java.util.ArrayList;
import java.util.List;

import org.syvovik.util.DataBuffer;

/**
 * Security Descriptor Class
 *
 * <p>An owner, a group and a discretionary access control list, written in the self-relative
 * form of MS-DTYP 2.4.6: the 20 byte header, then the owner SID, the group SID and the DACL.
 * SIDs are given in their string form, e.g. "S-1-1-0".
 */
public class SecurityDescriptor {

    // Control flags
    public static final int SelfRelative = 0x8000;
    public static final int DACLPresent  = 0x0004;

    // ACE types and flags
    public static final int AccessAllowed = 0x00;
    public static final int AccessDenied  = 0x01;
    public static final int ObjectInherit    = 0x01;
    public static final int ContainerInherit = 0x02;

    // Header, ACL header and ACE header lengths
    private static final int HeaderLen = 20;
    private static final int ACLHeaderLen = 8;
    private static final int ACEHeaderLen = 8;

    // Revisions
    private static final int Revision = 1;
    private static final int ACLRevision = 2;

    /**
     * Access control entry of the DACL
     */
    private static final class ACE {
        final int m_type;
        final int m_flags;
        final int m_mask;
        final byte[] m_sid;

        ACE(int type, int flags, int mask, byte[] sid) {
            m_type = type;
            m_flags = flags;
            m_mask = mask;
            m_sid = sid;
        }

        int length() {
            return ACEHeaderLen + m_sid.length;
        }
    }

    // Owner and group SIDs (binary form, null if not set) and the DACL (null if not present)
    private byte[] m_owner;
    private byte[] m_group;
    private List<ACE> m_dacl;

    /**
     * Class constructor
     *
     * @param owner String, owner SID or null
     * @param group String, group SID or null
     * @exception IllegalArgumentException A SID is not valid
     */
    public SecurityDescriptor(String owner, String group) {
        m_owner = owner != null ? parseSID(owner) : null;
        m_group = group != null ? parseSID(group) : null;
    }

    /**
     * Add an access control entry to the DACL, the DACL is present once an entry is added
     *
     * @param type int, AccessAllowed or AccessDenied
     * @param flags int, inheritance flags
     * @param mask int, access mask
     * @param sid String
     * @exception IllegalArgumentException The SID is not valid
     */
    public final void addAccessEntry(int type, int flags, int mask, String sid) {
        if (m_dacl == null)
            m_dacl = new ArrayList<>();
        m_dacl.add(new ACE(type, flags, mask, parseSID(sid)));
    }

    /**
     * Return the length of the descriptor in self-relative form
     *
     * @return int
     */
    public final int getLength() {
        int len = HeaderLen;
        if (m_owner != null)
            len += m_owner.length;
        if (m_group != null)
            len += m_group.length;
        if (m_dacl != null)
            len += getDACLLength();
        return len;
    }

    /**
     * Return the length of the DACL
     *
     * @return int
     */
    private int getDACLLength() {
        int len = ACLHeaderLen;
        for (ACE ace : m_dacl)
            len += ace.length();
        return len;
    }

    /**
     * Write the descriptor in self-relative form at the buffer position
     *
     * @param buf DataBuffer
     * @return int, the number of bytes written
     * @exception SaveException The buffer is too small
     */
    public final int saveDescriptor(DataBuffer buf) throws SaveException {

        // Check that the descriptor fits
        int len = getLength();
        if (buf.getAvailableLength() < len)
            throw new SaveException("Buffer too small for security descriptor, need " + len + ", have " + buf.getAvailableLength());

        // Offsets of the parts, from the start of the descriptor
        int offset = HeaderLen;
        int ownerOff = 0;
        int groupOff = 0;
        int daclOff = 0;

        if (m_owner != null) {
            ownerOff = offset;
            offset += m_owner.length;
        }
        if (m_group != null) {
            groupOff = offset;
            offset += m_group.length;
        }
        if (m_dacl != null)
            daclOff = offset;

        // Header: revision, reserved byte, control, owner, group, SACL and DACL offsets
        buf.putByte(Revision);
        buf.putByte(0);
        buf.putShort(SelfRelative | (m_dacl != null ? DACLPresent : 0));
        buf.putInt(ownerOff);
        buf.putInt(groupOff);
        buf.putInt(0);
        buf.putInt(daclOff);

        // Owner and group SIDs
        if (m_owner != null)
            buf.appendData(m_owner);
        if (m_group != null)
            buf.appendData(m_group);

        // DACL: revision, reserved byte, size, entry count, reserved word, then the entries
        if (m_dacl != null) {
            buf.putByte(ACLRevision);
            buf.putByte(0);
            buf.putShort(getDACLLength());
            buf.putShort(m_dacl.size());
            buf.putShort(0);

            for (ACE ace : m_dacl) {
                buf.putByte(ace.m_type);
                buf.putByte(ace.m_flags);
                buf.putShort(ace.length());
                buf.putInt(ace.m_mask);
                buf.appendData(ace.m_sid);
            }
        }
        return len;
    }

    /**
     * Convert a SID string ("S-1-authority-sub1-sub2...") to its binary form (MS-DTYP 2.4.2.2)
     *
     * @param sid String
     * @return byte[]
     * @exception IllegalArgumentException The SID is not valid
     */
    private static byte[] parseSID(String sid) {
        String[] parts = sid.split("-");
        if (parts.length < 3 || parts[0].equalsIgnoreCase("S") == false || parts.length - 3 > 15)
            throw new IllegalArgumentException("Invalid SID " + sid);

        try {
            int revision = Integer.parseInt(parts[1]);
            long authority = Long.parseLong(parts[2]);
            int subCount = parts.length - 3;
            if (revision != 1 || authority < 0 || authority > 0xFFFFFFFFFFFFL)
                throw new IllegalArgumentException("Invalid SID " + sid);

            // Revision, sub authority count, 48 bit big endian authority, little endian sub authorities
            byte[] bin = new byte[8 + subCount * 4];
            bin[0] = (byte) revision;
            bin[1] = (byte) subCount;
            for (int i = 0; i < 6; i++)
                bin[2 + i] = (byte) (authority >>> (8 * (5 - i)));

            for (int i = 0; i < subCount; i++) {
                long sub = Long.parseLong(parts[3 + i]);
                if (sub < 0 || sub > 0xFFFFFFFFL)
                    throw new IllegalArgumentException("Invalid SID " + sid);
                int pos = 8 + i * 4;
                bin[pos] = (byte) sub;
                bin[pos + 1] = (byte) (sub >>> 8);
                bin[pos + 2] = (byte) (sub >>> 16);
                bin[pos + 3] = (byte) (sub >>> 24);
            }
            return bin;
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid SID " + sid);
        }
    }

    @Override
    public String toString() {
        return "[SecurityDescriptor len=" + getLength() + ",dacl=" + (m_dacl != null ? m_dacl.size() + " entries" : "none") + "]";
    }
}
