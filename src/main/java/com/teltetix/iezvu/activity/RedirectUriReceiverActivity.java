/*
 * Forwards the launching intent's data URI into AppAuthActivity's redirect intent, starts that
 * activity, and finishes itself.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.os.Bundle;

public class RedirectUriReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(AppAuthActivity.createRedirectIntent(this, getIntent().getData()));
        finish();
    }
}
