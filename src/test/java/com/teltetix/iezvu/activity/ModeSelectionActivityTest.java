package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.teltetix.ezcastpro.R;

import standin.CloudStandInProcess;
import testsupport.HttpClientTestRunner;

/**
 * The start-mode screen asks the cloud whether this app may start the companion screen service
 * (AppServiceQuery.php); the cloud stand-in refuses, so the screen shows the update hint and not
 * the launch hint.
 */
@RunWith(HttpClientTestRunner.class)
public class ModeSelectionActivityTest {

    @Test
    public void theRefusedServiceQueryShowsTheUpdateHint() throws Exception {
        try (CloudStandInProcess cloud = CloudStandInProcess.start()) {
            ModeSelectionActivity activity = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get();
            TextView hint = activity.findViewById(R.id.ezscreen_service_name);
            String update = activity.getString(R.string.ezscreen_update_hint);
            long end = System.currentTimeMillis() + 15_000;
            while (!update.contentEquals(hint.getText()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(update, hint.getText().toString());
        }
    }
}
