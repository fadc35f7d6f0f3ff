package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The debug information screen that the preferences' "More debug info" entry opens: the app's
 * versions and tokens (DebugPrefsFragment), which it can send by e-mail.
 */
public class DebugInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DebugPrefsFragment(this)).commit();
        }
    }
}
