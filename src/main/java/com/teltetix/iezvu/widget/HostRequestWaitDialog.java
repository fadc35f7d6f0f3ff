/*
 * Shows a floating StandOut window while a host control request is pending and lets the user
 * cancel it. Its sizing and rotation re-centring work like the host request dialog's: getParams
 * scales the window for fractional densities and registers a listener, and onClose unregisters it.
 */
package com.teltetix.iezvu.widget;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.helper.HostControlGateway;

import app.util.AppInfo;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class HostRequestWaitDialog extends StandOutWindow{
	/**
	 * Set by getParams and unregistered in onClose; each getParams call replaces the stored
	 * listener.
	 */
	private ComponentCallbacks componentCallbacks = null;
	@Override
	public void createAndAttachView(int id, final FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.host_request_wait_dialog, frame, true);
				
        view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
        
			
			@Override
			public void onClick(View v) {
				// The gateway may have no instance, and then the request is not cancelled but the
				// window still closes.
				HostControlGateway controlGateWay = HostControlGateway.getInstance();
				if(controlGateWay != null){
					controlGateWay.cancelRequest();
				}
				// Closes window id 0 rather than the id passed to createAndAttachView, so this
				// relies on the dialog using id 0.
				close(0);
			}
		});
    }

    @Override
    public String getAppName() {
        return "HostRequestWaitDialog";
    }

	@Override
	public int getAppIcon() {
        return R.drawable.ic_launcher;
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Click to close the HostRequestWaitDialog";
	}


	@Override
	public int getFlags(int id) {
		
		return super.getFlags(id);
	}
	
	@Override
	public boolean onClose(int id, Window window){
		// Without this the listener would keep moving window 0 after this dialog closed.
		unregisterComponentCallbacks(componentCallbacks);
		return super.onClose(id, window);
	}

		
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
        
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);					
        final float density = metrics.density;
        final double dc = Math.ceil(density);
        int windowWidth = (int)getResources().getDimension(R.dimen.host_request_window_width);
        int windowHeight = (int)getResources().getDimension(R.dimen.host_request_window_height);
        
	    // Compensate for fractional display densities
	    if (density != dc){
	    	// At density 2.625 the ceiling is 3, so a 420 px width becomes 420 × 3 / 2.625 = 480
	    	// px; whole densities skip both adjustments.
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
				// Skips re-centring when AppInfo says the current position should be kept.
				if(!AppInfo.shouldKeepPosition(HostRequestWaitDialog.this)){
					// Returns early when window 0 is not open, such as after close(0).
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
							// Places the window at half the leftover space on each axis of the
							// display after rotation.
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
		// Integer.MIN_VALUE for x and y is StandOut's centre value, matching the rotation handler.
		return new StandOutLayoutParams(id, windowWidth, windowHeight,
				Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	@Override
    public Intent getPersistentNotificationIntent(int id) {
        // The persistent notification closes this window id when tapped.
        return StandOutWindow.getCloseIntent(this, HostRequestWaitDialog.class, id);
    }

}
