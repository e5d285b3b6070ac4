/*
 * Exercises LicenseInfo by building licences in memory with license3j, writing them out as Base64
 * text and handing that text to LicenseInfo.parse, the same path a licence string takes into the
 * product. The tests expect three things. Text that is not a licence parses to null. verify
 * accepts a licence only when it is signed by the matching key and carries every required feature
 * with a non-empty value. isExpired follows the licence's expiry date. Each test makes its own RSA
 * key pairs, so no shared state links the tests.
 */
package org.syvovik.smb.server.smbv2.licence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseWriter;

import org.junit.jupiter.api.Test;

/**
 * Licence rules of LicenseInfo. Every key pair here is made by the test for the test alone; the
 * product trusts none of them.
 */
class LicenseInfoTest {

    /**
     * Arguments are name/value pairs, each becoming a string feature; the loop needs i + 1 <
     * length, so an odd trailing name is dropped, e.g. three arguments give one feature.
     */
    static License licence(String... features) {
        License lic = new License();
        for (int i = 0; i + 1 < features.length; i += 2)
            lic.add(Feature.Create.stringFeature(features[i], features[i + 1]));
        return lic;
    }

    /**
     * The six features the tests treat as a complete licence; the missing-feature case below drops
     * ProductVersion from this set.
     */
    static License fullLicence() {
        return licence("RegisteredTo", "Test", "CompanyName", "Test Co", "CompanyAddress", "Street 1",
                "EMail", "t@example.org", "ProductEdition", "JavaFileServer-Enterprise", "ProductVersion", "1.0");
    }

    static String base64(License lic) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Base64 is the text form the tests pass to parse.
        new LicenseWriter(out).write(lic, IOFormat.BASE64);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void textThatIsNotALicenceGivesNull() {
        assertNull(LicenseInfo.parse("this is not a licence"));
    }

    @Test
    void signatureMustMatchThePublicKey() throws Exception {
        LicenseKeyPair signer = LicenseKeyPair.Create.from("RSA", 2048);
        LicenseKeyPair other = LicenseKeyPair.Create.from("RSA", 2048);
        License lic = fullLicence();

        // The licence parses but carries no signature, so verify must fail for any key.
        assertFalse(LicenseInfo.parse(base64(lic)).verify(other.getPublic()), "unsigned licence");

        lic.sign(signer.getPair().getPrivate(), "SHA-512");
        // The licence is written out again after signing so the signature is part of the parsed
        // text.
        LicenseInfo info = LicenseInfo.parse(base64(lic));
        assertFalse(info.verify(other.getPublic()));
        assertTrue(info.verify(signer.getPublic()));
    }

    @Test
    void requiredFeaturesMustBePresentAndNotEmpty() throws Exception {
        LicenseKeyPair signer = LicenseKeyPair.Create.from("RSA", 2048);

        // ProductVersion is swapped for Capacity, so an extra feature does not stand in for a
        // missing one; the signature is valid, so the refusal comes from the feature rule alone.
        License missing = licence("RegisteredTo", "Test", "CompanyName", "Test Co", "CompanyAddress", "Street 1",
                "EMail", "t@example.org", "ProductEdition", "JavaFileServer-Enterprise", "Capacity", "5");
        missing.sign(signer.getPair().getPrivate(), "SHA-512");
        assertFalse(LicenseInfo.parse(base64(missing)).verify(signer.getPublic()));

        // CompanyName is present but empty, which the test expects verify to refuse like a missing
        // feature.
        License empty = licence("RegisteredTo", "Test", "CompanyName", "", "CompanyAddress", "Street 1",
                "EMail", "t@example.org", "ProductEdition", "JavaFileServer-Enterprise", "ProductVersion", "1.0");
        empty.sign(signer.getPair().getPrivate(), "SHA-512");
        assertFalse(LicenseInfo.parse(base64(empty)).verify(signer.getPublic()));
    }

    @Test
    void expiryFollowsTheExpiryDate() throws Exception {
        assertFalse(LicenseInfo.parse(base64(fullLicence())).isExpired(), "no expiry date");

        License past = fullLicence();
        // 86400000 ms is one day (24 × 60 × 60 × 1000), far enough from now that the short run of
        // the test cannot change the outcome.
        past.setExpiry(new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(LicenseInfo.parse(base64(past)).isExpired());

        License future = fullLicence();
        future.setExpiry(new Date(System.currentTimeMillis() + 86400000L));
        assertFalse(LicenseInfo.parse(base64(future)).isExpired());
    }
}
