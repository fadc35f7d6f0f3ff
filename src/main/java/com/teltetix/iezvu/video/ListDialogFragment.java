/*
 * Shows a titled list of strings as an AlertDialog and reports the tapped index to a click
 * listener. showList stores the listener, puts the list and the title resource ID into the
 * arguments, and shows the dialog. The arguments outlive recreation of the dialog, while the
 * listener field does not.
 */
package com.teltetix.iezvu.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ListDialogFragment extends DialogFragment {
	/**
	 * Used as the items' click listener, so it receives the dialog and the tapped index.
	 */
	private DialogInterface.OnClickListener listener;

	public void showList(FragmentManager fragmentManager, int title, String[] list, DialogInterface.OnClickListener clickListener) {
		listener = clickListener;
		// The Bundle is sized for its two entries, the list and the title.
		Bundle bundle = new Bundle(2);
		bundle.putStringArray("list", list);
		bundle.putInt("title", title);
		setArguments(bundle);

		// The class's simple name is used as the fragment tag.
		show(fragmentManager, ListDialogFragment.class.getSimpleName());

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A dialog the system recreated has no listener of its own: it takes its host's.
		if (listener == null && activity instanceof DialogInterface.OnClickListener) {
			listener = (DialogInterface.OnClickListener) activity;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The title is passed as a string resource ID.
		builder.setTitle(getArguments().getInt("title"));
		builder.setItems(
				getArguments().getStringArray("list"),
				listener);
		return builder.create();
	}

}
