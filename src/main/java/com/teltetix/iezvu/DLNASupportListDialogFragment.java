/*
 * Shows a dialog listing the installed apps that also appear in a bundled or saved JSON catalogue,
 * and launches the one the user taps. The catalogue text comes from the device type's preference,
 * or else from a raw resource chosen by device type. One array is picked from it, either for the
 * connected device's "srcvers" or under the last key in sorted order. A tap records the package in
 * a preference list and then either launches the app at once or, when a "server" argument and an
 * instruction URL exist, first streams that URL through the server in the background. onCreateView
 * must run initViews before loadInstalledApps, because the filtering step writes to the empty-text
 * view and attaches the adapter.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;

import app.control.MediaPlayerManager;
import app.flavor.FlavorConfig;
import app.host.StatusObservable;

import app.util.ImageDownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLNASupportListDialogFragment extends DialogFragment implements StatusObservable {
	public static final String TAG = DLNASupportListDialogFragment.class.toString();
	/**
	 * Stays null until loadInstalledApps runs, then is replaced by the filtered list; the adapter
	 * and the item click handler both index into this same list by position.
	 */
	private List<ApplicationInfo> apps = null;
	/**
	 * Maps a package name to the version the catalogue expects (with its first character dropped),
	 * filled only for listed apps whose installed versionName differs.
	 */
	private HashMap<String, String> versionMismatches = new HashMap<>();
	private ListView appListView;
	private PackageManager packageManager;
	/**
	 * Host activity when it implements StatusObservable; while null, addObserver and
	 * removeObserver do nothing.
	 */
	private StatusObservable dlnaCallback;
	private TextView emptyText;
	private AppListAdapter adapter;
	private HelpListener helpListener = null;

	/**
	 * Device types without an entry here fall back to R.raw.dlna_json in getDeviceRawResId.
	 */
	private static final Map<String, Integer> DEVICE_RAW_RES;
	static {
		Map<String, Integer> resMap = new HashMap<>();
		resMap.put(FlavorConfig.KEY_EZCAST, R.raw.dlna_json);
		resMap.put(FlavorConfig.KEY_MUSIC, R.raw.dlna_json_ezcast_music);
		DEVICE_RAW_RES = Collections.unmodifiableMap(resMap);
	}
	public interface  DestroyListener {
		void onDestroyed();
	}
	/**
	 * Called from onDestroy before the superclass teardown.
	 */
	DestroyListener destroyListener = null;

	/**
	 * Linear scan for an entry whose "app_name" equals name; an empty array gives true, and
	 * entries that throw JSONException are logged and skipped.
	 */
	private boolean isAppNotRecorded(JSONArray jArray, String name) {
		boolean annNotRecorded = true;
		JSONObject obj;
		if (jArray.length() != 0) {
			for (int i = 0; i < jArray.length(); i++) {
				try {
					obj = (JSONObject) jArray.get(i);
					if (obj.getString("app_name").equals(name)) {
						annNotRecorded = false;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return annNotRecorded;
	}
	private void launchApp(String packageName) {
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		startActivity(launchIntent);
	}
	/**
	 * Keeps a JSON array of {"app_name": package} objects in a preference; text that fails to
	 * parse starts a fresh array, and the array is written back only when a new package is
	 * appended, so each package appears once.
	 */
	private void recordLaunchedApp(String packageName) {
		JSONArray jArray;
		String jSonText = DeviceItem.getPreference(getActivity(), "teltetix.iezvu.dlnaApp", "");
		JSONObject obj;
		try {
			jArray = new JSONArray(jSonText);
		} catch (JSONException e) {
			e.printStackTrace();
			jArray = new JSONArray();
		}

		if (isAppNotRecorded(jArray, packageName)) {
			obj = new JSONObject();
			try {
				obj.put("app_name", packageName);
				jArray.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			DeviceItem.setPreference(getActivity(), jArray.toString(), "teltetix.iezvu.dlnaApp", "");
		}
	}

	/**
	 * Stores value in a preferences file named after the device type, under a key of the same
	 * name; getSavedVersionJson reads that same file and key. A null item_list means
	 * FlavorConfig.KEY_EZCAST, which is also getDeviceType's default, and commit writes
	 * synchronously.
	 */
	public static void saveDeviceValue(Activity activity, String value, String item_list) {
		String device_list;
		if (item_list != null)
			device_list = item_list;
		else
			device_list = FlavorConfig.KEY_EZCAST;

		SharedPreferences myPreference = activity.getSharedPreferences(device_list, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = myPreference.edit();

		myEditor.putString(device_list, value);
		myEditor.commit();
	}

    public void setDestroyListener(DestroyListener destroyListener) {
        this.destroyListener = destroyListener;
    }

	@Override
	public void addObserver(StatusObservable obv) {
		if (dlnaCallback != null) {
			dlnaCallback.addObserver(obv);
		}
	}

	@Override
	public void removeObserver(StatusObservable obv) {
		if (dlnaCallback != null) {
			dlnaCallback.removeObserver(obv);
		}
	}

	public interface HelpListener {
		void onHelp();
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both casts are optional; an activity may implement either interface, both or neither.
		if (activity instanceof StatusObservable) {
			dlnaCallback = (StatusObservable) activity;
		}
		if (activity instanceof HelpListener) {
			helpListener = (HelpListener) activity;
		}
	}
	/**
	 * The package manager is cached here because the adapter uses it to load labels and icons.
	 */
	private void loadInstalledApps() {
		packageManager = getActivity().getPackageManager();
		apps = DeviceItem.getInstalledApplications(packageManager);
		filterInstalledApps(loadVersionJson());
	}

	private void initViews(View view) {
		adapter = new AppListAdapter();

		view.findViewById(R.id.buttonHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help runs only when a "server" argument was passed and the host implements
				// HelpListener.
				if (getArguments().getString("server") != null && helpListener != null) {
					helpListener.onHelp();
				}
			}
		});

		emptyText = (TextView) view.findViewById(R.id.empty_view_text);
		appListView = (ListView) view.findViewById(R.id.app_listview);
		appListView.setEmptyView(view.findViewById(R.id.empty_view));
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position refers to the filtered list the adapter shows, not to the full set of
				// installed apps.
				String packageName = apps.get(position).packageName;
				URL instructionImage = getInstructionUrl(packageName);
				Log.d("SupportListDialogFragment", "instructionImage:" + instructionImage);
				// The package is recorded before either launch path, so a failed download still
				// leaves it recorded.
				recordLaunchedApp(packageName);
				if (instructionImage == null || getArguments().getString("server") == null) {
					launchApp(packageName);
				} else {
					downloadInstructionsAndLaunch(packageName, instructionImage);
				}
			}
		});
	}

	/**
	 * Fetches and drains the instruction URL via the server off the main thread. The observer is
	 * added before and removed after on the main thread. An IOException is only logged, and the
	 * app is still launched afterwards, unless the list was closed meanwhile.
	 */
	private void downloadInstructionsAndLaunch(final String packageName, final URL instructionImage) {
		new AsyncTask<URL, Void, Void>() {

			@Override
			protected Void doInBackground(URL... params) {
				try {
					DeviceItem.consume(DeviceItem.openStream(instructionImage, getArguments().getString("server")));
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				addObserver(DLNASupportListDialogFragment.this);
			}

			@Override
			protected void onPostExecute(Void v) {
				removeObserver(DLNASupportListDialogFragment.this);
				// After detach getActivity() is null, and launchApp and downloadInstructionImage
				// both need an attached activity.
				if (!isAdded()) {
					return;
				}
				launchApp(packageName);
				// Starts a display-link image download after the launch; downloadInstructionImage
				// skips it if one for the same URL is still running.
				downloadInstructionImage(getActivity(), packageName);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[]{instructionImage});
	}

	/**
	 * Does nothing when the package has no display_link or when ImageDownloadTask reports that URL
	 * as already downloading, so repeated taps start one download.
	 */
	private void downloadInstructionImage(final Context context, String packageName) {
		URL displayLink = getDisplayLink(packageName);
		if (displayLink == null || ImageDownloadTask.isDownloading(displayLink.toString())) {
			return;
		}
		new ImageDownloadTask(context, "com.teltetix.ezcast.dlna", getDeviceType(), packageName, displayLink).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Walks the catalogue array in order and keeps each installed app whose package matches an
	 * entry, so the list follows catalogue order. A version mismatch still keeps the app and only
	 * records it in versionMismatches. If a JSONException stops the loop early, the apps matched
	 * so far are kept. The catalogue version drops its first character, so "v2.1" is compared as
	 * "2.1".
	 */
	private void filterInstalledApps(String jsonText) {
		List<ApplicationInfo> filteredApps = new ArrayList<>();
		try {
			JSONArray jArray = getAppVersionList(jsonText);
			for (int i = 0; i < jArray.length(); i++) {
				String jName = jArray.getJSONObject(i).getString("package_name");
				String jVersion = jArray.getJSONObject(i).getString("version").substring(1);
				for (ApplicationInfo app : apps) {
					String installPackageName = app.packageName;
					if (jName.equals(installPackageName)) {
						String installedVersion = getInstalledVersionName(installPackageName);
						if (installedVersion.equals(jVersion)) {
							Log.d("App matched", installPackageName);
						} else {
							versionMismatches.put(installPackageName, jVersion);
							Log.d("App matched(version failed)", installPackageName);
						}
						filteredApps.add(app);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apps = filteredApps;
		// Only the text changes here; the ListView shows its empty view by itself when the adapter
		// has no rows.
		if (apps.isEmpty())
			emptyText.setText("No DLNA APP found on your phone");
		appListView.setAdapter(adapter);
	}

	/**
	 * Copies the raw resource through a 1024-char buffer as UTF-8; the finally block closes the
	 * stream even when a read throws.
	 */
	private String readRawJson() throws IOException {
		InputStream rawInputStream = getResources().openRawResource(getDeviceRawResId());
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(
				new InputStreamReader(rawInputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			rawInputStream.close();
		}
		return writer.toString();
	}

	/**
	 * The catalogue is a JSON object keyed by source version, and each key holds an array of app
	 * entries. Without a "server" argument, or when srcvers is null, the latest key is used. A
	 * srcvers with no array under it, including the empty string getSrcVersion returns without
	 * device info, falls back to the latest key through the catch.
	 */
	private JSONArray getAppVersionList(String jsonText) throws JSONException {
		JSONObject jObject = new JSONObject(jsonText);
		String srcVers = null;
		if (getArguments().getString("server") != null) {
			srcVers = getSrcVersion(MediaPlayerManager.getInstance().getDeviceInfo());
		}
		Log.d("SupportListDialogFragment", "srcVersion = " + srcVers);
		JSONArray jArray;
		if (srcVers == null) {
			jArray = latestVersionArray(jObject);
		} else {
			try {
				jArray = jObject.getJSONArray(srcVers);
			} catch (JSONException e) {
				e.printStackTrace();
				jArray = latestVersionArray(jObject);
			}
		}
		return jArray;
	}

	/**
	 * A missing or unmapped device type argument gives the default EZCast resource.
	 */
	private Integer getDeviceRawResId() {
		Integer jRawFileId = R.raw.dlna_json;
		String deviceType = getArguments().getString("SupportListDialogFragment.devicetype");
		if (DEVICE_RAW_RES.containsKey(deviceType))
			jRawFileId = DEVICE_RAW_RES.get(deviceType);
		return jRawFileId;
	}

	/**
	 * Prefers a local file whose path is stored under the package name in the device-type
	 * preferences. Without one, it starts a background download and uses the catalogue's
	 * display_link instead. It returns null when neither exists, and the click handler then
	 * launches the app directly.
	 */
	private URL getInstructionUrl(String packageName) {
		URL url = null;

		if (hasLocalInstruction(packageName)) {
			try {
				SharedPreferences sp = getActivity().getSharedPreferences(getDeviceType(), Context.MODE_PRIVATE);
				String path = sp.getString(packageName, null);
				url = new File(path).toURI().toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				url = null;
			}
		} else {
			downloadInstructionImage(getActivity(), packageName);
		}

		if (url == null)
			url = getDisplayLink(packageName);

		return url;
	}

	/**
	 * A saved catalogue wins over the raw resource; if the resource read fails, "" is returned and
	 * the later JSONObject parse fails, leaving no matched apps or links.
	 */
	private String loadVersionJson() {
		String jsonText = getSavedVersionJson();
		if (jsonText.isEmpty()) {
			try {
				jsonText = readRawJson();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jsonText;
	}

	/**
	 * Reloads and reparses the catalogue on each call; it returns null for an unknown package, a
	 * missing display_link or a malformed URL.
	 */
	private URL getDisplayLink(String packageName) {
		String jsonText = loadVersionJson();
		JSONObject appEntry = findPackageEntry(packageName, jsonText);
		if (appEntry != null) {
			try {
				return new URL(appEntry.getString("display_link"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the first entry in the selected version array whose package_name matches, or null
	 * when none matches or parsing fails.
	 */
	private JSONObject findPackageEntry(String packageName, String jsonText) {
		JSONObject appEntry = null;
		try {
			JSONArray jVersion = getAppVersionList(jsonText);
			for (int i = 0; i < jVersion.length(); i++) {
				appEntry = jVersion.getJSONObject(i);
				if (packageName.equals(appEntry.getString("package_name"))) {
					return appEntry;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keys are compared as strings, not as numbers: for "1.0", "1.1" and "2.0" the result is
	 * "2.0". The object needs at least one key, since with none get(-1) throws
	 * IndexOutOfBoundsException rather than JSONException.
	 */
	private String latestVersionKey(JSONObject jObject) throws JSONException {
		Iterator keys = jObject.keys();
		List<String> skeys = new ArrayList<>();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			skeys.add(key);
		}
		Collections.sort(skeys);
		String jsonVersionName;

		jsonVersionName = skeys.get(skeys.size() - 1);
		return jsonVersionName;
	}

	private JSONArray latestVersionArray(JSONObject jObject) throws JSONException {
		return jObject.getJSONArray(latestVersionKey(jObject));
	}

	/**
	 * Returns null when the package is not installed.
	 */
	private String getInstalledVersionName(String pkName) {
		String versionName = null;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns "" when nothing has been saved under the device type, and loadVersionJson then reads
	 * the raw resource.
	 */
	private String getSavedVersionJson() {
		SharedPreferences myPreference = getActivity().getSharedPreferences(getDeviceType(), Context.MODE_PRIVATE);
		if (myPreference.contains(getDeviceType())) {
			return myPreference.getString(getDeviceType(), "");
		}
		return "";
	}

	private String getDeviceType() {
		return getArguments().getString("SupportListDialogFragment.devicetype", FlavorConfig.KEY_EZCAST);
	}

	private String getSrcVersion(DeviceInfo deviceinfo) {
		if (deviceinfo == null) return "";
		return deviceinfo.getParameter("srcvers");
	}

	/**
	 * Both conditions are needed: the key must exist and the stored path must still point to a
	 * file, so a stale path counts as absent.
	 */
	private boolean hasLocalInstruction(String packageName) {
		SharedPreferences sp = getActivity().getSharedPreferences(getDeviceType(), Context.MODE_PRIVATE);
		return sp.contains(packageName) && new File(sp.getString(packageName, null)).exists();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with no parent because the DialogFragment places the returned view in its
		// dialog.
		View v = inflater.inflate(R.layout.dlna_support_list_dialogfragment, null);
		initViews(v);
		loadInstalledApps();
		getDialog().getWindow().setBackgroundDrawableResource(R.color.translucent_black);

		// Touching outside does not close the dialog; it closes only through the back-key
		// confirmation.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle("Supported DLNA");
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// Only non-UP back events open the "Yes"/"No" confirmation, so one press opens one
				// prompt. Returning true for every key consumes all key events, so the dialog's
				// own back handling never dismisses it.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.confirm_title_dlna)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											getDialog().dismiss();
										}
									}
							)
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.create();
					dialog.show();
					// getButton returns the buttons only after show() has built the dialog, so the
					// resizing must follow show().
					Button btnpos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button btnneg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					btnpos.setTextSize(20);
					btnneg.setTextSize(20);
				}
				return true;
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy, so the listener is notified while the fragment is still in
		// its destroy callback.
		if (destroyListener != null)
			destroyListener.onDestroyed();
		super.onDestroy();
	}

	/**
	 * Reads the fragment's apps field on each call, so rows always reflect the current filtered
	 * list.
	 */
	private class AppListAdapter extends BaseAdapter {
		/**
		 * The inflater is taken when the adapter is built in initViews, which runs in onCreateView
		 * while the activity is attached.
		 */
		private LayoutInflater inflater =  (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private class AppViewHolder {
			TextView name;
			TextView version;
			ImageView icon;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the ApplicationInfo; callers use apps.get(position)
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			// A new row gets its child views looked up once and cached in the tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dlna_support_list_item, null);
				holder = new AppViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.name = (TextView) convertView.findViewById(R.id.app_name);
				holder.version = (TextView) convertView.findViewById(R.id.app_version);
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}

			ApplicationInfo app = apps.get(position);
			String versionName = getInstalledVersionName(app.packageName);
			// The version label is the installed versionName with a "v" prefix, matching the
			// catalogue format that filterInstalledApps strips.
			versionName = "v" + versionName;
			CharSequence name = packageManager.getApplicationLabel(app);
			holder.name.setText(name);
			holder.version.setText(versionName);
			holder.icon.setImageDrawable(packageManager.getApplicationIcon(app));

			return convertView;
		}
	}
}
