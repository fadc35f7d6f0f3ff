/*
 * Provides a Miracast page with an on/off toggle that, when switched on, fetches an instruction
 * image, walks the user through a two-step guide until it has been finished once, and then stops
 * casting and opens the system cast settings. A JSON config is read from a preference string under
 * TAG, or from a bundled raw resource if that is empty, and narrowed by manufacturer, model and a
 * "default" entry. The config supplies a settings intent action, an HDCP string and a display-link
 * image URL. A Wi-Fi P2P broadcast receiver, registered only between onResume and onPause, keeps
 * the toggle in step with the P2P connection state and starts a device search through
 * GetDeviceInfoHelper. Code that sets the toggle itself either detaches the listener or raises
 * suppressToggle, so that start/stop side effects run only for user changes.
 */
package com.teltetix.iezvu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.display.DisplayManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

import app.control.MediaPlayerManager;
import app.util.ImageDownloadTask;
import app.util.Logger;
import app.util2.CastSettingsLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MiracastFragment extends EzCastPageFragment implements BackPressHandler{
	/**
	 * Evaluates to "class " plus the qualified class name; it serves as the SharedPreferences file
	 * name, as the preference key for the cached config JSON, and as a tag for ImageDownloadTask.
	 */
	public static final String TAG = MiracastFragment.class.toString();
	
	/**
	 * Notified when the help button in the layout is clicked, if a listener has been set.
	 */
	public interface HelpListener {
		void onHelpRequested();
	}

	/**
	 * Notified each time the toggle is switched on, before the instruction image is resolved.
	 */
	public interface InstructionListener {
		void onInstructionRequest();
	}

	private AnimationDrawable progressAnimation;
	/**
	 * True only inside syncToggleWithService; it makes startMiracast and stopMiracast save state
	 * but skip the guide, the settings launch and the disconnect.
	 */
	private boolean suppressToggle;
	private View progressView;
	/**
	 * Set after every switch-on; the next CONNECTION_CHANGED broadcast that is not CONNECTED
	 * clears it and still starts a device search.
	 */
	private boolean waitingForConnect = false;

	private HelpListener helpListener;

	private InstructionListener instructionListener;

	private RelativeLayout guidePlace;
	private ToggleButton onOffButton;

	private WifiP2pManager wifiP2pManager;
	private WifiP2pManager.Channel wifiP2pChannel;

	/**
	 * Registered with p2pReceiver in onResume; onCreate adds only the P2P connection-changed
	 * action to it.
	 */
	private final IntentFilter intentFilter = new IntentFilter();

	private BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				// Log whether Wi-Fi P2P is enabled
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					Logger.log("MiracastFragment","WIFI_P2P_STATE_ENABLED");
				} else {
					Logger.log("MiracastFragment","WIFI_P2P_STATE_DISABLED");
				}
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				// Call WifiP2pManager.requestPeers() to get a list of current peers

				if (wifiP2pManager != null)
					wifiP2pManager.requestPeers(wifiP2pChannel, peerListListener);
				Logger.log("MiracastFragment","WIFI_P2P_PEERS_CHANGED_ACTION");
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				// Respond to new connection or disconnections
				Logger.log("MiracastFragment","WIFI_P2P_CONNECTION_CHANGED_ACTION:" + intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO) + ", network:" + intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO));
				NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				DeviceInfo device = MediaPlayerManager.getInstance().getDeviceInfo();
				// The listener is detached so the setChecked calls below do not reach
				// ToggleListener and start or stop Miracast again; a fresh listener is attached
				// afterwards.
				onOffButton.setOnCheckedChangeListener(null);

				// On CONNECTED the toggle is checked and, unless the current device is a demo
				// device, the current device is searched for again with a 700 ms timeout.
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					onOffButton.setChecked(true);

					if (!(device instanceof DemoDeviceInfo))
					{
						connectToDevice(context, MediaPlayerManager.getInstance().getDeviceInfo(), 700);
					}
				} else {
					onOffButton.setChecked(false);

					// Without a pending connect, a disconnect only unchecks the toggle.
					if (waitingForConnect) {
						waitingForConnect = false;

						if (!(device instanceof DemoDeviceInfo))
						{
							connectToDevice(context, MediaPlayerManager.getInstance().getDeviceInfo(), 700);
						}
					}
				}
				onOffButton.setOnCheckedChangeListener(new ToggleListener());
				hideProgress();
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				// Log this device's state change
				Logger.log("MiracastFragment","WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:" + intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
			}
		}
	};

	/**
	 * Name of the EZCast peer picked for connection; null means none is selected. It is cleared
	 * when that peer reports CONNECTED or when the settings are opened.
	 */
	protected String connectedDeviceName;

	/**
	 * Picks the first AVAILABLE peer whose name starts with "EZCast" and connects to it 1.5 s
	 * later, with a settings fallback 2 s after that. Once a peer is picked, only that peer is
	 * checked: INVITED pushes the fallback to 5 s, and CONNECTED cancels it and clears the
	 * selection.
	 */
	private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
		@Override
		public void onPeersAvailable(WifiP2pDeviceList peerList) {
			final Collection<WifiP2pDevice> devices = peerList.getDeviceList();
			if (devices.size() == 0) {
				Logger.log("MiracastFragment","No devices found");
				return;
			}
			Logger.log("MiracastFragment","onPeersAvailable:" + devices);
			// Peers are ignored while the toggle is off.
			if (!onOffButton.isChecked())
				return;
			for(final WifiP2pDevice device:devices){
				Logger.log("MiracastFragment","name:" + device.deviceName  + ", address:" + device.deviceAddress);
				if (noDeviceSelected()) {
					if (device.deviceName.startsWith("EZCast") && device.status == WifiP2pDevice.AVAILABLE) {
						connectedDeviceName = device.deviceName;
						onOffButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								connectWifiDisplay(device.deviceAddress);
								scheduleOpenSettings(2000);
							}
						}, 1500);

						// Only the first matching peer is used.
						return;
					}
				} else if (device.deviceName.equals(connectedDeviceName)) {
					if (device.status == WifiP2pDevice.INVITED) {
						scheduleOpenSettings(5000);
					} else if (device.status == WifiP2pDevice.CONNECTED) {
						cancelOpenSettings();
						connectedDeviceName = null;
					}
					return;
				}
			}
		}
	};

	/**
	 * A single instance is kept so removeCallbacks can cancel exactly the posted fallback.
	 */
	private Runnable openSettingsTask = new Runnable() {
		@Override
		public void run() {
			openWifiDisplaySettings();
		}
	};

	/**
	 * Fallbacks are posted on the toggle's message queue, so they are removed from there.
	 */
	private void cancelOpenSettings() {
		onOffButton.removeCallbacks(openSettingsTask);
	}

	/**
	 * DisplayManager.connectWifiDisplay is not in the public SDK, so it is reached by reflection.
	 * Any Throwable, such as a missing method or a denied call, falls through to opening the
	 * settings instead.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void connectWifiDisplay(String deviceAddress) {
		try {
			DisplayManager displayManager = (DisplayManager) getActivity().getSystemService(Context.DISPLAY_SERVICE);
			if (displayManager != null) {
				Method connectMethod = displayManager.getClass().getMethod("connectWifiDisplay", String.class);
				connectMethod.invoke(displayManager, deviceAddress);

				Logger.log("MiracastFragment","connectWifiDisplay:" + deviceAddress);
				showProgress();
				return;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		openWifiDisplaySettings();
	}

	/**
	 * Cancelling first keeps at most one fallback pending; for example, an INVITED report after a
	 * 2000 ms schedule replaces it with one at 5000 ms.
	 */
	private void scheduleOpenSettings(long delayMillis) {
		cancelOpenSettings();
		onOffButton.postDelayed(openSettingsTask, delayMillis);
	}

	/**
	 * Posted to the UI thread because it is called from broadcast, search and task callbacks.
	 */
	private void hideProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressView != null)
					progressView.setVisibility(View.INVISIBLE);

				if (progressAnimation != null)
					progressAnimation.stop();
			}
		});
	}

	/**
	 * Does nothing when the config has no valid display_link or the image is already cached.
	 * Otherwise it starts a download into the package + ".miracast" cache folder without waiting
	 * for it.
	 */
	public static void prefetchDisplayLink(Context activity) {
		final URL url = getDisplayLink(activity);
		if (url == null)
			return;
		if (ImageDownloadTask.isCached(url))
			return;
		new ImageDownloadTask(activity, activity.getPackageName() + ".miracast", TAG, "display_link", url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the bundled config as UTF-8 in 1024-char chunks; an IOException propagates to
	 * loadConfigJson, which logs it.
	 */
	private static String readMiracastJson(Context activity) throws IOException{
		final InputStream is = activity.getResources().openRawResource(R.raw.miracast_json);
		final Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return writer.toString();
	}

	
	
	
	
	/**
	 * Copies the bundled default instruction image into the cache, overwriting any earlier copy,
	 * and returns its file URL only if the whole copy succeeded, else null. Country TW, CN or HK
	 * picks miracast_default; any other country picks miracast_default_en.
	 */
	private URL cacheDefaultInstructionImage(Context activity) {
		InputStream in = null;
		FileOutputStream out = null;
		boolean outputSuccess = false;
		File imageFile = new File(new File(getActivity().getCacheDir(), activity.getPackageName() + ".miracast"), "defaultInstructionImage");

		if (!imageFile.getParentFile().exists())
			imageFile.getParentFile().mkdir();

		final int id = (Locale.getDefault().getCountry().equals("TW")||Locale.getDefault().getCountry().equals("CN")||Locale.getDefault().getCountry().equals("HK")) ? R.raw.miracast_default : R.raw.miracast_default_en;

		byte data[] = new byte[1024];
		int count;
		try {
			in = activity.getResources()
					.openRawResource(id);
			out = new FileOutputStream(imageFile);
			while ((count = in.read(data)) > 0) {
				out.write(data, 0, count);
			}
			outputSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (outputSuccess) {
			try {
				return imageFile.toURI().toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns "" when no config resolves or it lacks an "hdcp" key.
	 */
	public static String getHdcp(Context activity) {
		JSONObject config = getVersionConfig(activity, getRootConfig(activity));

		if (config != null) {
			try {
				return config.getString("hdcp");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Returns null when no config resolves, the key is missing or the value is not a valid URL.
	 */
	private static URL getDisplayLink(Context activity) {
		JSONObject config = getVersionConfig(activity, getRootConfig(activity));

		if (config != null) {
			try {
				return new URL(config.getString("display_link"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Resolution for a device with manufacturer "Acme" and model "X1": json.acme.x1, else
	 * json.acme.default, or json.default if there is no "acme" key; getVersionConfig then takes
	 * its "default" child. Keys are matched in lower case.
	 */
	private static JSONObject getRootConfig(Context activity) {
		final String jsonStr = loadConfigJson(activity);
		final String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		JSONObject json = null;
		try {
			// If both config sources failed, the string is empty, parsing fails here and null is
			// returned.
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json != null) {
			// element for the manufacturer
			JSONObject item = json.optJSONObject(manufacturer);
			if (item != null)
				return getModelConfig(activity, item);
			else {
				try {
					item = json.getJSONObject("default");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null if the manufacturer entry has neither a model key nor "default".
	 */
	private static JSONObject getModelConfig(Context activity, JSONObject config) {
		JSONObject item = config.optJSONObject(Build.MODEL.toLowerCase());
		if (item != null)
			return item;
		else {
			try {
				item = config.getJSONObject("default");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}
	}

	/**
	 * Returns the "default" child of the given config, or null when the config is null or has no
	 * such child.
	 */
	private static JSONObject getVersionConfig(Context activity, JSONObject config) {
		if (config == null)
			return null;
		// the version-specific entry is looked up but not used
		config.optJSONObject(Build.VERSION.RELEASE);
		try {
			return config.getJSONObject("default");
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Prefers the downloaded image file named in preferences. Otherwise it starts a prefetch and
	 * uses the remote display_link URL. If neither exists and the API level is 17 or higher, it
	 * uses a cached copy of the bundled default image; otherwise it returns null.
	 */
	private URL getInstructionImageUrl(Context activity) {
		URL imageUrl = null;
		if (hasCachedDisplayLink()) {
			try {
				SharedPreferences preference= activity.getSharedPreferences(TAG, 0);
				imageUrl = new File(preference.getString("display_link", null)).toURI().toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {
			// The prefetch runs in the background, so only a later call can find its cached file.
			prefetchDisplayLink(getActivity());
		}

		if (imageUrl == null) {
			imageUrl = getDisplayLink(activity);
		}

		// use default instruction box
		if(imageUrl == null && android.os.Build.VERSION.SDK_INT >= 17)
			return cacheDefaultInstructionImage(activity);
		else
			return imageUrl;
	}
	


	/**
	 * A cached config string in preferences overrides the bundled resource; an empty cached value
	 * counts as absent.
	 */
	private static String loadConfigJson(Context activity) {
		String data = loadCachedConfig(activity);
		if (data.isEmpty()) {
			try {
				data = readMiracastJson(activity);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	private static String loadCachedConfig(Context activity) {
		SharedPreferences preferences = activity.getSharedPreferences(TAG, 0);
		String data = "";
		if (preferences.contains(TAG))
			data = preferences.getString(TAG, "");
		return data;
	}

	/**
	 * Returns "" for a null config or a missing "settings" key, which sends
	 * openWifiDisplaySettings to its built-in intents.
	 */
	private String getSettingsAction(Context activity, JSONObject config) {
		if (config == null)
			return "";
		try {
			return config.getString("settings");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String getWebRoot() {
		if (getDisplayController() == null)
			return "";

		DeviceInfo deviceInfo = getDisplayController().getDeviceInfo();
		String result = deviceInfo.getParameter("webroot");
		if (result != null && !result.isEmpty())
			return BuildVariant.toWebRoot(result);
		InetAddress address = deviceInfo.getIpAddress();
		if (address == null)
			return "";
		else
			return "http://" + address.getHostAddress() + "/";
	}

	/**
	 * Clears the background and image resources as well as hiding the guide, and shows the toggle
	 * again.
	 */
	private void hideGuide() {
		onOffButton.setVisibility(View.VISIBLE);
		guidePlace.setVisibility(View.GONE);
		guidePlace.setBackgroundResource(0);
		((ImageView) guidePlace.findViewById(R.id.guide_image)).setImageResource(0);
	}

	/**
	 * True only when preferences hold a display_link path and the file at that path still exists.
	 */
	private boolean hasCachedDisplayLink() {
		SharedPreferences preference= getActivity().getSharedPreferences(TAG, 0);
		if (preference.contains("display_link")) {
			String fileName = preference.getString("display_link", null);
			File file = new File(fileName);
			return file.exists();
		}
		
		return false;
	}

	/**
	 * Matches only AirPlay device infos whose rmodel parameter is exactly "EZAir1,1";
	 * connectToDevice's filter rejects these.
	 */
	private boolean isAirPlayEzAir(DeviceInfo deviceInfo) {
		if (deviceInfo instanceof AirPlayDeviceInfo) {
			String rmodel = deviceInfo.getParameter("rmodel");
			if (rmodel != null && rmodel.contentEquals("EZAir1,1"))
				return true;
		}
		return false;
	}

	private boolean noDeviceSelected() {
		return connectedDeviceName == null;
	}

	/**
	 * Writes synchronously with commit; nothing is saved while detached. isMiracastOn reads the
	 * same key.
	 */
	private void saveMiracastState(boolean state) {
		if (getActivity() != null) {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences(TAG, 0).edit();
			editor.putBoolean("assume_miracast_is_on", state);
			editor.commit();
		}
	}

	/**
	 * Index 1 or 2 selects the guide image and text; any other index shows only the background and
	 * hides the toggle.
	 */
	private void showGuide(int guideIndex) {
		onOffButton.setVisibility(View.INVISIBLE);
		guidePlace.setBackgroundResource(R.drawable.guide_background);
		guidePlace.setVisibility(View.VISIBLE);
		if (guideIndex == 1) {
			((ImageView)guidePlace.findViewById(R.id.guide_image)).setImageResource(R.drawable.mira_guide_01);
			((TextView)guidePlace.findViewById(R.id.guide_text)).setText(R.string.mira_guide1);
		}
		if (guideIndex == 2) {
			((ImageView)guidePlace.findViewById(R.id.guide_image)).setImageResource(R.drawable.mira_guide_02);
			((TextView)guidePlace.findViewById(R.id.guide_text)).setText(R.string.mira_guide2);
		}
	}

	/**
	 * Guide stage is kept in BuildVariant storage: 1 is the first screen, 2 the second, 3
	 * finished. Clicking moves from 1 to 2; from 2 it saves 3, stops casting, opens the cast
	 * settings and hides the guide.
	 */
	private void startGuide() {
		showGuide(1);
		BuildVariant.saveInt(getActivity(), 1, "teltetix.iezvu.miracastGuide", "");
		guidePlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currentShowGuide = BuildVariant.loadInt(getActivity(), "teltetix.iezvu.miracastGuide", "");
				if(currentShowGuide == 1)
				{
					showGuide(2);
					BuildVariant.saveInt(getActivity(), 2, "teltetix.iezvu.miracastGuide", "");
				}
				else if(currentShowGuide == 2)
				{
					BuildVariant.saveInt(getActivity(), 3, "teltetix.iezvu.miracastGuide", "");
					getDisplayController().stopCasting();
					CastSettingsLauncher.openCastSettings(getActivity());
					hideGuide();
				}
			
			}
		});
	}

	/**
	 * Unlike hideProgress this does not null-check the views, so it needs onCreateView to have
	 * run.
	 */
	private void showProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.VISIBLE);
				progressAnimation.start();
			}
		});
	}
	
	/**
	 * Clears the picked peer, then tries the config's settings action, then the Wi-Fi display
	 * settings action, then display settings, then general settings, and stops at the first
	 * activity that starts.
	 */
	private void openWifiDisplaySettings() {
		connectedDeviceName = null;

		JSONObject rootConfig = getRootConfig(getActivity());
		JSONObject config = getVersionConfig(getActivity(), rootConfig);
		String action = getSettingsAction(getActivity(), config);
		if(!action.isEmpty()) {
			try {
				startActivity(new Intent(action));
				return;
			} catch (ActivityNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		try {
			startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
			return;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			try {
				startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
				return;
			} catch (ActivityNotFoundException e1) {
				e1.printStackTrace();
				try {
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * The progress shown here is hidden later by the P2P receiver or a device-search callback.
	 */
	private void stopMiracast() {
		showProgress();
		saveMiracastState(false);
		if(!suppressToggle)
			getDisplayController().disconnect();
	}

	/**
	 * Shows the guide until it has been completed once; after that it goes straight to stopping
	 * casting and opening the cast settings.
	 */
	private void startMiracast() {
		if (getDisplayController() == null) {
			return;
		}

		saveMiracastState(true);
		if(!suppressToggle) {
			if (shouldShowGuide()) {
				startGuide();
			} else {
				getDisplayController().stopCasting();
				CastSettingsLauncher.openCastSettings(getActivity());
			}
		}
	}

	/**
	 * On switch-on, a resolved image URL (unless suppressed) is downloaded first and startMiracast
	 * runs after the download; otherwise startMiracast runs at once. waitingForConnect is set in
	 * both cases.
	 */
	private class ToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (getDisplayController() == null)
				return;

			if (isChecked) {
				final URL imageUrl = getInstructionImageUrl(getActivity());
				Logger.log("MiracastFragment","instructionImage:" + imageUrl);
				if (instructionListener != null)
					instructionListener.onInstructionRequest();

				if (imageUrl != null && !suppressToggle) {
					downloadInstructionImage(imageUrl, getWebRoot());
				} else {
					startMiracast();
				}
				waitingForConnect = true;
				
			} else {
				stopMiracast();
			}
		}
	}

	/**
	 * suppressToggle is raised around setChecked, so the listener still runs and saves state but
	 * skips the guide, settings and disconnect. The toggle is checked only when the controller's
	 * function is MIRACAST.
	 */
	private void syncToggleWithService() {
		suppressToggle = true;
		if (onOffButton != null && getDisplayController() != null) {
			onOffButton.setChecked(getDisplayController().getFunction() == RemoteDevice.DeviceFunction.MIRACAST);
		}
		suppressToggle = false;
	}
	/**
	 * Searches for a device with the given device's name, rejecting EZAir AirPlay receivers, with
	 * a timeout of delay milliseconds. On success it releases the current player and installs the
	 * found device; on timeout it finishes the activity.
	 */
	private void connectToDevice(Context activity, final DeviceInfo device, int delay){
		GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(activity);
		getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {

			@Override
			public void onTimeout() {
				if (getActivity() != null)
					getActivity().finish();
			}

			@Override
			public void onDeviceFound(DeviceInfo deviceInfo) {
				// The old player is released before the new device info is set, so it is not left
				// bound to the previous device.
				MediaPlayerManager.getInstance().getPlayer().release();
				MediaPlayerManager.getInstance().setDeviceInfo(deviceInfo);
				hideProgress();				
			}
		});
		
		getDeviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
			@Override
			public boolean accept(DeviceInfo info) {
				// only accept a device with the expected name
				if (device != null && !device.getName().equals(info.getName()))
					return false;

				return !isAirPlayEzAir(info);
			}
		});

		if(device!=null)
			getDeviceInfoHelper.setExpectedName(device.getName());
		getDeviceInfoHelper.setTimeoutMillis(delay);
		getDeviceInfoHelper.startSearch();
		showProgress();
	}
	/**
	 * Shows progress, then fetches and extracts the instruction image on a pool thread.
	 * startMiracast runs on the UI thread afterwards, even when the fetch threw an IOException.
	 */
	private void downloadInstructionImage(URL instructionImage,
			final String webRoot) {
		new AsyncTask<URL, Void, Void>() {
			@Override
			protected void onPreExecute() {
				showProgress();
			}

			protected Void doInBackground(URL... urls) {
				try {
					URL imageUrl = urls[0];
					BuildVariant.extractImage(BuildVariant.fetchInstructionImage(imageUrl, webRoot));
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			protected void onPostExecute(Void result) {
				// The check matters because hideProgress dereferences getActivity; startMiracast
				// has its own controller check.
				if (getActivity() != null) {
					hideProgress();
				}
				startMiracast();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, instructionImage);
	}

	public boolean isMiracastOn(SharedPreferences preference) {
		return preference.getBoolean("assume_miracast_is_on", false);
	}

	/**
	 * The toggle is first synced to the service. Any state other than MIRACAST with status ON then
	 * forces it unchecked without triggering the listener and records Miracast as off.
	 */
	@Override
	public void onFunctionStatusChanged(RemoteDevice remoteDevice, RemoteDevice.DeviceFunction function, RemoteDevice.DeviceStatus connectionState) {
		syncToggleWithService();
		if (function == RemoteDevice.DeviceFunction.MIRACAST && connectionState == RemoteDevice.DeviceStatus.ON) {
			saveMiracastState(true);
		}
		else {
			onOffButton.setOnCheckedChangeListener(null);
			onOffButton.setChecked(false);
			onOffButton.setOnCheckedChangeListener(new ToggleListener());
			saveMiracastState(false);
		}
	}

	/**
	 * True until the guide reaches stage 3; false while detached.
	 */
	public boolean shouldShowGuide()
	{
		if(getActivity() == null || getActivity().getApplicationContext() == null)
			return false;
		int currentShowGuide = BuildVariant.loadInt(getActivity(), "teltetix.iezvu.miracastGuide", "");
		return currentShowGuide != 3;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 430 reopens the Wi-Fi display settings; other results are ignored.
		if (requestCode == 430) {
			openWifiDisplaySettings();
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * While the guide is active, back moves from screen 2 to screen 1 and from screen 1 closes the
	 * guide, consuming the press. It returns false if the guide is already hidden, so the host can
	 * handle the press.
	 */
	@Override
	public boolean onBackPressed() {
		if(shouldShowGuide())
		{
			int currentShowGuide = BuildVariant.loadInt(getActivity(), "teltetix.iezvu.miracastGuide", "");
			if(currentShowGuide == 2)
			{
				showGuide(1);
				BuildVariant.saveInt(getActivity(), 1, "teltetix.iezvu.miracastGuide", "");
			}
			else if(currentShowGuide == 1)
			{
				if(guidePlace.getVisibility() == View.GONE)
					return false;
				hideGuide();
				// Resyncs because the toggle was checked to start the guide but casting may not be
				// on.
				syncToggleWithService();
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.miracast, container, false);
		guidePlace = (RelativeLayout) view.findViewById(R.id.guide_place);
		progressView = view.findViewById(R.id.progress_view);
		// The progress animation is the background drawable of progressImage, started and stopped
		// by showProgress and hideProgress.
		progressAnimation = (AnimationDrawable) view.findViewById(R.id.progressImage).getBackground();

		final View btn = view.findViewById(R.id.buttonHelp);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (helpListener != null)
					helpListener.onHelpRequested();
			}
		});

		onOffButton = (ToggleButton) view.findViewById(R.id.on_off_button);
		onOffButton.setOnCheckedChangeListener(new ToggleListener());

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener is detached before the reference is dropped so the old view keeps no link
		// to this fragment's callbacks.
		onOffButton.setOnCheckedChangeListener(null);
		onOffButton = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so P2P broadcasts are handled only while
		// resumed.
		getActivity().unregisterReceiver(p2pReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDisplayController() != null) {
			syncToggleWithService();
			// Syncing before refresh makes the toggle reflect the last known state at once;
			// onFunctionStatusChanged updates it again when the service reports.
			getDisplayController().refresh();
		}
		getActivity().registerReceiver(p2pReceiver, intentFilter);
	}
}
