package com.teltetix.iezvu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.RemoteControlFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.service.SettingService;
import testsupport.StandInReceiver;

/**
 * Job 29: the settings page (as the main screen opens it through SettingService) sends its D-pad to
 * the receiver; the six-key remote sends its keys on the receiver's own link.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {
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
    public void padAndRemoteKeysReachTheReceiver() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Host main = Robolectric.buildActivity(Host.class).setup().get();
            new SettingService().connect(main, android.R.id.content + 1, receiver.device, new Bundle(), null);
            StandInReceiver.await(() -> main.getFragmentManager().findFragmentById(android.R.id.content + 1) != null, 5000);
            main.findViewById(R.id.button_up).performClick();
            StandInReceiver.await(() -> !unchecked(() -> receiver.log("ezcast.remote_key")).isEmpty(), 10000);
            assertTrue(receiver.log("ezcast.remote_key").get(0).contains("up"));

            Bundle args = new Bundle();
            args.putParcelable("projector_info", ((PigeonDeviceInfo) receiver.device).getProjectorInfo());
            Fragment remote = new RemoteControlFragment();
            remote.setArguments(args);
            main.getFragmentManager().beginTransaction().replace(android.R.id.content + 1, remote).commitNow();
            remote.getView().findViewById(R.id.btnEsc).performClick();
            StandInReceiver.await(() -> !unchecked(() -> receiver.log("key {\"key\":15}")).isEmpty(), 10000); // 15: Esc
        }
    }

    private static <T> T unchecked(java.util.concurrent.Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
