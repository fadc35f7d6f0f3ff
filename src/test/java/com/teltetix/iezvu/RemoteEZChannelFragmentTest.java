/*
 * Adds RemoteEZChannelFragment to a bare activity with a StandInReceiver's device as its argument,
 * then clicks its next and volume-up buttons. It waits until the receiver has logged messages
 * naming the matching JSON-RPC methods. A new receiver named Lobby is opened before and closed
 * after each test.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.ezcastpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandInReceiver;

/**
 * The EZChannel portal's remote (RemoteEZChannelFragment over app.control.RemoteControl): its buttons reach
 * the receiver (the receiver stand-in) as JSON-RPC commands.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEZChannelFragmentTest {
    private StandInReceiver receiver;

    @Before
    public void setUp() throws Exception {
        receiver = new StandInReceiver("Lobby");
    }

    @After
    public void tearDown() {
        receiver.close();
    }

    /**
     * The name is matched with its quotes, so it counts only as a whole quoted string in some
     * message.
     */
    private boolean heard(String method) {
        for (String m : receiver.receiver.getMessages()) {
            if (m.contains("\"" + method + "\"")) return true;
        }
        return false;
    }

    @Test
    public void remoteButtonsReachTheReceiver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteEZChannelFragment fragment = new RemoteEZChannelFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.teltetix.iezvu.ezchannel.device_bundle_key", receiver.device);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists for the clicks.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.getView().findViewById(R.id.ezchannel_next).performClick();
        fragment.getView().findViewById(R.id.ezchannel_volume_up).performClick();
        // Both methods must be heard within 10 s, in either order.
        StandInReceiver.await(() -> heard("common.next_item") && heard("common.volume_up"), 10_000);
    }
}
