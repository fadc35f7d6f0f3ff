/*
 * Abstract list fragment that sets a custom one-pixel list divider once the activity exists and
 * requires subclasses to accept a Context through attachContext.
 */
package com.teltetix.iezvu.music;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.teltetix.ezcastpro.R;

public abstract class RefreshListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.music_list_divider));
        getListView().setDividerHeight(1);
    }

    abstract public void attachContext(Context context);
}
