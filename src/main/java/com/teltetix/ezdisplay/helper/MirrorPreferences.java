/*
 * Stores two flags in one private preferences file: the last mirror status and whether the user
 * set it. Both read as false until written.
 */
package com.teltetix.ezdisplay.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class MirrorPreferences {
    public static void setMirrorStatus(Context context, boolean bMirrorStatus) {
        // A null context turns the setters into no-ops, while the getters have no such check and
        // need a non-null context.
        if (context == null)
            return;
        SharedPreferences pref = context.getSharedPreferences("ezcast last mirror preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("mirror status", bMirrorStatus);
        // commit writes synchronously, so a later isMirrorStatus call sees the new value.
        editor.commit();
    }

    public static Boolean isMirrorStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ezcast last mirror preference", Context.MODE_PRIVATE);
        return pref.getBoolean("mirror status", false);
    }

    public static void setUserTriggeredMirrorStatus(Context context, boolean bMirrorStatus) {
        if (context == null)
            return;
        SharedPreferences pref = context.getSharedPreferences("ezcast last mirror preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("user.trigger.mirror.status", bMirrorStatus);
        editor.commit();
    }

    public static Boolean isUserTriggeredMirrorStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ezcast last mirror preference", Context.MODE_PRIVATE);
        return pref.getBoolean("user.trigger.mirror.status", false);
    }
}
