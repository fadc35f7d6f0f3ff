/*
 * The test attaches the conference-control preferences fragment to a bare activity, fires the
 * change listeners of two checkboxes, and checks that both values were written to the "ezcast pro
 * preference" shared preferences under their host keys.
 */
package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConferenceControlPrefsFragmentTest {

    @Test
    public void tickingAPreferenceStoresItUnderTheKeyTheHostReads() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConferenceControlPrefsFragment fragment = new ConferenceControlPrefsFragment();
        // commitNow runs the transaction at once, so the fragment has built its preferences before
        // findPreference looks them up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        CheckBoxPreference doNotDisturb = fragment.findPreference("checkbox_do_not_disturb");
        CheckBoxPreference autoAllow = fragment.findPreference("checkbox_auto_allow");
        // callChangeListener runs only the change listener and does not set the box's checked
        // state, so the assertions test what the listener writes.
        doNotDisturb.callChangeListener(true);
        autoAllow.callChangeListener(false);

        SharedPreferences prefs = activity.getSharedPreferences("ezcast pro preference", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("share preference key, do not disturb", false));
        assertTrue(prefs.contains("share preference key, auto allow"));
        assertFalse(prefs.getBoolean("share preference key, auto allow", true));
    }
}
