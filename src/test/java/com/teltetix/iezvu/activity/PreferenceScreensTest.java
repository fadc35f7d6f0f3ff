package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.debug.DebugInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.DebugHistory;
import app.service.PreferenceService;
import com.teltetix.ezdisplay.helper.NotificationHelper;
import testsupport.StandInReceiver;

/**
 * Job 34: the preference service opens the preference screen with the connected receiver's name;
 * the debug history screen lists what the app recorded (newest first) and clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {
    @Test
    public void preferencesOpenForTheReceiverAndTheDebugHistoryListsAndClears() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Activity main = Robolectric.buildActivity(Activity.class).setup().get();
            new PreferenceService().connect(main, 0, receiver.device, null, null);
            Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(EzCastPreferenceActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("Meeting Room", opened.getStringExtra("hostname"));
            Robolectric.buildActivity(EzCastPreferenceActivity.class, opened).setup();

            DebugHistory.saveAndShow(main, new DebugInfo("Connectivity", "connected"), NotificationHelper.NotificationId.NOTIFICATION_EZCAST_CONNECTIVITY);
            DebugHistory.saveAndShow(main, new DebugInfo("FCM", "token : none"), NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
            Activity history = Robolectric.buildActivity(DebugHistoryActivity.class).setup().get();
            RecyclerView list = history.findViewById(R.id.rvDebugInfo);
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("FCM", ((TextView) list.getChildAt(0).findViewById(R.id.tv_debuginfo_title)).getText().toString());

            Button clear = (Button) ((android.view.ViewGroup) list.getParent()).getChildAt(1);
            clear.performClick();
            assertEquals(0, list.getAdapter().getItemCount());
        }
    }
}
