/*
 * Shows the preferred-device preference screen and copies two checkbox values into the private
 * "ezcast pro preference" SharedPreferences file under its own keys. The screen is inflated in
 * onCreate, while onCreatePreferences does nothing. Each listener writes the new value
 * synchronously with commit and returns true, so the checkbox accepts the change.
 */
package com.teltetix.iezvu.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.teltetix.ezcastpro.R;

public class ConferenceControlPrefsFragment extends PreferenceFragmentCompat {

    /**
     * Needs an attached activity, because getActivity supplies the context for the preferences
     * file.
     */
    private SharedPreferences getPrefs() {
        return getActivity().getSharedPreferences("ezcast pro preference", Context.MODE_PRIVATE);
    }

    private void setupPreferences() {
        addPreferencesFromResource(R.xml.layout_preference_prefered_device);
        // The XML must declare each of these keys as a CheckBoxPreference; otherwise the cast
        // fails, or findPreference returns null.
        CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen().findPreference("checkbox_do_not_disturb");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = ConferenceControlPrefsFragment.this.getPrefs().edit();
                editor.putBoolean("share preference key, do not disturb", (boolean) newValue);
                editor.commit();
                return true;
            }
        });
        preference = (CheckBoxPreference) getPreferenceScreen().findPreference("checkbox_auto_allow");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = ConferenceControlPrefsFragment.this.getPrefs().edit();
                editor.putBoolean("share preference key, auto allow", (boolean) newValue);
                editor.commit();
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPreferences();
    }
}
