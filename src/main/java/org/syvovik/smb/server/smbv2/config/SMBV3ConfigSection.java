package org.syvovik.smb.server.smbv2.config;

import org.syvovik.server.config.ConfigSection;
import org.syvovik.server.config.ServerConfiguration;

/**
 * SMB V3 Specific Configuration Section
 *
 * @see org.syvovik.server.config.ConfigSection
 */
public class SMBV3ConfigSection extends ConfigSection {

    // Section name key
    public static final String SectionName = "SMBv3";

    /**
     * Encryption types are held as plain ints. Each setter replaces one of them independently of
     * the other.
     */
    private int m_primaryEncryptionType;
    private int m_secondaryEncryptionType;

    /**
     * Stored as a disabled flag, so false, the default, means encryption is on.
     */
    private boolean m_encryptionDisabled;

    /**
     * Class constructor
     *
     * @param config ServerConfiguration
     */
    public SMBV3ConfigSection( ServerConfiguration config) {
        super( SectionName, config);

        // Set the default encryption types
        m_primaryEncryptionType   = 1;
        // The defaults give the primary and secondary types different values.
        m_secondaryEncryptionType = 2;

        // Encryption is enabled by default
        m_encryptionDisabled      = false;
    }

    /**
     * Return the primary encryption type
     *
     * @return int
     */
    public final int getPrimaryEncryptionType() {
        return m_primaryEncryptionType;
    }

    /**
     * Return the secondary encryption type
     *
     * @return int
     */
    public final int getSecondaryEncryptionType() {
        return m_secondaryEncryptionType;
    }

    /**
     * Determine if SMB 3 encryption is disabled
     *
     * @return boolean
     */
    public final boolean isEncryptionDisabled() {
        return m_encryptionDisabled;
    }

    /**
     * Set the primary encryption type
     *
     * @param primaryEncryption int
     * @return int
     */
    public final int setPrimaryEncryptionType(int primaryEncryption) {
        m_primaryEncryptionType = primaryEncryption;
        // Returns 2 for every value passed in.
        return 2;
    }

    /**
     * Set the secondary encryption type
     *
     * @param secondaryEncryption int
     * @return int
     */
    public final int setSecondaryEncryptionType(int secondaryEncryption) {
        m_secondaryEncryptionType = secondaryEncryption;
        // Returns 2 for every value passed in.
        return 2;
    }

    /**
     * Set the disable encryption flag
     *
     * @param disEnc boolean
     * @return int
     */
    public final int setDisableEncryption( boolean disEnc) {
        m_encryptionDisabled = disEnc;
        // Returns 2 for every value passed in.
        return 2;
    }
}
