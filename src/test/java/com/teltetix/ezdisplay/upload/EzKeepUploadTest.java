/*
 * Signs in to a separately started cloud process to obtain a token, then uploads a small zip with
 * the app's ProgressMultipartEntity. The upload goes over HttpURLConnection, which writes the
 * entity by hand. One test checks three things: a valid token is answered with success, the
 * listener's last progress equals the entity's content length, and the file is stored under the
 * account's folder. The other checks that an unknown token is refused.
 */
package com.teltetix.ezdisplay.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltetix.ezcastpro.R;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CloudStandInProcess;

/**
 * The EZNote export to EZKeep as EZNoteFragment.uploadZip sends it: the app's
 * ProgressMultipartEntity (zip file + sign-in token) posted to the portal host from
 * R.string.base_ezcast_url, which the hosts-file setting points at the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EzKeepUploadTest {
    /**
     * Shared by both tests; started once before the class and closed after it, and its storeDir is
     * where the accepted upload is looked for.
     */
    private static CloudStandInProcess cloud;

    /** The stand-in holds the account demo@example.com / demo (CloudStandIn.main). */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandInProcess.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    /** Signs in on the sign-in page and takes the UGC token the page hands to the app. */
    private static String signIn() throws Exception {
        // The form's answer page carries the token as "ugcToken":"..."; a regex cuts it out, and
        // the assertion prints the whole page if it is missing.
        HttpURLConnection c = (HttpURLConnection) new URL("https://auth.ezcast.com/v2/ezcast").openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The at sign is sent as %40 because the body is form-urlencoded.
            out.write("email=demo%40example.com&password=demo".getBytes(StandardCharsets.UTF_8));
        }
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("\"ugcToken\":\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /**
     * Set by post after the body is written, so it holds the length of the latest post only.
     */
    private static long bodyLength;

    /**
     * Builds a browser-compatible entity with a file part typed application/zip and a token string
     * part; the listener keeps only the latest byte count.
     */
    private static String post(String token, File zip, AtomicLong progress) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The upload path with type=ugc is appended to the base URL string resource, so the target
        // follows the app's own configuration.
        String url = context.getString(R.string.base_ezcast_url) + "/api/upload/package?&type=ugc";
        MultipartEntity entity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressListener() {
            @Override
            public void onStart(long total) {
            }

            @Override
            public void onProgress(long sent) {
                progress.set(sent);
            }
        });
        entity.addPart("file", new FileBody(zip, "application/zip"));
        entity.addPart("token", new StringBody(token));
        // written as HttpClient writes an entity: its Content-Type header, then writeTo
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setDoOutput(true);
        // The multipart boundary is part of the entity's Content-Type, so this header must come
        // from the entity for the server to split the parts.
        c.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream out = c.getOutputStream()) {
            entity.writeTo(out);
        }
        // Taken after writeTo, when progress has already reached its final value.
        bodyLength = entity.getContentLength();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signedInUploadIsKeptAndTheWholeBodyIsReported() throws Exception {
        File zip = File.createTempFile("EZNote", ".zip");
        // Seven bytes starting with the zip local-header signature PK 3 4.
        Files.write(zip.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        AtomicLong progress = new AtomicLong();

        String answer = post(signIn(), zip, progress);

        assertTrue(answer, answer.contains("\"status\":true"));
        // Progress must end at the whole entity length, so boundaries and the token part count as
        // well as the file bytes.
        assertEquals(bodyLength, progress.get());
        // Accepted uploads sit under keep/, then the percent-encoded account name, then the temp
        // file's own name.
        assertTrue(new File(cloud.storeDir, "keep/demo%40example.com/" + zip.getName()).isFile());
    }

    @Test
    public void uploadWithAnUnknownTokenIsRefused() throws Exception {
        File zip = File.createTempFile("EZNote", ".zip");
        // An empty temp file is enough here, since only the status in the answer is checked.
        String answer = post("not-a-token", zip, new AtomicLong());
        assertTrue(answer, answer.contains("\"status\":false"));
    }
}
