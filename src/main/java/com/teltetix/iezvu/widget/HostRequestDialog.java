/*
 * Shows a floating StandOut window asking the user to allow or deny a remote host's control
 * request, optionally with a snapshot image and a fullscreen choice. onReceiveData stores the host
 * details from a request-code-0 bundle and then calls show, so createAndAttachView builds the view
 * from those fields. Accept, deny and fullscreen clicks go to the MediaPlayerManager helper.
 * getParams sizes the window and registers a rotation listener that re-centres it, and onClose
 * unregisters that listener.
 */
package com.teltetix.iezvu.widget;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;

import app.common.AppSettings;

import app.control.MediaPlayerManager;

import app.util.AppInfo;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class HostRequestDialog extends StandOutWindow{
	public static final String TAG = HostRequestDialog.class.getSimpleName();
	/**
	 * Holds the rotation listener made by the latest getParams call; each call replaces it, and
	 * onClose unregisters whatever is stored here.
	 */
	private ComponentCallbacks componentCallbacks = null;
	TextView messageView = null;
	private String hostAddress = "";
	private String hostName = "";
	private ImageView imageView;
	/**
	 * The host fields below are filled by onReceiveData and read only while the view is built, so
	 * they must be set before the window is shown.
	 */
	private byte[] imageBytes = null;
	private boolean requestFullscreen = false;

	// It builds up the UI and define buttons and onClickListener for buttons
	@Override
	public void createAndAttachView(int id, final FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.host_request_dialog, frame, true);
		int mode = AppSettings.getMode();

		view.findViewById(R.id.accept).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Allow and deny only forward the choice to the helper; neither click closes the
				// window itself.
				MediaPlayerManager.getInstance().getHelper().onAllow();
			}
		});

		view.findViewById(R.id.deny).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MediaPlayerManager.getInstance().getHelper().onDeny();
			}
		});

		messageView = (TextView) view.findViewById(R.id.text_msg);
		imageView = (ImageView)view.findViewById(R.id.iv_snapshot);
		
		// For mode 2 and above the dialog shows the host name, address and optional snapshot;
		// lower modes keep the layout's own message and image and only relabel the accept button.
		if(mode>=2){
			// A fullscreen request hides the separate fullscreen button, because accepting already
			// answers that request, and uses the fullscreen wording instead.
			if(true==requestFullscreen){
				view.findViewById(R.id.fullscreen).setVisibility(View.GONE);
				messageView.setText(getString(R.string.host_control_fullscreen_request) + "\n" + hostName +"\n(" + hostAddress +")");
			}else{
				messageView.setText(getString(R.string.host_control_request) + "\n" + hostName +"\n(" + hostAddress +")");
			}
			// A null byte array leaves the layout's default image in place.
			if(imageBytes!=null){
				Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				imageView.setImageBitmap(bmp);
			}
			
			view.findViewById(R.id.fullscreen).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MediaPlayerManager.getInstance().getHelper().onFullScreen();
				}
			});
		}else{
			((Button)view.findViewById(R.id.accept)).setText(R.string.host_control_response_allow);
			// Without the fullscreen option only allow and deny remain.
			view.findViewById(R.id.fullscreen).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onClose(int id, Window window){
		// Removing the listener stops a closed window from being repositioned on later
		// configuration changes.
		unregisterComponentCallbacks(componentCallbacks);
		return super.onClose(id, window);
	}

	@Override
	public String getAppName() {
		return "HostRequestDialog";
	}

	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Click to close the HostRequestDialog";
	}


	@Override
	public int getFlags(int id) {

		return super.getFlags(id);
	}


	// Be called when HostRequestDialog is create to define the size of window
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// On a fractional density the size is scaled up to the next whole density; at 1.5 a 300 px
		// width becomes 300 × 2.0 / 1.5 = 400 px, and whole densities leave it unchanged.
		final float density = metrics.density;
		final double dc = Math.ceil(density);
		int windowWidth = (int)getResources().getDimension(R.dimen.host_request_window_width);
		int windowHeight = (int)getResources().getDimension(R.dimen.host_request_window_height);
		
		// Compensate for fractional display densities
		if (density != dc){
			windowWidth = (int)(windowWidth*dc/density);
		}		

		if (density != dc){
			windowHeight = (int)(windowHeight*dc/density);

		}

		final int _windowWidth = windowWidth;
		final int _windowHeight = windowHeight;

		// Re-centers the window when the orientation changes
		componentCallbacks = new ComponentCallbacks(){

			@Override
			public void onConfigurationChanged(Configuration newConfiguration) {
				// Repositioning is skipped when AppInfo says the user's chosen position should be
				// kept.
				if(!AppInfo.shouldKeepPosition(HostRequestDialog.this)){
					// Always looks up window id 0, so only that window is re-centred, and nothing
					// happens if it is not open.
					Window myDialog = getWindow(0);
					if(myDialog == null ){
						return;
					}
					Display display = windowManager.getDefaultDisplay();
					final int displayWidth = display.getWidth();
					final int displayHeight = display.getHeight();
					switch(newConfiguration.orientation){
					case Configuration.ORIENTATION_PORTRAIT:
					case Configuration.ORIENTATION_LANDSCAPE:
						// Centres on the new display size; on a 1080 px wide display a 400 px
						// window gets x = (1080 − 400) / 2 = 340.
						myDialog.edit().setPosition(((displayWidth-_windowWidth)/2), (displayHeight-_windowHeight)/2).commit();
						break;
					}
				}
			}

			@Override
			public void onLowMemory() {

			}

		};
		registerComponentCallbacks(componentCallbacks);
		// Integer.MIN_VALUE for both positions matches StandOut's centre constant, so the window
		// first opens centred, like the rotation handler does.
		return new StandOutLayoutParams(id, windowWidth, windowHeight,Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	@Override
	public void onReceiveData(int id, int requestCode, Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
		super.onReceiveData(id, requestCode, data, fromCls, fromId);
		// Only request code 0 carries a host request; any other code is logged, and the window is
		// not shown.
		if (requestCode != 0) {
			Log.d(TAG,"Unexpected data received.");
		}
		else {
			hostAddress = data.getString("com.teltetix.iezvu.widget.HostRequestDialog.ip");
			hostName = data.getString("com.teltetix.iezvu.widget.HostRequestDialog.hostname");
			requestFullscreen = data.getBoolean("com.teltetix.iezvu.widget.HostRequestDialog.requestfullscreen", false);
			imageBytes = data.getByteArray("com.teltetix.iezvu.widget.HostRequestDialog.showimage");
			// Showing after all fields are stored means the view reads the new host details when
			// it is built.
			show(id);
		}

	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		// Tapping the persistent notification sends a close intent for this window id.
		return StandOutWindow.getCloseIntent(this, HostRequestDialog.class, id);
	}
}
