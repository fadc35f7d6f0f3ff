/*
 * A retained fragment that turns activity results into per-call callbacks. Each callback's hash
 * code serves as its request code and its key in a sparse array, and the entry is removed when the
 * matching result arrives.
 */
package com.teltetix.iezvu.helper;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class OnActResultEventDispatcherFragment extends Fragment {

	private SparseArray<ActivityResultHelper.ActivityResultCallback> callbacks = new SparseArray<ActivityResultHelper.ActivityResultCallback>();

	public void startActivityForResultCallback(Intent intent, ActivityResultHelper.ActivityResultCallback callback) {
		// The same callback object must be kept, since its hash code is what maps the result back.
		callbacks.put(callback.hashCode(), callback);
		startActivityForResult(intent, callback.hashCode());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultHelper.ActivityResultCallback callback = callbacks.get(requestCode);
		callbacks.remove(requestCode);
		if (callback != null) {
			callback.onActivityResult(resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Being retained keeps the callback map across configuration changes while the launched
		// activity runs.
		setRetainInstance(true);
	}
}
