/*
 * Stores and reads one private preference flag that records whether a wire connection is present.
 * The flag defaults to false.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class MirrorPreferences {

    public static Boolean isWireConnected(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("ezcast last mirror preference", Context.MODE_PRIVATE);
        // Never null, because getBoolean returns the false default when the key is absent.
        return preferences.getBoolean("wire is already connected", false);
    }

    public static void setWireConnected(Context context, boolean status) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("ezcast last mirror preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("wire is already connected", status);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }

}
