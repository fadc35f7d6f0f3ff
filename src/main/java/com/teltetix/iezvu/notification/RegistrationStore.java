/*
 * Keeps one registration id in private shared preferences, written and read by static methods.
 */
package com.teltetix.iezvu.notification;

import android.content.Context;
import android.content.SharedPreferences;

public class RegistrationStore {
	private static final String SHARE_PREFERENCE_KEY = "xg.SHARE_PREFERENCE_KEY";
	private static final String PROPERTY_REG_ID = "xg.PROPERTY_REG_ID";
	
	public static final void saveRegId(Context con, String regId) {
		SharedPreferences prefs = con.getSharedPreferences(SHARE_PREFERENCE_KEY , Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// commit writes synchronously, so a getRegId call right after this sees the new value.
		editor.commit();
	}
	public static final String getRegId(Context con) {
		String registrationId = con.getSharedPreferences(SHARE_PREFERENCE_KEY , Context.MODE_PRIVATE)
				.getString(PROPERTY_REG_ID, "");
		// A missing or empty stored value both read back as null.
		if(registrationId.isEmpty()) return null;
		else return registrationId;
	}
}
