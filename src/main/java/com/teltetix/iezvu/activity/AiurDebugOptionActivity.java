package com.teltetix.iezvu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that the preferences' script debug entry opens: it shows AiurDebugOptionActivityFragment.
 */
public class AiurDebugOptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AiurDebugOptionActivityFragment()).commit();
        }
    }
}
