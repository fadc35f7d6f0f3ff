/*
 * Builds a debugging preference screen that shows device and app identifiers and tokens as
 * preference summaries. It also offers a button that emails the same values as a plain-text
 * report. onCreate stores the hosting activity, loads the preference XML, then binds each entry's
 * summary and the button's click handler. The values come from DebugHistory, AppInfo and the
 * platform's Build and Locale values.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.teltetix.ezcastpro.R;

import app.common.DebugHistory;
import app.util.AppInfo;

import java.util.Locale;

public class DebugPrefsFragment extends PreferenceFragment {
    /**
     * Context source for every lookup. It is filled by the second constructor or by onCreate, and
     * must be set before bindPreferenceSummaries or buildDebugInfo runs.
     */
    private Activity activity;

    public DebugPrefsFragment() {
    }

    public DebugPrefsFragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * Produces one "Label : value" line per item, such as "OS Version : " followed by the release
     * string and a newline. Country, FCM Token and UGC Token are followed by a blank line, and the
     * last entry has no trailing newline. It is rebuilt on each email click, so it reflects the
     * values at that moment.
     */
    private String buildDebugInfo() {
        String debugInfo = "";
        debugInfo += "Aiur Version : " + DebugHistory.getUniqueId(activity.getApplicationContext()) + "\n";
        debugInfo += "App Version : " + DebugHistory.getAppVersion(getActivity()) + "\n";
        debugInfo += "App UUID : " + AppInfo.getAppUuid(activity.getApplicationContext()) + "\n";
        debugInfo += "Mobile Token : " + DebugHistory.getMobileToken(activity.getApplicationContext()) + "\n";
        debugInfo += "OS Version : " + Build.VERSION.RELEASE + "\n";
        debugInfo += "Manufacturer : " + Build.MANUFACTURER + "\n";
        debugInfo += "Model : " + Build.MODEL + "\n";
        debugInfo += "Country : " + Locale.getDefault().getCountry() + "\n\n";
        debugInfo += "FCM Token : " + DebugHistory.getFcmToken(activity.getApplicationContext()) + "\n\n";
        debugInfo += "UGC Token : " + DebugHistory.getUgcToken(activity.getApplicationContext()) + "\n\n";
        debugInfo += "EZChannel Token : " + DebugHistory.getEzChannelId(activity.getApplicationContext());
        return debugInfo;
    }

    private void addPreferences()
    {
        addPreferencesFromResource(R.layout.layout_debug_preference);
        bindPreferenceSummaries();
    }

    private void bindPreferenceSummaries() {
        // findPreference returns null for a key absent from the loaded XML, so every key used in
        // this method must exist in layout_debug_preference. Returning true marks the click as
        // handled.
        getPreferenceScreen().findPreference("button_send_email").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendEmail("Debug Info", buildDebugInfo());
                return true;
            }
        });

        getPreferenceScreen().findPreference("preference_fcm_token").setSummary(DebugHistory.getFcmToken(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_ugc_token").setSummary(DebugHistory.getUgcToken(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_channel_token").setSummary(DebugHistory.getEzChannelId(activity.getApplicationContext()));

        getPreferenceScreen().findPreference("preference_aiur_version").setSummary(DebugHistory.getUniqueId(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_app_uuid").setSummary(AppInfo.getAppUuid(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_mobile_token").setSummary(DebugHistory.getMobileToken(activity.getApplicationContext()));
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to email apps and leaves the
     * recipient empty for the user to fill in.
     */
    public void sendEmail(String subject, String message) {
        Intent Email = new Intent(Intent.ACTION_SENDTO);
        Email.setData(Uri.parse("mailto:"));
        Email.putExtra(Intent.EXTRA_SUBJECT, subject);
        Email.putExtra(Intent.EXTRA_TEXT, message);

        // If no installed app handles the intent, nothing happens; calling startActivity unchecked
        // would throw ActivityNotFoundException.
        if (Email.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Email);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any activity passed to the constructor with the one the fragment is attached
        // to, before addPreferences reads it.
        activity = getActivity();
        addPreferences();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }
}
