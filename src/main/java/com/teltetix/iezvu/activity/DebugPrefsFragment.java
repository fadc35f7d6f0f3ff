package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.teltetix.androidrx.app.AndroidRxSchemaServer;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.helper.AppInfoHelper;

import java.util.Locale;

public class DebugPrefsFragment extends PreferenceFragment {
    private final Activity activity;

    public DebugPrefsFragment(Activity activity) {
        this.activity = activity;
    }

    private String buildDebugInfo() {
        String debugInfo = "";
        debugInfo += "Aiur Version : " + AppInfoHelper.getAiurVersion(activity.getApplicationContext()) + "\n";
        debugInfo += "App Version : " + AndroidRxSchemaServer.getAppVersion(getActivity()) + "\n";
        debugInfo += "App UUID : " + AppInfoHelper.getAppUuid(activity.getApplicationContext()) + "\n";
        debugInfo += "Mobile Token : " + AppInfoHelper.getMobileToken(activity.getApplicationContext()) + "\n";
        debugInfo += "OS Version : " + Build.VERSION.RELEASE + "\n";
        debugInfo += "Manufacturer : " + Build.MANUFACTURER + "\n";
        debugInfo += "Model : " + Build.MODEL + "\n";
        debugInfo += "Country : " + Locale.getDefault().getCountry() + "\n\n";
        debugInfo += "FCM Token : " + AppInfoHelper.getFcmToken(activity.getApplicationContext()) + "\n\n";
        debugInfo += "UGC Token : " + AppInfoHelper.getUgcToken(activity.getApplicationContext()) + "\n\n";
        debugInfo += "EZChannel Token : " + AppInfoHelper.getEzChannelToken(activity.getApplicationContext());
        return debugInfo;
    }

    private void addPreferences()
    {
        addPreferencesFromResource(R.layout.layout_debug_preference);
        bindPreferenceSummaries();
    }

    private void bindPreferenceSummaries() {
        getPreferenceScreen().findPreference("button_send_email").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendEmail("Debug Info", buildDebugInfo());
                return true;
            }
        });

        getPreferenceScreen().findPreference("preference_fcm_token").setSummary(AppInfoHelper.getFcmToken(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_ugc_token").setSummary(AppInfoHelper.getUgcToken(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_channel_token").setSummary(AppInfoHelper.getEzChannelToken(activity.getApplicationContext()));

        getPreferenceScreen().findPreference("preference_aiur_version").setSummary(AppInfoHelper.getAiurVersion(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_app_uuid").setSummary(AppInfoHelper.getAppUuid(activity.getApplicationContext()));
        getPreferenceScreen().findPreference("preference_mobile_token").setSummary(AppInfoHelper.getMobileToken(activity.getApplicationContext()));
    }

    public void sendEmail(String subject, String message) {
        Intent Email = new Intent(Intent.ACTION_SENDTO);
        Email.setData(Uri.parse("mailto:"));
        Email.putExtra(Intent.EXTRA_SUBJECT, subject);
        Email.putExtra(Intent.EXTRA_TEXT, message);

        if (Email.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Email);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferences();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }
}
