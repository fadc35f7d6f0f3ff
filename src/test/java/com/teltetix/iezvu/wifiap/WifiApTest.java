/*
 * Runs WifiApService.connect against a StandInReceiver and steps through the fragment dialogs it
 * shows: a PopUp guide, closed with Back, and then WifiApDialogFragment, where an SSID and a
 * password are typed and submitted. The receiver's logged set_hotspot_ap.cgi request is then
 * parsed as a URI. The check expects the ssid in clear and the psk only after AES/CBC decryption.
 * The helper shown gives the topmost fragment for the polls, and unchecked lets a throwing log
 * read sit inside a poll condition.
 */
package com.teltetix.iezvu.wifiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.popupinfo.PopUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.service.WifiApService;
import testsupport.StandInReceiver;

/**
 * Job 31: the 3G/4G service shows its guide, then the hotspot dialog; the SSID and password given
 * are set on the receiver (set_hotspot_ap.cgi, the password encrypted with the code's own key).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiApTest {
    @Test
    public void theHotspotIsSetOnTheReceiver() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Activity main = Robolectric.buildActivity(Activity.class).setup().get();
            new WifiApService().connect(main, 0, receiver.device, null, null);
            // The dialogs appear asynchronously, so this polls until the topmost fragment is the
            // guide.
            StandInReceiver.await(() -> shown(main) instanceof PopUp, 5000);
            PopUp guide = (PopUp) shown(main);
            guide.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back skips the guide
            StandInReceiver.await(() -> shown(main) instanceof WifiApDialogFragment, 5000);

            DialogFragment dialog = (DialogFragment) shown(main);
            ((EditText) dialog.getView().findViewById(R.id.ssid_input)).setText("My Phone");
            ((EditText) dialog.getView().findViewById(R.id.password_input)).setText("secret1234");
            dialog.getView().findViewById(R.id.connect_button).performClick();
            // The log read throws checked exceptions, which the condition lambda cannot. unchecked
            // wraps them, and the poll waits for at least one logged line.
            StandInReceiver.await(() -> !unchecked(() -> receiver.log("set_hotspot_ap.cgi")).isEmpty(), 10000);

            Uri request = Uri.parse(receiver.log("set_hotspot_ap.cgi").get(0).replaceAll(".* GET ", "http://receiver"));
            assertEquals("My Phone", request.getQueryParameter("ssid"));
            // psk is not sent in clear; decrypting it with the same key and transform must give
            // back the typed password.
            assertEquals("secret1234", AppUtils.decrypt(request.getQueryParameter("psk"), "<PSK_ENCRYPTION_KEY>", "AES/CBC/PKCS5Padding"));
        }
    }

    /** The dialog on top. */
    private static android.app.Fragment shown(Activity activity) {
        java.util.List<android.app.Fragment> shown = activity.getFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the top one. On an empty list this
        // returns null, which makes the instanceof polls false instead of throwing.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static <T> T unchecked(java.util.concurrent.Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            // AssertionError is unchecked, so it leaves the lambda and fails the test with the
            // original cause attached.
            throw new AssertionError(e);
        }
    }
}
