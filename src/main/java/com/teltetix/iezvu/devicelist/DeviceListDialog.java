/*
 * Shows a dialog listing cast devices found by a DeviceItemCollector fed by a network searcher and
 * a Wi-Fi result searcher, and passes a tapped device or a cancel to a DeviceSelectionListener.
 * onAttach builds the collector and subscribes to add and remove events that update the adapter
 * and the empty view, and onCreateView wires the views. onResume reloads the list, re-adding the
 * demo entry, and starts collecting; onPause stops collecting and onDestroy releases the
 * collector. A refresh stops collection, clears the list, shows progress for 1.5 seconds and then
 * restarts collection. Subclasses swap the layout and adjust the inflated view through layoutResId
 * and customizeView.
 */
package com.teltetix.iezvu.devicelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.ServiceErrorDialog;
import com.teltetix.iezvu.config.DeviceFlags;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.devicelist.collector.CollectorListener;
import com.teltetix.iezvu.devicelist.device.Device;
import com.teltetix.iezvu.devicelist.device.DemoDevice;
import com.teltetix.iezvu.devicelist.device.HotspotDevice;
import com.teltetix.iezvu.devicelist.device.IpDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialog extends DialogFragment {
	
	/**
	 * Receives the tapped device or a cancel; cancel comes from the cancel button, the back key
	 * and the OK button of the init error alert.
	 */
	public interface DeviceSelectionListener {
		public void onDeviceSelected(Device device);

		public void onCancel();
	}
	
	/**
	 * Passed to the dialog's setTitle in onCreateView.
	 */
	private String title = "Devices";
	
	public void setListener(DeviceSelectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Null unless the host activity implements DeviceSelectionListener or setListener is called;
	 * item clicks, cancel and the back key call it directly.
	 */
	private DeviceSelectionListener listener;

	private DeviceAdapter adapter;
	
	private ListView listView;

	private ProgressBar progressBar;

	private View emptyView;

	private DeviceItemCollector collector;

	private ImageButton refreshButton;
	
	private ServiceErrorDialog serviceErrorDialog;
	
	/**
	 * Carries the delayed end of a refresh; onPause clears it so a pending refresh cannot restart
	 * collection after the fragment pauses.
	 */
	private final Handler delayHandler = new Handler();
	
	/**
	 * Subclasses return another layout, which must still contain every id looked up in
	 * onCreateView.
	 */
	protected int layoutResId() {
		return R.layout.device_list_dialog;
	}
	
	/**
	 * Hook run last in onCreateView; whatever it returns becomes the fragment's view.
	 */
	protected View customizeView(View view) {
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new DeviceAdapter();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (activity instanceof DeviceSelectionListener) {
			setListener((DeviceSelectionListener) activity);
		}
		
		// A collector already made by initCollector is kept together with its listeners.
		if (collector == null) {
			collector = new DeviceItemCollector(activity);
		}
			
		// If NetworkSearcher cannot be created, the init error alert is shown and this dialog
		// dismissed; the Wi-Fi searcher is still added.
		try{
			collector.addSearcher(new NetworkSearcher());
		}catch (IllegalStateException e) {
			showInitError();
		} catch (Exception e) {
			showInitError();
		}
		collector.addSearcher(new WifiResultManager(activity));
		// These callbacks keep the adapter in step with the collector, refreshing the list and the
		// empty view after each change.
		collector.addListener(new DeviceChangeListener() {
			
			@Override
			public void onDeviceRemoved(Device device) {
				adapter.removeDevice(device);
				adapter.notifyDataSetChanged();
				updateEmptyView();
			}
			
			@Override
			public void onDeviceAdded(Device device) {
				// Devices are filtered by shouldShowDevice, and only hotspot devices are checked
				// for duplicates before adding.
				if(shouldShowDevice(device)){
					if(!containsDevice(device)){
						adapter.addDevice(device);
						adapter.notifyDataSetChanged();
						updateEmptyView();
					}	
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// FEATURE_NO_TITLE is requested here, before the dialog's content view is set, as the
		// window requires.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View root = inflater.inflate(this.layoutResId(), container, false);
		
		listView = (ListView) root.findViewById(R.id.app_listview);
		emptyView = root.findViewById(R.id.empty_view);
		emptyView.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) root.findViewById(R.id.device_list_progressbar);
		refreshButton = (ImageButton) root.findViewById(R.id.btn_refresh);
		// Turns Wi-Fi on if needed, then restarts discovery with an emptied list.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enableWifi();
				refreshDevices();
			}
		});
		
		root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listener.onDeviceSelected(adapter.getDevice(position));
			}
		});
		
		addTitleImages((LinearLayout) root.findViewById(R.id.title_image_place));
		
		getDialog().getWindow().setBackgroundDrawableResource(R.color.translucent_black);
		getDialog().setTitle(title);

		// The back key is consumed on both down and up so the dialog never closes itself, and
		// onCancel fires once, on key down.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						listener.onCancel();
					}
		            return true;
		        } else {
		            return false;
		        }
		    }
		});
		
		return customizeView(root);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Its return value is unused; a failure only shows the service error dialog.
		checkGooglePlayServices();
		
		// Reload drops found devices and re-adds the demo entry; the collector reports devices
		// afresh once started.
		adapter.reload();
		adapter.notifyDataSetChanged();
		
		collector.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dropping the pending refresh means its onDone never runs, so the progress bar and
		// refresh button are reset here instead.
		delayHandler.removeCallbacksAndMessages(null);
		hideProgress();
		refreshButton.setEnabled(true);
		collector.stop();
	}
	
	@Override
	public void onDestroy() {
		collector.release();
		super.onDestroy();
	}

	/**
	 * Example: a tap disables the button, stops the collector, empties the list and shows
	 * progress; 1500 ms later progress hides, the collector starts and the button is enabled
	 * again.
	 */
	private void refreshDevices() {
		refreshButton.setEnabled(false);
		collector.stop();
		adapter.reload();
		adapter.notifyDataSetChanged();
		
		showProgress();
		runDelayed(new DelayedAction() {

			@Override
			public void onDone() {
				hideProgress();
				collector.start();
				refreshButton.setEnabled(true);
			}

		}, 1500);
	}
	
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	private void updateEmptyView() {
		// The count includes the demo entry when present, so with demo enabled the empty view
		// stays hidden.
		if (adapter.getCount() < 1) {
			showEmptyView();
		} else {
			hideEmptyView();
		}
	}
	
	private void showEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
	}
	
	private void hideEmptyView() {
		emptyView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Backs the ListView and keeps a demo device, when present, as the last row.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private List<Device> devices = new ArrayList<Device>();
		
		@Override
		public Object getItem(int position) {
			return getDevice(position);
		}
		
		public List<Device> getDevices() {
			return devices;
		}
		
		/**
		 * A DemoDevice is appended; any other device goes just before the last entry, e.g. [A,
		 * Demo] plus B gives [A, B, Demo], and an empty list takes it at index 0.
		 */
		public void addDevice(Device device) {
			if(device instanceof DemoDevice){
				devices.add(devices.size(), device);
			}
			else{
				//Don't remove last one(demo device) in the list if it exists
				int position = (devices.size() == 0)? (0): (devices.size() - 1);
				devices.add(position, device);
			}
		}
		
		/**
		 * Removal relies on Device.equals to find the entry.
		 */
		public void removeDevice(Device device) {
			if (devices.contains(device)) {
				devices.remove(device);
			}
		}
		
		public void reload() {
			devices.clear();
			
			// The demo entry is added only when the demo flag is on and this dialog is not an
			// EZChannelDeviceList.
			if (DeviceFlags.isDemoEnabled() && !(DeviceListDialog.this instanceof EZChannelDeviceList)) {
				DemoDeviceInfo info = DemoDeviceInfo.createDefault();
				addDevice(new DemoDevice(info));
			}
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		public Device getDevice(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids change when rows shift.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and a new one is inflated only when the list offers none.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.device_list_item, parent,
						false);
			}

			Device device = getDevice(position);
						
			TextView name = (TextView) convertView.findViewById(R.id.name);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			ImageView connectionWay = (ImageView) convertView.findViewById(R.id.connection_way);
			TextView info = (TextView) convertView.findViewById(R.id.info);
			
			// Info is shown as "(prefix)info"; GONE removes the line entirely when info is empty.
			if(!device.getInfo().isEmpty()){
				info.setText( "(" + device.getInfoPrefix() + ")" + device.getInfo());
				info.setVisibility(View.VISIBLE);	
			}
			else{
				info.setVisibility(View.GONE);
			}

			name.setText(device.getName());
			
			icon.setImageResource(device.getIconResId());
			// Demo rows get a transparent connection icon; others show the direct or client mode
			// icon.
			if (device instanceof DemoDevice) {
				connectionWay.setImageResource(android.R.color.transparent);
			} else {
				if (device.isDirectMode()) {
					connectionWay.setImageResource(R.drawable.direct_mode);
				} else {
					connectionWay.setImageResource(R.drawable.client_mode);
				}
			}
			
			return convertView;
		}
		
	}
	
	public interface DelayedAction {
		public void onDone();
	}
	
	/**
	 * The action runs after delayMillis on the looper of the thread that created the fragment.
	 */
	private void runDelayed(final DelayedAction action, int delayMillis) {
		delayHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				action.onDone();
			}
		}, delayMillis);
	}

	/**
	 * Only HotspotDevice instances are compared, against other hotspot rows using equals; for any
	 * other type it returns false.
	 */
	private synchronized boolean containsDevice(Device device){
		List<Device> devicelist = adapter.getDevices();
		if (device instanceof HotspotDevice) {
			for (Device d : devicelist) {
				if (d instanceof HotspotDevice) {
					if(d.equals(device))
						return true;
				}
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * An IpDevice whose normalized address equals the normalized SSID of the current Wi-Fi network
	 * is hidden; with no current SSID, or for any other device, it is shown.
	 */
	private boolean shouldShowDevice(Device device) {
		if (device instanceof IpDevice) {
			String deviceSsid = IpDevice.normalizeSsid(device.getAddress());
			String currentSsid = IpDevice.normalizeSsid(AppUtils.getWifiSsid(getActivity()));
			if(currentSsid != null && currentSsid.equals(deviceSsid)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * True only when an active network exists, is connected and is of type Wi-Fi.
	 */
	private boolean isWifiConnected(){
		ConnectivityManager manager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				return true;
		}
		
		return false;
	}

	private void enableWifi(){
		// WifiApManager reports whether this device is running a Wi-Fi hotspot; while one is on,
		// Wi-Fi is left alone.
		final WifiApManager wifiApManager = new WifiApManager(getActivity());
		boolean isAPOn = false;
		if(wifiApManager != null){
			isAPOn = wifiApManager.isWifiApEnabled();
		}
		
		// Wi-Fi is switched on only when it is not connected and isWifiApEnabled() returned false.
		if (!isWifiConnected() && !isAPOn){
			WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
		}
	}
	
	private boolean checkGooglePlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // The error dialog is built and shown at most once per fragment instance; later failed
            // checks only return false.
            if(serviceErrorDialog == null){
            	
	            serviceErrorDialog = new ServiceErrorDialog();
	            serviceErrorDialog.setup(getActivity(), R.string.google_service_error,
	    				new ServiceErrorDialog.OnRetryListener() {
	    					@Override
	    					public void onRetry() {
	    						PendingIntent pendingIntent;
	    						
	    						pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(resultCode, getActivity(), 430430);
	    						if (null != pendingIntent) {
	    							try {
	    								pendingIntent.send();
	    							} catch (PendingIntent.CanceledException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}
	    				});
	    		// Retry is offered only when AppUtils reports the service error as retryable.
	    		if (AppUtils.isGoogleServiceRetryable()) {
	    			serviceErrorDialog.setRetryable(true);
	    		}
	            serviceErrorDialog.show();
            }
            return false;
        }
    }
	
	/**
	 * The EZCast image always comes first, then the other protocol images in a fixed order, each
	 * only when its flag is on.
	 */
	private void addTitleImages(LinearLayout layout) {
		layout.addView(createTitleImage(R.drawable.devicelist_title_ezcast));
		if (DeviceFlags.isEzScreenEnabled()) {
			layout.addView(createTitleImage(R.drawable.devicelist_title_ezscreen));
		}
		if (DeviceFlags.isChromecastEnabled()) {
			layout.addView(createTitleImage(R.drawable.devicelist_title_chromecast));
		}
		if (DeviceFlags.isAirPlayEnabled()) {
			layout.addView(createTitleImage(R.drawable.devicelist_title_airplay));
		}
		if (DeviceFlags.isDlnaEnabled()) {
			layout.addView(createTitleImage(R.drawable.devicelist_title_dlna));
		}
	}
	
	private ImageButton createTitleImage(int resId) {
		ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageButton imageButton = new ImageButton(this.getActivity());
		// Padding is in pixels, and background resource 0 removes the default button background.
		imageButton.setPadding(5, 5, 5, 5);
		imageButton.setLayoutParams(wrapContent);
		imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageButton.setImageResource(resId);
		imageButton.setBackgroundResource(0);
		return imageButton;
	}
	
	/**
	 * May run before onAttach, which then reuses the collector made here. On IllegalStateException
	 * no listener is added, and the alert only appears when an activity is attached.
	 */
	public void initCollector(Context context, CollectorListener collectorListener) {
		if (collector == null) {
			try{
				collector = new DeviceItemCollector(context);
			}catch(IllegalStateException e){
				if (getActivity() != null) {
					showInitError();
				}
				return;
			}
		} 
		collector.addListener(collectorListener);
	}
	
	private void showInitError(){
		// A non-cancelable alert whose OK calls listener.onCancel; this dialog is dismissed
		// straight away while the alert stays up.
		new AlertDialog.Builder(getActivity())
		.setMessage("INIT Error, please retry.")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) { 
		    	listener.onCancel();
		    }
		 })
		.setCancelable(false)
		.create()
		.show();
	
		this.dismiss();
	}
}
