/*
 * Shows a single layout chosen by the caller, inflating whichever layout resource id arrives in
 * the fragment's arguments.
 */
package com.teltetix.iezvu.dummy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ResourceViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needs an arguments bundle holding an int under "layout_id"; false lets the fragment
		// system attach the view itself.
		return inflater.inflate(getArguments().getInt("layout_id"), container, false);
    }

}
