/*
 * Tests AppConfig once it is bound to a context. Theme JSON inserted into the theme provider is
 * picked up and its listeners are notified once. A service's title, color and icon URL are read
 * from that JSON, and resetConfig drops it again.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * The service's toString matches the "photo" key under app_functions in the stored JSON.
     */
    enum Service {
        PHOTO;

        @Override
        public String toString() {
            return "photo";
        }
    }

    private static final Uri THEMES = Uri.parse("content://com.teltetix.ezcastpro.themeprovider/themeTable");

    @Test
    public void followsTheStoredReceiverThemeAndBuildsItsUrls() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance();
        config.bind(context);
        assertNull(config.getConfigJson());

        AtomicInteger changes = new AtomicInteger();
        config.addListener(changes::incrementAndGet);
        // stored as ThemeDataCallback stores the receiver's answer
        ContentValues values = new ContentValues();
        values.put("theme_data", "{\"md5\":\"1\",\"app_functions\":{\"photo\":{\"image\":\"img/photo.png\",\"name\":\"Pictures\",\"color\":\"#336699\"}}}");
        context.getContentResolver().insert(THEMES, values);
        // Idling the main looper runs the work the insert queued; after it, AppConfig holds the
        // new JSON and has called the listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes.get());
        String json = config.getConfigJson();
        assertEquals("Pictures", config.getServiceTitle(json, Service.PHOTO));
        assertEquals("#336699", config.getServiceColor(json, Service.PHOTO));
        // The icon URL joins the base passed in with the image path img/photo.png from the JSON.
        assertEquals("http://127.0.0.1/apptheme/img/photo.png",
                config.getServiceIconUrl(json, Service.PHOTO, "http://127.0.0.1/apptheme/"));

        config.resetConfig();
        // resetConfig's effect also shows only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(config.getConfigJson());
    }
}
