package com.teltetix.iezvu.multiroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.service.MultiRoomService;
import testsupport.StandInReceiver;

/**
 * Job 30: the multi-room service shows the connected receiver's peers (the receiver answers with the
 * other receivers it knows, here the second stand-in); tapping a peer selects it.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiRoomTest {
    @Test
    public void theReceiversPeersAreListedAndSelectable() throws Exception {
        try (StandInReceiver lobby = new StandInReceiver("Lobby"); StandInReceiver receiver = new StandInReceiver()) {
            Activity main = Robolectric.buildActivity(Activity.class).setup().get();
            new MultiRoomService().connect(main, 0, receiver.device, null, null);
            StandInReceiver.await(() -> main.getFragmentManager().findFragmentByTag("") != null, 5000);
            DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("");
            ListView list = dialog.getView().findViewById(R.id.device_list);
            // Exactly one row: Lobby, the only other receiver.
            StandInReceiver.await(() -> list.getAdapter().getCount() == 1, 10000);

            android.view.View row = list.getAdapter().getView(0, null, list);
            assertEquals("Lobby", ((TextView) row.findViewById(R.id.name)).getText().toString());
            list.performItemClick(row, 0, 0);
            // The row is bound again from the adapter, so the check reads the adapter's selection
            // rather than the clicked view.
            row = list.getAdapter().getView(0, null, list);
            assertTrue(((CheckBox) row.findViewById(com.karumi.dexter.R.id.checkbox)).isChecked());
        }
    }

    /** Each showing of the list opens a link to the receiver, and the link closes when the screen pauses. */
    @Test
    public void theListsLinkClosesWhenTheScreenPauses() throws Exception {
        try (StandInReceiver lobby = new StandInReceiver("Lobby"); StandInReceiver receiver = new StandInReceiver()) {
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
            // Baselines are taken before connecting, so the waits compare increases rather than
            // absolute counts.
            int opened = lines(receiver, " hello /"), closed = lines(receiver, " link closed /");
            new MultiRoomService().connect(screen.get(), 0, receiver.device, null, null);
            StandInReceiver.await(() -> lines(receiver, " hello /") == opened + 1, 5000);

            // Pausing closes the first link and resuming opens a second, so hello rises by two and
            // link closed by one.
            screen.pause().resume();
            StandInReceiver.await(() -> lines(receiver, " hello /") == opened + 2, 5000);
            StandInReceiver.await(() -> lines(receiver, " link closed /") == closed + 1, 5000);
            screen.pause();
            StandInReceiver.await(() -> lines(receiver, " link closed /") == closed + 2, 5000);
        }
    }

    /** The receiver's log lines that hold the word. */
    private static int lines(StandInReceiver receiver, String word) {
        try {
            return receiver.log(word).size();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
