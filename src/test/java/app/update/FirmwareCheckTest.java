/*
 * Starts CloudStandInProcess once for the whole class and sends firmware-check queries to it over
 * HTTPS with a plain URLConnection, parsing each JSON answer with Gson into UpgradeInfo. One case
 * asks with an older version and then downloads the image named in the OTA info; the other asks
 * with the current version. The process is shared by both cases and closed after the last one.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import standin.CloudStandInProcess;

/**
 * The firmware check as IEzVuActivity.fetchFwOtaInfo makes it (api.ezcast.com/api/firmware/check/info
 * with vendor, firmware_version and device_id) reaches the cloud stand-in through the hosts-file
 * setting over HTTPS, and the answer is read with the app's UpgradeInfo/OtaInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    private static CloudStandInProcess cloud;

    /** The stand-in holds firmware 2.0.0 for OTA vendor "standin" (CloudStandIn.main). */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandInProcess.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    private static UpgradeInfo check(String version) throws Exception {
        // Only the version changes between calls; it goes into the query without escaping, and
        // dotted version numbers contain no characters that would need it.
        URL url = new URL("https://api.ezcast.com/api/firmware/check/info?vendor=standin&firmware_version=" + version
                + "&device_id=00:11:22:33:44:55");
        return new Gson().fromJson(read(url), UpgradeInfo.class);
    }

    private static String read(URL url) throws Exception {
        URLConnection c = url.openConnection();
        // Five-second connect and read timeouts make an unreachable process fail the case instead
        // of hanging it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and decoded as UTF-8; the same helper serves both the JSON
            // answer and the image download.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void olderFirmwareGetsAnUpgradeWhoseImageCanBeFetched() throws Exception {
        // 1.10.3 is below the held 2.0.0, so an upgrade to 2.0.0 is expected, and it is not
        // forced.
        UpgradeInfo info = check("1.10.3");
        assertTrue(info.getUpgrade());
        assertEquals("2.0.0", info.getLatest_version());
        assertFalse(info.getOTAInfo().isForceOTA());
        // The image URL comes from the answer itself, and its body must be the exact text the
        // process serves for 2.0.0.
        assertEquals("firmware 2.0.0", read(new URL(info.getOTAInfo().getOTAFwFile())));
    }

    @Test
    public void currentFirmwareGetsNoUpgrade() throws Exception {
        // Asking with the held version itself yields no upgrade.
        assertFalse(check("2.0.0").getUpgrade());
    }
}
