package org.syvovik.smb.server.smbv2.config;

import org.syvovik.server.config.ConfigSection;
import org.syvovik.server.config.ServerConfiguration;

/**
 * SMBv3 Config Section Class
 */
public class SMBV3ConfigSection extends ConfigSection {

	// Section name
	public static final String SectionName = "SMBv3";

	//	Encryption type to enable
	private int m_primaryEncryptionType = 1;
	/**
	 * The defaults are 1 for primary and 2 for secondary. The two fields are kept separately, and
	 * neither setter looks at the other.
	 */
	private int m_secondaryEncryptionType = 2;

	//	Disable SMB 3.x encryption
	private boolean m_encryptionDisabled = false;

	/**
	 * Class constructor.
	 * 
	 * @param config ServerConfiguration
	 */
	public SMBV3ConfigSection(ServerConfiguration config) {
		super(SectionName, config);
	}

	/**
	 * Get the primary encryption type
	 *
	 * @return int
	 */
	public final int getPrimaryEncryptionType() {
		return m_primaryEncryptionType;
	}

	/**
	 * Get the secondary encryption type
	 *
	 * @return int
	 */
	public final int getSecondaryEncryptionType() {
		return m_secondaryEncryptionType;
	}

	/**
	 * Check if encryption is disabled for SMB 3.x
	 *
	 *  @return boolean
	 */
	public final boolean isEncryptionDisabled() {
		// This is false unless setDisableEncryption(true) has been called, since the field starts
		// false.
		return m_encryptionDisabled;
	}

	/**
	 * Set the primary encryption type
	 *
	 * @param encr int
	 * @return int	configuration status
	 */
	public final int setPrimaryEncryptionType(int encr) {
		// The value is stored as given with no check. Like every setter in this section, it always
		// returns 2.
		m_primaryEncryptionType = encr;
		return 2;
	}

	/**
	 * Set the secondary encryption type
	 *
	 * @param encr int
	 * @return int	configuration status
	 */
	public final int setSecondaryEncryptionType(int encr) {
		m_secondaryEncryptionType = encr;
		return 2;
	}

	/**
	 * Set the disable encryption flag
	 *
	 * @param disEncr boolean
	 * @return int	configuration status
	 */
	public final int setDisableEncryption(boolean disEncr) {
		m_encryptionDisabled = disEncr;
		return 2;
	}
}
