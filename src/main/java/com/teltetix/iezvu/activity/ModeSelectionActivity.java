/*
 * Shows the entry screen where the user picks a connection mode, then starts IEzVuActivity with a
 * mode extra chosen by the tapped button and handles its result. On every resume it may query a
 * server in the background through ServiceQueryTask. The returned status is stored in
 * ezscreenStatus, and that status decides whether tapping the ezscreen icon launches the remote
 * window. Resume also sends or registers a push token. A start-type extra read in onCreate can
 * trigger a one-time automatic launch into the wire mode, and a long press on one view flips a
 * debug preference that selects which server the query goes to.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.Analytics;

import app.control.MediaPlayerManager;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.ExitDialog;
import com.teltetix.iezvu.TermOfUseDialog;
import com.teltetix.iezvu.cloudmessage.FcmUtility;

import app.util.AppInfo;

import com.teltetix.iezvu.notification.FcmTokenSender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import com.teltetix.iezvu.config.FeatureFlags;

/**
 * Mode selection activity. It will determine if user click and it will
 * start next activity.
 */
public class ModeSelectionActivity extends Activity {
	private static final String TAG = ModeSelectionActivity.class.toString();

	/**
	 * Replaced by a new task on each query, since an AsyncTask instance can only be executed once.
	 */
	private AsyncTask<String, Void, Integer> serviceQueryTask;
	/**
	 * Last status from ServiceQueryTask: 1 enabled, 2 not enabled, 3 cancelled, 0 on any failure.
	 * It starts at 0, so the icon does nothing until a query returns 1.
	 */
	private Integer ezscreenStatus = 0;
	private TextView serviceNameView;
	private TextView versionView;
	/**
	 * Read once in onCreate. A value of 1 triggers an automatic wire-mode launch in onResume,
	 * after which it is reset to 0.
	 */
	private int startType;

	// Texts toggled by tapping the version label
	private String[] versionLabels = {"", ""};
	
	/**
	 * One listener instance is shared by every mode button and dispatches on the view id. Ids
	 * without a branch here are ignored.
	 */
	private class ModeClickListener implements View.OnClickListener {
		public ModeClickListener() {
		}
	
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			int id = view.getId();
	
			if (id == R.id.ezcast_activity_button) {
				intent.setClass(getApplicationContext(), IEzVuActivity.class);
				intent.putExtra("com.teltetix.iezvu.mode_selection", 0);
				// Every mode launch uses this same request code, so onActivityResult recognizes
				// results from IEzVuActivity whatever mode was chosen.
				startActivityForResult(intent, 429985);
			} else if (id == R.id.ezscreen_icon) {
				// The icon acts only when the last query reported status 1. Before any query
				// finishes, or after a failure, the tap is ignored.
				if (FeatureFlags.isInternetAvailable() && FeatureFlags.isEzScreenEnabled() && ezscreenStatus == 1) {
					launchEzScreen();
					Toast.makeText(ModeSelectionActivity.this, "Launch EZScreen", Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.wire_activity_button) {
				intent.setClass(getApplicationContext(), IEzVuActivity.class);
				intent.putExtra("com.teltetix.iezvu.mode_selection", 4);
				Analytics.sendScreen("ezcast/tethering");
				startActivityForResult(intent, 429985);
			} else if (id == R.id.offline_activity_button) {
				intent.setClass(getApplicationContext(), IEzVuActivity.class);
				intent.putExtra("com.teltetix.iezvu.mode_selection", 2);
				Analytics.sendScreen("ezcast/offline_mode");
				startActivityForResult(intent, 429985);
			}
		}
	}

	/**
	 * Reads the debug preference on every call, so toggling it with the long press changes the
	 * server used by the next query without a restart.
	 */
	private String getServerUrl() {
		if (isDebugMode()) {
			return "http://test.vendor.example";
		} else {
			return "https://www.vendor.example";
		}
	}

	/**
	 * Optional buttons are only ever made visible here, never hidden, so their default visibility
	 * comes from the layout. All buttons get the same ModeClickListener.
	 */
	private void initViews() {
		ImageButton ezcastButton = (ImageButton) findViewById(R.id.ezcast_activity_button);
		ImageButton wireButton = (ImageButton) findViewById(R.id.wire_activity_button);
		ImageButton ezchannelButton = (ImageButton) findViewById(R.id.ezchannel_activity_button);

		if (FeatureFlags.isWireEnabled()) {
			wireButton.setVisibility(View.VISIBLE);
		}

		if (FeatureFlags.isEzChannelEnabled()) {
			ezchannelButton.setVisibility(View.VISIBLE);
		}

		ImageButton miracodeButton = (ImageButton) findViewById(R.id.miracode_activity_button);
		if (FeatureFlags.isMiracodeEnabled()) {
			miracodeButton.setVisibility(View.VISIBLE);
		}

		ImageButton offlineButton = (ImageButton) findViewById(R.id.offline_activity_button);
		if (FeatureFlags.isOfflineEnabled()) {
			offlineButton.setVisibility(View.VISIBLE);
		}

		final View ezscreenIcon = (View) findViewById(R.id.ezscreen_icon);
		View.OnClickListener clickListener = new ModeClickListener();
		ezscreenIcon.setOnClickListener(clickListener);
		ezcastButton.setOnClickListener(clickListener);
		wireButton.setOnClickListener(clickListener);
		miracodeButton.setOnClickListener(clickListener);
		offlineButton.setOnClickListener(clickListener);
		ezchannelButton.setOnClickListener(clickListener);

		serviceNameView = (TextView) findViewById(R.id.ezscreen_service_name);
		// Placeholder hint, shown until ServiceQueryTask replaces it in onPostExecute.
		serviceNameView.setText("EZCast screen activation requires internet access");

		findViewById(R.id.term_of_use_textview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new TermOfUseDialog().show(getFragmentManager(), "");
			}
		});

		// Hidden after its listener was attached, so the icon keeps a listener but cannot be
		// tapped while gone.
		if (!FeatureFlags.isEzScreenEnabled()) {
			ezscreenIcon.setVisibility(View.GONE);
			serviceNameView.setVisibility(View.GONE);
		}

		versionView = (TextView) findViewById(R.id.ver_text);

		versionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleVersionText();
			}
		});
		// Starts on the first label, so the comparison in toggleVersionText switches to the second
		// label on the first tap.
		versionView.setText(versionLabels[0]);
		findViewById(R.id.ezcast_happy).setOnTouchListener(new View.OnTouchListener() {
			// Hold time of 2000 * 2 = 4000 ms before the debug toggle fires.
			private int holdDelay = 2000 * 2;
			private DebugModeToggleTask debugTask;
			@Override
			public boolean onTouch(View view, MotionEvent evt) {
				// Each press schedules a fresh task, and releasing or cancelling the gesture marks
				// it cancelled. The toggle therefore runs only if the finger stays down for the
				// full 4000 ms. A cancelled task still fires from the handler but returns at once.
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					debugTask = new DebugModeToggleTask();
					new Handler().postDelayed(debugTask,
							holdDelay);
				}
				else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
					if (debugTask != null) {
						debugTask.cancel();
					}
				}

				// Returning true consumes the gesture, so the view keeps receiving the UP or
				// CANCEL event needed to cancel the task.
				return true;
			}

			// Cancellation is a flag checked when run fires, not a removal of the callback from
			// the handler queue.
			class DebugModeToggleTask implements Runnable {
				private boolean cancelled = false;

				public void cancel() {
					cancelled = true;
				}

				@Override
				public void run() {
					if (cancelled)
						return;

					SharedPreferences preferences = getSharedPreferences("EZCastSettings", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// Inverts the stored value (default false), so the first completed long press
					// turns debug mode on and the next turns it off.
					Boolean enabled = !preferences.getBoolean("ezcast_debug_mode", false);
					if (enabled) {
						Toast.makeText(ModeSelectionActivity.this, "Debug mode is enabled.", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ModeSelectionActivity.this, "Debug mode is disabled.", Toast.LENGTH_LONG).show();
					}
					editor.putBoolean("ezcast_debug_mode", enabled);
					// commit writes synchronously, so the next getServerUrl call sees the new
					// value.
					editor.commit();
				}
			}

		});
	}

	private boolean isDebugMode() {
		SharedPreferences preferences = getSharedPreferences("EZCastSettings", Activity.MODE_PRIVATE);
		return preferences.getBoolean("ezcast_debug_mode", false);
	}

	private void launchEzScreen() {
		MediaPlayerManager.getInstance().startRemoteWindow(this, null, 0);
	}

	/**
	 * Builds the JSON request body and hands the url and body to a new task. A failed JSON put or
	 * version lookup is only printed, and the request is still sent with whatever fields were
	 * added before the failure.
	 */
	private void queryAppService() {
		serviceQueryTask = new ServiceQueryTask();

		JSONObject jobj = new JSONObject();
		String url = getServerUrl() + "/upgrade/ezscreen/AppServiceQuery.php";
		String app_id = getPackageName();
		String app_product_name = "EZCast";
		String app_os = "android";
		String app_service = "ezcast-bundle-ezscreen";
		try {
			jobj.put("app_id", app_id);
			jobj.put("app_product_name", app_product_name);
			jobj.put("app_os", app_os);
			String app_version = getPackageManager().getPackageInfo(app_id, 0).versionName;
			jobj.put("app_version", app_version);
			jobj.put("app_service", app_service);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		serviceQueryTask.execute(url, jobj.toString());
	}

	private void showExitDialog() {
		final ExitDialog exitDialog = new ExitDialog();
		// OK finishes this activity, while cancel only dismisses the dialog.
		exitDialog.setListener(new ExitDialog.ExitListener() {
			@Override
			public void onOk() {
				finish();
			}

			@Override
			public void onCancel() {
				exitDialog.dismiss();
			}
		});
		exitDialog.show(getFragmentManager(), "");
	}

	private void toggleVersionText() {
		// Runs the update on the UI thread, so calling this from another thread still touches the
		// view safely.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Compares the displayed text with the first label. A match shows the second
				// label, and anything else restores the first.
				if (versionLabels[0].equals(versionView.getText())) {
					versionView.setText(versionLabels[1]);
				}
				else {
					versionView.setText(versionLabels[0]);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for the request code used by every IEzVuActivity launch are handled. One
		// specific result code opens the system Wi-Fi settings, and all others are ignored.
		switch (requestCode) {
            case 429985:
                if (resultCode == 422956) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
        }
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; the exit dialog decides whether to finish.
		showExitDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mode_selection);

		// Phones are locked to portrait, while tablets keep the orientation they would otherwise
		// get.
		if (!AppInfo.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initViews();

		MediaPlayerManager.getInstance().setActivity(this);

		// A missing extra defaults to 0, which means no automatic launch.
		startType = getIntent().getIntExtra("start type", 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including returns from IEzVuActivity, so the service status is
		// refreshed each time the screen reappears.
		Analytics.sendScreen("ezcast/mode_selection");
		if (FeatureFlags.isInternetAvailable() && FeatureFlags.isEzScreenEnabled()) {
			queryAppService();
		}

		// With a stored registration id, the token is sent again. Without one, registration is
		// attempted only where Play Services is available; otherwise nothing happens.
		if (FcmUtility.getRegistrationId(this) != null) {
			FcmTokenSender task = new FcmTokenSender();
			task.setContext(this);
			task.execute();
		} else {
			if(FcmUtility.isPlayServicesAvailable(this)) {
				FcmUtility gcmUtility = new FcmUtility(this);
				gcmUtility.register();
			}
		}

		if(startType == 1) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), IEzVuActivity.class);
			intent.putExtra("com.teltetix.iezvu.mode_selection", 4);
			Analytics.sendScreen("ezcast/tethering");
			startActivityForResult(intent, 429985);
			// Reset after the launch, so coming back to this screen does not start the wire mode a
			// second time.
			startType = 0;
		}
	}

	/**
	 * Posts the JSON body to the given url and maps the reply to a status. The result is 1 if the
	 * reply's isEnable field is true, 2 if it is false or absent, 0 on a network, encoding or
	 * parse failure, and 3 if the task was cancelled before starting. The client is created in
	 * onPreExecute and shut down in the finally block, so each task instance serves one request.
	 */
	class ServiceQueryTask extends AsyncTask<String, Void, Integer> {
		HttpClient httpclient;
		HttpResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			// Cancellation is checked only once, before the request is made.
			if (isCancelled()) {
				httpclient.getConnectionManager().shutdown();
				return 3;
			}

			try {
				String url = params[0];
				String data = params[1];
				HttpPost request = new HttpPost(url);
				StringEntity entity = new StringEntity(data);
				entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				request.setEntity(entity);
				response = httpclient.execute(request);
				if (response == null) {
					return 0;
				}
				HttpEntity responseEntity = response.getEntity();
				InputStream inputStream = responseEntity.getContent();
				try {
					// Reads the body line by line as ISO-8859-1 with an 8-character buffer,
					// appending a newline after each line before JSON parsing.
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					inputStream.close();
					String result = sb.toString();

					JSONObject jObj = new JSONObject(result);
					// Example: a reply of {"isEnable":true} yields 1, while {"isEnable":false} or
					// {} yields 2.
					if (jObj.optBoolean("isEnable", false)) {
						return 1;
					} else {
						return 2;
					}
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				} finally {
					inputStream.close();
				}
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (final ClientProtocolException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path through the try, including the returns of 0, 1 and 2.
				httpclient.getConnectionManager().shutdown();
			}

			return 0;

		}

		@Override
		protected void onPostExecute(Integer status) {
			// Stored before the text update so the click handler sees the new status. Each status
			// picks one of three hints, with every value other than 1 and 2 sharing the network
			// hint.
			ezscreenStatus = status;
			if (status == 1) {
				if (serviceNameView != null) {
					serviceNameView.setText(R.string.ezscreen_launch_hint);
				}
			} else if (status == 2) {
				if (serviceNameView != null) {
					serviceNameView.setText(R.string.ezscreen_update_hint);
				}
			} else {
				serviceNameView.setText(R.string.ezscreen_network_hint);
			}
		}

		@Override
		protected void onPreExecute() {
			httpclient = new DefaultHttpClient();
			final HttpParams httpParameters = httpclient.getParams();
			// Only the connection timeout, 5000 ms, is set here.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		}
	}
}
