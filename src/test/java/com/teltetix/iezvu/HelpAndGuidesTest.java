/*
 * One test walks three screens in turn, each found through the PopUp fragment its activity shows.
 * It pages the connect guide to its last picture and clicks the finish button visible there, then
 * presses Back on the permission guide's dialog. Finally it starts HelpActivity2 once with a
 * refused key and once with an accepted one, and reads the launcher intent and URL from the
 * second.
 */
package com.teltetix.iezvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.HelpActivity2;
import com.teltetix.iezvu.devicelist.ConnectGuideActivity;
import com.teltetix.iezvu.popupinfo.PopUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 35: the connect guide pages through its pictures and its finish button on the last page
 * closes it; the permission guide closes on back; the help page opens only with its key, then
 * hands the help URL to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndGuidesTest {
    @Test
    public void guidesPageAndCloseAndTheHelpPageKeepsItsKey() {
        Activity guide = Robolectric.buildActivity(ConnectGuideActivity.class).setup().get();
        PopUp popUp = popUp(guide);
        ViewPager pager = popUp.getView().findViewById(R.id.guide_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages.
        pager.setCurrentItem(2);
        View finish = null;
        // The pager keeps several pages as children at once, so the finish button is taken from
        // whichever child shows it; if none does, finish stays null and the click throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.finish_button);
            if (button.getVisibility() == View.VISIBLE) finish = button;
        }
        finish.performClick();
        assertTrue(guide.isFinishing());

        Activity permission = Robolectric.buildActivity(PermissionGuide.class).setup().get();
        PopUp pictures = popUp(permission);
        pictures.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(permission.isFinishing());

        // With key "0" the activity finishes during setup and starts nothing, even though its
        // message is well formed.
        Activity refused = Robolectric.buildActivity(HelpActivity2.class, new Intent().putExtra("key", "0")
                .putExtra("msg", "[{\"type\":\"ad\",\"msg\":\"{}\"}]")).setup().get();
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The msg extra is a JSON array whose inner msg field is itself a JSON string; its topic
        // ends up as a query parameter of the help URL.
        Activity help = Robolectric.buildActivity(HelpActivity2.class, new Intent().putExtra("key", "98811783")
                .putExtra("msg", "[{\"type\":\"ad\",\"msg\":\"{\\\"topic\\\":\\\"mirror\\\"}\"}]")).setup().get();
        Intent launcher = shadowOf(help).getNextStartedActivity();
        // The regex drops everything up to the last dot, so only the simple class name is
        // compared.
        assertEquals("StartUpActivity", launcher.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // The URL is nested: an Intent under "web shared bundle" carries it as EXTRA_TEXT.
        String url = launcher.<Intent>getParcelableExtra("web shared bundle").getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url, url.startsWith("https://www.vendor.example/adb.php?") && url.contains("topic=mirror"));
    }

    /**
     * Returns the first fragment that is a PopUp, or null if there is none.
     */
    private static PopUp popUp(Activity activity) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof PopUp) return (PopUp) f;
        }
        return null;
    }
}
