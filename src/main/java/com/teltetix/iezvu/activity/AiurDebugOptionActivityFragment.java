/*
 * Debug settings screen that loads its preferences from a resource and wires up a URL text entry,
 * a sync entry and a clear entry. Entering a new URL or tapping sync builds the URL parameter for
 * the current device and passes it to RemoteSchemaHelper.checkAiurUpdate. Clearing empties the
 * stored text and its summary without running that check.
 */
package com.teltetix.iezvu.activity;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.control.MediaPlayerManager;
import app.session.DeviceHandler;
import app.session.DeviceHandlerFactory;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

public class AiurDebugOptionActivityFragment extends PreferenceFragmentCompat {

    /**
     * Shows nothing itself: it builds a handler for the current device, takes that device's URL
     * parameter and passes both to RemoteSchemaHelper.checkAiurUpdate.
     */
    private void showDeviceInfo() {

        DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
        DeviceHandler deviceHandler = DeviceHandlerFactory.create(getActivity(), deviceInfo);
        String initializeParameter = deviceHandler.getUrlParameter(deviceInfo);
        RemoteSchemaHelper.checkAiurUpdate(getActivity(), deviceInfo, initializeParameter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setupPreferences();
    }

    private void setupPreferences() {
        addPreferencesFromResource(R.xml.layout_aiur_debug_option_preference);

        EditTextPreference editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference("preference_debug_aiur_url");
        // The summary starts as the stored text, and later changes are compared against it.
        editTextPreference.setSummary(editTextPreference.getText());
        editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String url = newValue.toString();
                if(!url.equals(preference.getSummary())) {
                    preference.setSummary(url);
                    showDeviceInfo();
                }
                return true;
            }
        });

        getPreferenceScreen().findPreference("preference_sync_debug_aiur").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDeviceInfo();
                return true;
            }
        });

        getPreferenceScreen().findPreference("preference_clear_debug_aiur").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Setting the text in code does not call the change listener, so clearing never
                // triggers an update check.
                editTextPreference.setText("");
                editTextPreference.setSummary("");
                return true;
            }
        });
    }
}
