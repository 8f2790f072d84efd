/*
 * Tests ClientVersionResponse.PARSER: a check without latest parses with a null release, and a
 * full latest object fills the release fields. A latest object that lacks a required field makes
 * the parse throw IllegalStateException.
 */
package app.ixlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientVersionResponseTest {
    @Test
    public void parsesTheCheckWithAndWithoutALatestRelease() throws Exception {
        JSONObject check = new JSONObject().put("platform", "android").put("current_version_code", 180)
                .put("update_available", true);
        ClientVersionResponse none = ClientVersionResponse.PARSER.parse(check);
        assertNull(none.getLatest());
        check.put("latest", new JSONObject().put("version_name", "1.9.0").put("version_code", 190)
                .put("download_url", "https://cdn.test/app.apk").put("package_sha256", "ABCD"));
        ClientReleaseInfo latest = ClientVersionResponse.PARSER.parse(check).getLatest();
        assertEquals("1.9.0", latest.getVersionName());
        // version_code is read as a long, so the expected value is 190L.
        assertEquals(190L, latest.getVersionCode());
        // The uppercase hash that was sent comes back lowercased.
        assertEquals("abcd", latest.getPackageSha256());
    }

    @Test
    public void aLatestReleaseWithoutItsRequiredFieldsFailsTheParse() throws Exception {
        JSONObject check = new JSONObject().put("latest", new JSONObject().put("version_name", "1.9.0"));
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> ClientVersionResponse.PARSER.parse(check));
        // The message names download_url, one of the fields absent here.
        assertTrue(error.getMessage().contains("download_url"));
        check.put("latest", new JSONObject().put("download_url", "https://cdn.test/app.apk"));
        // Having download_url but no version name or code still fails.
        assertThrows(IllegalStateException.class, () -> ClientVersionResponse.PARSER.parse(check));
    }
}
