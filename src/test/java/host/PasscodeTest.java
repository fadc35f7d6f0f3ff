/*
 * Connects to a receiver whose bitmask includes air control and whose passcode is 1234, taps the
 * web service, and answers the passcode dialog twice. A wrong code must show the refusal toast and
 * leave the cast screen closed, and the right one must open it. enter takes the newest dialog, and
 * editText searches its view tree for the field to type into.
 */
package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.service2.ServiceBitmask.ServiceType;
import testsupport.HttpClientTestRunner;

/**
 * The passcode gate: a receiver with air control that shows a passcode makes its host type it
 * before a service casts; a wrong code is refused, the right one starts the service.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class PasscodeTest {

    /** Types the code into the passcode dialog and taps its OK. */
    private static void enter(String code) {
        // Takes the most recently shown dialog, so enter must be called only after the passcode
        // dialog has appeared.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Depth-first: the loop runs only for a ViewGroup and returns the first EditText found
        // among its children in order; a leaf that is not an EditText gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aWrongPasscodeIsRefused() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("passcode", "1234");
        // ORs the air control bit into the receiver's bitmask and writes it as hex, the form this
        // option takes.
        options.put("ezcast.service.android", Integer.toHexString(0x13b4cf | ServiceType.SERVICE_AIR_CONTROL.getBitmask()));
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            Context context = RuntimeEnvironment.getApplication();
            String web = context.getString(ServiceType.SERVICE_WEB.getTextRes());
            String title = context.getString(R.string.title_passcode_message);
            assertTrue(host.runUntil(h -> h.findText(web) != null, 30_000));
            host.click(web);
            assertTrue("the host is asked for the passcode", host.runUntil(h -> h.findText(title) != null, 10_000));
            enter("4321");
            String refused = context.getString(R.string.message_incorrect_passcode);
            assertTrue(host.runUntil(h -> ShadowToast.showedToast(refused), 5_000));
            // runUntil gives false once the 2 s window ends, so the assertion holds if no cast
            // screen appears in that time.
            assertFalse("nothing is cast", host.runUntil(h -> h.onScreen("EzCastActivity"), 2_000));

            // The second try starts again from the service tap and waits for the passcode title
            // before typing.
            host.click(web);
            assertTrue(host.runUntil(h -> h.findText(title) != null, 10_000));
            enter("1234");
            assertTrue("the right code starts the service", host.runUntil(h -> h.onScreen("EzCastActivity"), 20_000));
        }
    }
}
