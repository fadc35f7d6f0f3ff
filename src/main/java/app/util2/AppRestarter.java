package app.util2;

import android.app.Activity;
import android.content.Intent;

import com.teltetix.iezvu.StartUpActivity;

public class AppRestarter {
    public static void restart(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, StartUpActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the current task, so StartUpActivity becomes its only
        // activity.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("restart reason", 1);
        activity.startActivity(intent);
    }
}
