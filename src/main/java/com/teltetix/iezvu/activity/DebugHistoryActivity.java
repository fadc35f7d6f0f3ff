/*
 * Shows the debug history entries held by DebugInfoAdapter in a vertical RecyclerView with item
 * dividers, and lets the user clear them.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.debug.DebugInfoAdapter;

import app.widget.DividerDecoration;

public class DebugHistoryActivity extends Activity {
    private DebugInfoAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Empties the list through the adapter. The public method with a single View argument has the
     * form that android:onClick handlers use.
     */
    public void onClickClearHistory(View view) {
        adapter.clearItems();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_history);
        recyclerView = (RecyclerView) findViewById(R.id.rvDebugInfo);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerDecoration dividerItemDecoration = new DividerDecoration(this, 1);
        dividerItemDecoration.setColor(-7829368);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter receives the application context rather than the activity.
        adapter = new DebugInfoAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);
    }
}
