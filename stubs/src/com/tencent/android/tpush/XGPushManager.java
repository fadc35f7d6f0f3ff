package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for XGPushManager of the Tencent push SDK (com.tencent.android.tpush), which no registry serves:
 * only the members the app calls. There is no push service on this machine. As in the SDK, an activity
 * opened from a push notification finds the click in its intent: here the "custom_content" extra; an
 * activity started any other way gets null.
 */
public class XGPushManager {
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        String content = intent == null ? null : intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        return content == null ? null : new XGPushClickedResult(content);
    }

    public static void onActivityStoped(Activity activity) {
    }
}
