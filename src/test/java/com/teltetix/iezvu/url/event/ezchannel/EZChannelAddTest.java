package com.teltetix.iezvu.url.event.ezchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.teltetix.iezvu.activity.EzChannelShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import host.AppHost;
import standin.CloudStandInProcess;
import testsupport.HttpClientTestRunner;

/**
 * A link shared from another app is added to EZChannel: the system starts the app's share target
 * (EzChannelShareActivity), whose "Add to EZChannel" sends it with the channel sign-in token to the channel
 * cloud (the cloud stand-in), which keeps it for that account; without a valid token the cloud's answer
 * is read as NO_TOKEN, which makes EZChannelHelper ask the user to sign in. (EZChannelAdd sends through
 * DefaultHttpClient, hence HttpClientTestRunner.)
 */
@RunWith(HttpClientTestRunner.class)
public class EZChannelAddTest {
    /** The channel sign-in that EZChannelLogin's page performs: the token comes back on the redirect. */
    private static String signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://channel.ezcast.com/ez/auth/login/redirect?login_redirect_url="
                + "ezchannel://ezcast.app/login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=demo%40example.com&password=demo".getBytes(StandardCharsets.UTF_8));
        }
        String location = c.getHeaderField("Location");
        return location.substring(location.indexOf("token=") + 6);
    }

    private static EZChannelAdd.AddResult add(String token, String url) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url", url);
        bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name", "Shared video");
        bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.type", "web");
        bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.from", "share");
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<EZChannelAdd.AddResult> result = new AtomicReference<>();
        EZChannelAdd add = new EZChannelAdd(context);
        add.setCallback(new EZChannelAdd.ResultCallback() {
            @Override
            public void onResult(EZChannelAdd.AddResult r) {
                result.set(r);
                done.countDown();
            }
        });
        add.add(token, bundle);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void aSharedLinkReachesTheSignedInChannelThroughTheShareTarget() throws Exception {
        try (AppHost host = new AppHost()) {
            Context context = RuntimeEnvironment.getApplication();
            String token = signIn();
            EZChannelLogin.saveToken(context, token); // as the channel's sign-in page leaves it
            // another app shares a text with a link; the system starts the app's share target
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Shared video https://videos.example.org/watch/42");
            List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(share, 0);
            assertEquals(1, targets.size());
            share.setClassName(context, targets.get(0).activityInfo.name);
            host.current = Robolectric.buildActivity(Class.forName(targets.get(0).activityInfo.name).asSubclass(Activity.class), share)
                    .setup().get();
            assertTrue(host.runUntil(h -> h.findText("Add to EZChannel") != null, 10_000));
            host.click("Add to EZChannel");
            assertTrue(host.runUntil(h -> h.current.isFinishing(), 20_000));

            HttpURLConnection c = (HttpURLConnection) new URL("https://channel.ezcast.com/?token=" + token).openConnection();
            try (InputStream in = c.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("1 movies"));
            }
        }
    }

    @Test
    public void aTextShareWithoutTextIsTurnedAwayAsAnInvalidLink() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        Activity activity = Robolectric.buildActivity(EzChannelShareActivity.class, share).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Invalid url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownTokenIsReadAsNoToken() throws Exception {
        try (CloudStandInProcess cloud = CloudStandInProcess.start()) {
            assertEquals(EZChannelAdd.AddResult.NO_TOKEN, add("expired", "https://videos.example.org/watch/42"));
        }
    }
}
