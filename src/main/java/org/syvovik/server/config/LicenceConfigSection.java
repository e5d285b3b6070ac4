package org.syvovik.server.config;

/**
 * Licence Configuration Section Class
 *
 * <p>Holds the licence key from the configuration. The public key that licences are verified
 * against is the product's own: it is not part of this build and no setting replaces it, so only
 * a licence signed for the product can pass.
 */
public class LicenceConfigSection extends ConfigSection {

    public static final String SectionName = "Licence";

    // Product edition that licences are issued for
    private static final String ProductEdition = "Enterprise";

    // Public key that licences are verified against, none is shipped with this build
    private static final byte[] PublicKey = new byte[0];

    // Licence key, base64 text
    private String m_licenceKey;

    public LicenceConfigSection(ServerConfiguration config) {
        super(SectionName, config);
    }

    public final boolean hasLicenceKey() {
        return m_licenceKey != null && m_licenceKey.length() > 0;
    }

    public final String getLicenceKey() {
        return m_licenceKey;
    }

    public final void setLicenceKey(String key) {
        m_licenceKey = key;
    }

    public final String getProductEdition() {
        return ProductEdition;
    }

    public final byte[] getPublicKey() {
        return PublicKey.clone();
    }
}
