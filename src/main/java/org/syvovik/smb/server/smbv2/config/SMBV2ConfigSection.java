package org.syvovik.smb.server.smbv2.config;

import org.syvovik.server.config.ConfigSection;
import org.syvovik.server.config.ServerConfiguration;

/**
 * SMB V2 Specific Configuration Section
 *
 * @see org.syvovik.server.config.ConfigSection
 */
public class SMBV2ConfigSection extends ConfigSection {

    // Section name key
    public static final String SectionName = "SMBv2";

    // SMB V2 max packet size
    public static final int MinSMBV2PacketSize  = 64 * 1024;       // 64 Kbytes
    /**
     * The bounds are 65536 and 8388608 bytes. setMaximumPacketSize stores its argument as given.
     */
    public static final int MaxSMBV2PacketSize  = 8 * 1024 * 1024; // 8 Mb

    private int m_maxPacketSize;
    private boolean m_packetSigning;

    /**
     * Class constructor
     *
     * @param config ServerConfiguration
     */
    public SMBV2ConfigSection( ServerConfiguration config) {
        // The defaults set below are a 1050000 byte packet limit, which lies between the two
        // bounds, and packet signing not required.
        super( SectionName, config);

        // Set the default maximum packet size that we can accept from the client
        m_maxPacketSize = 1050000;
        m_packetSigning = false;
    }

    /**
     * Return the maximum packet size supported by the server for SMB V2 (bytes)
     *
     * @return int
     */
    public final int getMaximumPacketSize() {
        return m_maxPacketSize;
    }

    /**
     * Determine if packet level signing is required
     *
     * @return boolean
     */
    public final boolean isPacketSigningRequired() {
        return m_packetSigning;
    }

    /**
     * Set the maximum packet size supported by the server for SMB V2 (bytes)
     *
     * @param maxSize int
     * @return int
     */
    public final int setMaximumPacketSize(int maxSize) {
        m_maxPacketSize = maxSize;
        // Returns 2 for every size passed in.
        return 2;
    }

    /**
     * Set the packet signing required flag
     *
     * @param enaSigning boolean
     * @return int
     */
    public final int setPacketSigningRequired(boolean enaSigning) {
        m_packetSigning = enaSigning;
        // Returns 2 whatever flag is passed in.
        return 2;
    }
}
