package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltetix.iezvu.config.FeatureFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import app.auth.AppStorage;
import tracking.TrackerFactory;

/**
 * Events reach the tracker (its stand-in keeps them) only after the user agreed to the privacy terms;
 * a tracker with another id than the app's own or the default one is not held back.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Analytics.setTracker(null);
    }

    @Test
    public void eventsWaitForPrivacyConsent() {
        i8.b_2 tracker = TrackerFactory.create(context, Analytics.getDefaultTrackingId(), FeatureFlags.getTrackerConfig());
        Analytics.setTracker(tracker);

        AppStorage.setPrivacyAgreed(context, false);
        Analytics.sendEvent("Web", "Add bookmark", "http://page.example/");
        assertTrue(tracker.getHits().isEmpty());

        AppStorage.setPrivacyAgreed(context, true);
        Analytics.sendEvent("Web", "Add bookmark", "http://page.example/");
        assertEquals(1, tracker.getHits().size());
        Map<String, String> hit = tracker.getHits().get(0);
        assertEquals("Web", hit.get("category"));
        assertEquals("Add bookmark", hit.get("action"));
        assertEquals("http://page.example/", hit.get("label"));
        assertEquals("Demo", hit.get("cd1"));
    }

    @Test
    public void anotherTrackingIdIsNotHeldBack() {
        AppStorage.setPrivacyAgreed(context, false);
        i8.b_2 tracker = TrackerFactory.create(context, "UA-12345678-9", "");
        Analytics.sendEventWith("ezchannel", "media_count", "3", tracker);
        assertEquals(1, tracker.getHits().size());
    }
}
