/*
 * Connects to a receiver with default options, then polls until the receiver's request log shows
 * the MAC query and one of its upload files carries appInfo.json. read turns a missing file into
 * an empty string, so the poll can begin before either file exists.
 */
package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import testsupport.HttpClientTestRunner;

/**
 * On connect from the device list, a receiver without air control (the stand-in's default bitmask)
 * is asked for its MAC and gets the phone's appInfo.json upload.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ConnectReportTest {

    @Test
    public void theConnectedReceiverGetsThePhonesInfo() throws Exception {
        Map<String, String> options = new HashMap<>();
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            // The map starts empty, so this relies on AppHost having put the output directory
            // under "out".
            File out = new File(options.get("out"));
            // Both must hold in the same pass: the log has the MAC request, and at least one file
            // named upload-… holds appInfo.json as its multipart filename.
            assertTrue(host.runUntil(h -> read(new File(out, "receiver.log")).contains("GET /cgi-bin/get_my_mac.cgi")
                    && out.list((dir, name) -> name.startsWith("upload-") && read(new File(dir, name)).contains("filename=\"appInfo.json\"")).length > 0, 10_000));
        }
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // Wrapped unchecked because read is called from lambdas inside runUntil's condition.
            throw new UncheckedIOException(e);
        }
    }
}
