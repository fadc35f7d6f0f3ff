package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.teltetix.ezcastpro.R;

import standin.CloudStandInProcess;
import testsupport.HttpClientTestRunner;

/**
 * The start-mode screen asks the cloud whether this app may start the companion screen service
 * (AppServiceQuery.php); the cloud stand-in refuses, so the screen shows the update hint and not
 * the launch hint. Its link opens the terms of use, and back asks before the app is left.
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

            // the terms of use open from their link and close again; back asks before leaving, OK leaves
            activity.findViewById(R.id.term_of_use_textview).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog terms = ShadowDialog.getLatestDialog();
            terms.findViewById(R.id.close_term_of_use).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(terms.isShowing());
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
