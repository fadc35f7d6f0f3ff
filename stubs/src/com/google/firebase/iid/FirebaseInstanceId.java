package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for FirebaseInstanceId of com.google.firebase:firebase-iid (served, but it needs eight more
 * Firebase AARs and a FirebaseApp set up from the vendor's project file, which this build has not), and for
 * the push service behind it, which is not on this machine. It gives this install an instance id and a
 * push token, made once and kept in the app's private preferences ("firebase-standin") until
 * deleteInstanceId drops them; a newly made token goes to the app's MESSAGING_EVENT service
 * (FirebaseMessagingService.onNewToken), as the service's own tokens do.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String[] kept = idAndToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return kept[0];
            }

            @Override
            public String getToken() {
                return kept[1];
            }
        });
    }

    /** Drops this install's id and token; the next request makes new ones. */
    public synchronized void deleteInstanceId() {
        store(app()).edit().clear().commit();
    }

    private synchronized String[] idAndToken() {
        Application app = app();
        SharedPreferences store = store(app);
        String id = store.getString("id", null), token = store.getString("token", null);
        if (token != null) {
            return new String[]{id, token};
        }
        id = random(16);
        token = id + ":" + random(96);
        store.edit().putString("id", id).putString("token", token).commit();
        Intent newToken = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("token", token);
        ResolveInfo service = app.getPackageManager().resolveService(newToken, 0);
        if (service != null) {
            app.startService(newToken.setClassName(app, service.serviceInfo.name));
        }
        return new String[]{id, token};
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("firebase-standin", Context.MODE_PRIVATE);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** The app this runs in (as FirebaseApp has it from its start-up provider). */
    private static Application app() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
