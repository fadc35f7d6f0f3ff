/*
 * Builds the settings screen from R.xml.layout_preference in onCreate and attaches click and
 * change handlers to its entries. A SharedPreferences listener is registered only between onResume
 * and onPause; when "preference_stage" changes, it saves the chosen stage label, clears stored
 * account data, and sets result code 30001 on the host activity. Three developer categories are
 * removed unless EzCastUrls reports debug mode, and ten quick taps on the version entry flip the
 * "ezcast_debug_mode" flag. Custom bitrate and FPS entries accept only integers in fixed ranges,
 * and the notification switch turns Firebase Messaging auto-init and its token on or off.
 */
package com.teltetix.iezvu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.utils.FileUtils;
import com.teltetix.iezvu.app.Application;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.auth.CustomTabLauncher;
import app.common.AccountStore;
import app.common.EzCastUrls;
import app.js.JavaScriptHelper;

import java.io.File;

public class EzcastPrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences are loaded in onCreate.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPreferences();
    }

    /**
     * Must stay paired with the registration in onResume, so change callbacks arrive only while
     * the screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only "preference_stage" is handled. getEntry() gives the display label of the chosen item
     * rather than its stored value, and that label is what saveStageSite stores and compares with
     * "production".
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference key_pref = findPreference(key);
        if (key.equals("preference_stage")) {
            CharSequence value = ((ListPreference) key_pref).getEntry();
            key_pref.setSummary(value);
            EzCastPreferenceActivity.saveStageSite(value.toString(), getActivity());
            clearAppData();
        }
    }

    /**
     * Clears the UGC token, user info, mobile token, cookies and saved scripts, then sets result
     * code 30001, which reaches the activity that started the host for a result.
     */
    private void clearAppData() {
        AccountStore.clearUgcToken(getActivity());
        AccountStore.clearUserInfo(getActivity());
        AccountStore.clearMobileToken(getActivity());
        AccountStore.clearCookies(getActivity());
        JavaScriptHelper jsHelper = new JavaScriptHelper();
        jsHelper.clearSavedScript(getActivity());
        getActivity().setResult(30001);
    }

    private void setupPreferences() {
        // Must run before any findPreference call below, since every lookup depends on the
        // inflated screen.
        addPreferencesFromResource(R.xml.layout_preference);

        Preference preference_version_name = this.getPreferenceScreen().findPreference("preference_version_name");
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The title reads "<label>:<version>", and the version part is empty if the package lookup
        // failed.
        preference_version_name.setTitle(getActivity().getResources().getString(R.string.description_version_name) + ":" + versionName);
        // Ten quick taps on the version entry toggle debug mode.
        preference_version_name.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Tap count and reset timer live inside this listener, so they persist only as long as
            // this screen instance.
            private int tabCount;
            final Handler handler = new Handler(Looper.getMainLooper());
            private final Runnable resetTapCount = new Runnable() {

                @Override
                public void run() {
                    tabCount = 0;
                }
            };

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each tap cancels the pending reset and schedules a new one 700 ms later. Ten
                // taps, each within 700 ms of the last, flip the flag; a longer pause resets the
                // count. Returning false leaves normal click handling in place.
                handler.removeCallbacks(resetTapCount);
                handler.postDelayed(resetTapCount, 700);
                if (++tabCount == 10) {
                    toggleDebugMode(getActivity());
                    tabCount = 0;
                }

                return false;
            }
        });

        Preference preference_stage = this.getPreferenceScreen().findPreference("preference_stage");
        // Checked only here in onCreate, so a debug mode change shows up the next time the screen
        // is created. In debug mode the stage summary shows the selected entry's label.
        if (!EzCastUrls.isDebugMode(getActivity())) {
            this.getPreferenceScreen().removePreference(this.getPreferenceScreen().findPreference("category_developer"));
            this.getPreferenceScreen().removePreference(this.getPreferenceScreen().findPreference("category_developer_ad"));
            this.getPreferenceScreen().removePreference(this.getPreferenceScreen().findPreference("category_developer_screencapture"));
        } else {
            ListPreference listPrefrence = (ListPreference) preference_stage;
            preference_stage.setSummary(listPrefrence.getEntry());
        }

        Preference preference_open_analytic_web = this.getPreferenceScreen().findPreference("preference_open_analytic_web");
        preference_open_analytic_web.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = EzCastUrls.getGdprUrl(getActivity().getApplicationContext());
                Uri webpage = Uri.parse(url);
                CustomTabLauncher.launch(getActivity(), webpage);
                return true;
            }
        });

        Preference switchPreference = findPreference("key_notification");
        // The new value is parsed from its text form. Turning it on enables auto-init and requests
        // a token; turning it off disables auto-init and deletes the token. Returning true lets
        // the switch store its new state.
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            private void setNotificationEnabled(boolean checked) {
                if (checked) {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        return;
                                    }

                                }
                            });
                } else {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    FirebaseMessaging.getInstance().deleteToken();
                }
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setNotificationEnabled(Boolean.parseBoolean(newValue.toString()));
                return true;
            }
        });

        // This lookup and the similar ones below may return null; in that case no listener is
        // attached and the screen still builds.
        Preference preference_more_debug_info = this.getPreferenceScreen().findPreference("preference_more_debug_info");
        if (preference_more_debug_info != null) {
            preference_more_debug_info.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent();
                    i.setClass(getActivity(), DebugInfoActivity.class);
                    getActivity().startActivity(i);
                    return true;
                }
            });
        }

        Preference debugHistory = this.getPreferenceScreen().findPreference("preference_debug_history");
        if (debugHistory != null) {
            debugHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent();
                    i.setClass(getActivity(), DebugHistoryActivity.class);
                    getActivity().startActivity(i);
                    return true;
                }
            });
        }

        Preference aiurDebugOption = this.getPreferenceScreen().findPreference("preference_aiur_debug_option");
        if (aiurDebugOption != null) {
            aiurDebugOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent();
                    i.setClass(getActivity(), AiurDebugOptionActivity.class);
                    getActivity().startActivity(i);
                    return true;
                }
            });
        }

        EditTextPreference preference_custom_bitrate = (EditTextPreference) this.getPreferenceScreen().findPreference("preference_custom_bitrate");
        if(preference_custom_bitrate != null) {
            preference_custom_bitrate.setDialogLayoutResource(R.layout.dlg_edit_text_preference);
            // The text is reset to empty each time the screen is built, so the summary starts
            // blank and only a value accepted in this session appears.
            preference_custom_bitrate.setText("");
            preference_custom_bitrate.setSummary(preference_custom_bitrate.getText());
            preference_custom_bitrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // The accepted range is inclusive. Values outside it show a toast and return
                // false, so they are not stored. Text that is not an integer is treated as out of
                // range.
                private int min = 960000;
                // Example: "1000000" is accepted and becomes the summary; "500000" or "5M" shows
                // the toast and keeps the old value.
                private int max = 30720000;
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int value;
                    try {
                        value = Integer.parseInt(newValue.toString());
                    } catch (NumberFormatException e) {
                        // min - 1 pushes text that is not a number into the rejection branch
                        // below.
                        value = min - 1;
                    }
                    if ((value < min) || (value > max)) {
                        Toast.makeText(getActivity(), "Bitrate should between " + min + " and " + max, Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                }
            });
        }

        EditTextPreference preference_custom_fps = (EditTextPreference) this.getPreferenceScreen().findPreference("preference_custom_fps");
        if(preference_custom_fps != null) {
            preference_custom_fps.setDialogLayoutResource(R.layout.dlg_edit_text_preference);
            preference_custom_fps.setText("");
            preference_custom_fps.setSummary(preference_custom_fps.getText());
            preference_custom_fps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Same scheme as the bitrate entry, from 1 to 60 inclusive: "30" is accepted,
                // while "0", "61" or "abc" is rejected.
                private int min = 1;
                private int max = 60;
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int value;
                    try {
                        value = Integer.parseInt(newValue.toString());
                    } catch (NumberFormatException e) {
                        value = min - 1;
                    }
                    if ((value < min) || (value > max)) {
                        Toast.makeText(getActivity(), "FPS should between " + min + " and " + max, Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                }
            });
        }

        final Preference clearScreenCapture = this.getPreferenceScreen().findPreference("preference_clear_screencapture");
        if (clearScreenCapture != null) {
            clearScreenCapture.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Deletes the "testscreencapture" folder under the app's external files
                    // directory, but only when it exists as a directory.
                    File file = Application.getInstance().getExternalFilesDir("testscreencapture");
                    if (file.isDirectory()) {
                        FileUtils.deleteRecursively(file);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Reads "ezcast_debug_mode" from "EZCastSettings" with a default of false, inverts it, shows a
     * toast for the new state, and commits it synchronously.
     */
    private void toggleDebugMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("EZCastSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Boolean originalValue = prefs.getBoolean("ezcast_debug_mode", false);
        originalValue = !originalValue;
        if (originalValue) {
            Toast.makeText(getActivity(), "Debug mode is enabled.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Debug mode is disabled.", Toast.LENGTH_LONG).show();
        }
        editor.putBoolean("ezcast_debug_mode", originalValue);
        editor.commit();
    }
}
