package org.syvovik.smb.server.smbv2.config;

import org.syvovik.server.config.ConfigSection;
import org.syvovik.server.config.ServerConfiguration;

/**
 * SMBv2/3 Config Section Class
 */
public class SMBV2ConfigSection extends ConfigSection {

	// Section name
	public static final String SectionName = "SMBv2";

	// Minimum and maximum packet size
	public final static int MinSMBV2PacketSize = 64 * 1024;
	/**
	 * The bounds are 65536 and 8388608 bytes, and the default of 1050000 below falls between them.
	 */
	public final static int MaxSMBV2PacketSize = 8 * 1024 * 1024;
	
	//	Constants and defaults
	private int maxPacketSize = 1050000;
	
	//	Packet signing enable/disable
	private boolean m_packetSigning = false;
	
	/**
	 * Class constructor.
	 * 
	 * @param config ServerConfiguration
	 */
	public SMBV2ConfigSection(ServerConfiguration config) {
		super(SectionName, config);
	}
	
	/**
	 * Get the maximum packet size
	 *
	 * @return int
	 */
	public final int getMaximumPacketSize() {
		return maxPacketSize;
	}

	/**
	 * Check if packet signing is required for authenticated sessions
	 *
	 *  @return boolean
	 */
	public final boolean isPacketSigningRequired() {
		return m_packetSigning;
	}
	
	/**
	 * Set the maximum packet size
	 *
	 * @param maxSize int
	 * @return int	configuration status
	 */
	public final int setMaximumPacketSize(int maxSize) {
		// The size is stored as given, since these bounds are not applied here, and the call
		// always returns 2.
		maxPacketSize = maxSize;
		return 2;
	}

	/**
	 * Set the packet signing required flag
	 *
	 * @param reqSign boolean
	 * @return int	configuration status
	 */
	public final int setPacketSigningRequired(boolean reqSign) {
		// Signing starts off, so it is required only once this has been set true.
		m_packetSigning = reqSign;
		return 2;
	}
}
