/*
 * Builds a one-button dialog with a "don't show again" checkbox and keeps the checkbox state in
 * SharedPreferences. showDialog only prepares the dialog and stores the context. showIfNeeded must
 * come after showDialog; it shows the dialog unless the saved choice is "checked".
 */
package app.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.teltetix.ezcastpro.R;

public class DontShowAgainDialog {

    private android.app.AlertDialog.Builder builder;
    private Context context;

    private CheckBox checkBox;
    private String prefsName = "google_service_dont_show";

    /**
     * Stores the string "checked" or "NOT checked" under skipMessage; apply writes in the
     * background.
     */
    public void saveChoice(boolean active) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        String skipMessage;
        if (active) {
            skipMessage = "checked";
        } else {
            skipMessage = "NOT checked";
        }
        editor.putString("skipMessage", skipMessage);
        editor.apply();
    }

    public void showDialog(Context context, int messageID, ConfirmListener listener) {
        this.context = context;
        builder = new android.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dont_show_again_dialog, null);
        checkBox = (CheckBox) layout.findViewById(R.id.skip);
        checkBox.setText(R.string.dont_show_string);
        builder.setView(layout);

        builder.setTitle("GooglePlay Service");
        builder.setMessage(messageID);

        // Only pressing Ok saves the checkbox and notifies the listener; closing the dialog any
        // other way saves nothing.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveChoice(checkBox.isChecked());
                listener.onClick();
            }
        });
    }

    public void showIfNeeded() {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing value counts as "NOT checked", so the dialog appears on first use.
        if (!settings.getString("skipMessage", "NOT checked").equals("checked")) {
            builder.show();
        }
    }

    public interface ConfirmListener {
        void onClick();
    }
}
