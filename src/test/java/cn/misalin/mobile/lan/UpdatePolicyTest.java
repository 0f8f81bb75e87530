/*
 * Plain JUnit checks of the three UpdatePolicy rules, each with a case that passes and cases just
 * outside it.
 */
package cn.misalin.mobile.lan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    @Test
    public void onlyAHigherVersionCodeIsNewer() {
        assertTrue(UpdatePolicy.newer(1, 2));
        // An equal versionCode is not an update.
        assertFalse(UpdatePolicy.newer(2, 2));
    }

    @Test
    public void aDigestIsSixtyFourHexDigits() {
        assertTrue(UpdatePolicy.validDigest("0123456789abcdef".repeat(4)));
        // One digit short is refused, and so is the right length made of a non-hex letter.
        assertFalse(UpdatePolicy.validDigest("0".repeat(63)));
        assertFalse(UpdatePolicy.validDigest("g".repeat(64)));
    }

    @Test
    public void archivesComeOnlyOverHttpsFromTheServersInstallFolder() {
        assertTrue(UpdatePolicy.trustedDownload("https://updates.example/install/app.apk"));
        // Rejected in turn: plain http, another host, a host that only begins with the server's
        // name, and a file outside /install/.
        for (String url : new String[] {"http://updates.example/install/app.apk",
                "https://other.example/install/app.apk", "https://updates.example.evil/install/app.apk",
                "https://updates.example/app.apk"}) {
            assertFalse(url, UpdatePolicy.trustedDownload(url));
        }
    }
}
