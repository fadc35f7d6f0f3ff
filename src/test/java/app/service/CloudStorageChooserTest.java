package app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.teltetix.iezvu.SafFragment;
import com.teltetix.iezvu.activity.DeviceActivity;
import com.teltetix.iezvu.activity.EzCastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 10 (cloud storage): the chooser offers Dropbox and the phone's own files; choosing the phone's
 * files reopens the cast screen for the SAF list, which opens the system file picker for pictures,
 * music and video; leaving the picker without a choice closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageChooserTest {
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.content + 1);
            setContentView(root);
        }
    }

    @Test
    public void thePhonesFilesOpenTheSystemPicker() {
        Activity main = Robolectric.buildActivity(Host.class).setup().get();
        Bundle extras = new Bundle();
        extras.putSerializable(DeviceActivity.CONNECTION_STATE_KEY, DeviceActivity.ConnectionState.CONNECTED);
        new CloudStorageService().launchApp(main, null, extras, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, chooser.getItems().length);  // no cloud storage app is installed
        chooser.clickOnItem(1);

        Intent reopened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EzCastActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(4096, reopened.getIntExtra("ezcast.servicebit.ezcastactivity.bundle", 0));

        Activity cast = Robolectric.buildActivity(Host.class, reopened).setup().get();
        new CloudStorageService().connect(cast, android.R.id.content + 1, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cast.getFragmentManager().findFragmentById(android.R.id.content + 1) instanceof SafFragment);
        ShadowActivity.IntentForResult picker = shadowOf(cast).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[]{"image/*", "audio/*", "video/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        shadowOf(cast).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cast.isFinishing());
    }
}
