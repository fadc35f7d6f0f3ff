/*
 * A device list variant that inflates the EZChannel layout, skips the demo entry (the parent's
 * reload checks for this class) and wires that layout's edit button to an EditListener.
 */
package com.teltetix.iezvu.devicelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teltetix.ezcastpro.R;

public class EZChannelDeviceList extends DeviceListDialog {
		
	public interface EditListener {
		public void onEdit();
	}

	EditListener editListener;
	
	public void setEditListener(EditListener editListener) {
		this.editListener = editListener;
	}
	
	@Override
	protected int layoutResId() {
		return R.layout.device_list_dialog_ezchannel;
	}
	
	@Override
	protected View customizeView(View view) {
		ImageButton imageButton = (ImageButton) view.findViewById(R.id.ezchannel_edit_button);
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setEditListener must be called before the edit button is tapped, because the
				// click calls editListener directly.
				editListener.onEdit();
			}
		});
		return view;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View view = super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}
}
