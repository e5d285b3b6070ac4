package org.syvovik.smb.server.smbv2.licence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

/**
 * License Information Class
 */
public final class LicenseInfo {

    // Required feature names
    private static final String[] featureNames = { "RegisteredTo", "CompanyName", "CompanyAddress", "EMail", "ProductEdition", "ProductVersion" };

    // Parsed license
    private License license;

    /**
     * Parse the license string, and return a license info object, or null if the string cannot be parsed.
     *
     * @param licenseText String
     * @return LicenseInfo
     */
    public static final LicenseInfo parse( String licenseText) {

        // Stays null unless a license is read successfully.
        LicenseInfo licInfo = null;

        // Any failure, including a null licenseText or malformed base64 text, is swallowed, and
        // the method then returns null.
        try {

            // Create a stream using the license text
            ByteArrayInputStream inBuf = new ByteArrayInputStream(licenseText.getBytes(StandardCharsets.UTF_8));
            License lic;

            // Parse the license
            if ((lic = new LicenseReader(inBuf).read(IOFormat.BASE64)) != null)
                licInfo = new LicenseInfo( lic);
        }
        catch (Exception ex) {
        }

        // Null means the text could not be read as a license.
        return licInfo;
    }

    /**
     * Class constructor
     *
     * @param lic License
     */
    private LicenseInfo( License lic) {
        license = lic;
    }

    /**
     * Check if the license is expired
     *
     * @return boolean
     */
    public final boolean isExpired() {
        // A license without an expiryDate feature is treated as never expiring.
        if ( license == null || license.get("expiryDate") == null)
            return false;

        // Return the expired state of the license
        return license.isExpired();
    }

    /**
     * Verify the license using the public key
     *
     * @param publicKey byte[]
     * @return boolean
     */
    public final boolean verify( byte[] publicKey) {

        // Check the license signature using the public key
        if ( license.isOK( publicKey) == false)
            return false;

        // Check the license has all the required information recorded
        Map<String, Feature> features = license.getFeatures();
        // The signature has already passed at this point. Having fewer features than required
        // names fails early, while extra features such as Capacity or OEMName are allowed.
        if ( features == null || features.size() < featureNames.length)
            return false;

        // Check the license elements
        for ( String featureName : featureNames) {

            // Check the current feature
            Feature feature = features.get( featureName);
            // Each required name must be present by exact key.
            if ( feature == null)
                return false;

            String valStr = feature.valueString();
            // A required feature with an empty value fails verification just like a missing one.
            if ( valStr == null || valStr.length() == 0)
                return false;
        }

        // Looks like a valid license
        return true;
    }

    /**
     * Return the license registered to string
     *
     * @return String
     */
    public final String getRegisteredTo() {

        // Each getter returns null, or 0 for capacity, when its feature is absent.
        Feature feature = license.get("RegisteredTo");
        if ( feature != null)
            return feature.getString();
        return null;
    }

    /**
     * Return the license capacity
     *
     * @return int
     */
    public final int getCapacity() {

        Feature feature = license.get("Capacity");
        if ( feature != null)
            return feature.getInt();
        return 0;
    }

    /**
     * Return the company name for the license
     *
     * @return String
     */
    public final String getCompanyName() {

        Feature feature = license.get("CompanyName");
        if ( feature != null)
            return feature.getString();
        return null;
    }

    /**
     * Return the license email address
     *
     * @return String
     */
    public final String getEmail() {

        Feature feature = license.get("EMail");
        if ( feature != null)
            return feature.getString();
        return null;
    }

    /**
     * Return the product name/edition
     *
     * @return String
     */
    public final String getProductEdition() {

        Feature feature = license.get("ProductEdition");
        if ( feature != null)
            return feature.getString();
        return null;
    }

    /**
     * Return the product version
     *
     * @return String
     */
    public final String getProductVersion() {

        Feature feature = license.get("ProductVersion");
        if ( feature != null)
            return feature.getString();
        return null;
    }

    /**
     * Return the OEM name
     *
     * @return String
     */
    public final String getOemName() {

        Feature feature = license.get("OEMName");
        if ( feature != null)
            return feature.getString();
        return null;
    }

    /**
     * Return the allowed filesystems
     *
     * @return String
     */
    public final String getAllowedFilesystems() {

        Feature feature = license.get("AllowedFilesystems");
        if ( feature != null)
            return feature.getString();
        return null;
    }

    /**
     * Return the expiry date
     *
     * @return Date
     */
    public final Date getExpiryDate() {

        Feature feature = license.get("expiryDate");
        if ( feature != null)
            return feature.getDate();
        return null;
    }

    /**
     * Check if the license is an OEM license
     *
     * @return boolean
     */
    public final boolean isOem() {
        // The match on the -OEM suffix of the edition name is case sensitive.
        return getProductEdition().endsWith("-OEM");
    }
}
