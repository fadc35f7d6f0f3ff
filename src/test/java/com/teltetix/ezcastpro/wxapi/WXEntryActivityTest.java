/*
 * Builds WXEntryActivity under Robolectric and feeds it a successful WeChat SendAuth response. It
 * checks that the activity posts exactly one AuthResultEvent on the default EventBus, carrying
 * type 1, result 0 and the auth code, and then finishes itself. The test registers itself as a
 * subscriber only around onResp, so it collects no other posts.
 */
package com.teltetix.ezcastpro.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.event.AuthResultEvent;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final List<AuthResultEvent> received = new ArrayList<>();

    /** Subscribes to the event type the login screens (WebViewerFragment, AccountLoginActivity) subscribe to. */
    @Subscribe
    public void onEventMainThread(AuthResultEvent event) {
        received.add(event);
    }

    @Test
    public void aWeChatSignInAnswerReachesTheLoginScreensSubscription() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // A success response (errCode 0) carrying the code auth-code-1.
        resp.errCode = 0;
        resp.code = "auth-code-1";

        EventBus.getDefault().register(this);
        try {
            // EventBus's default thread mode delivers on the posting thread, so the event is
            // already recorded before unregister runs, and the count below needs no wait.
            activity.onResp(resp);
        } finally {
            EventBus.getDefault().unregister(this);
        }

        assertEquals(1, received.size());
        AuthResultEvent event = received.get(0);
        // the screens exchange the code for a token only for type 1 with result 0
        assertEquals(1, event.getType());
        assertEquals(0, event.getResultCode());
        assertEquals("auth-code-1", event.getData());
        // Once it has passed the result on, the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
