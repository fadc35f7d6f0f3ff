/*
 * Shows a guide dialog once and records in default shared preferences that it was handled, so
 * later checks can skip it. Callers ask shouldShowGuide, which reads the same
 * "screen.cast.guide.show" key that setGuideShown writes. The negative button goes through
 * requestBatteryOptimizationExemption. That either launches the system exemption request, whose
 * result callback finishes the flow, or calls dismissAndNotify directly. The positive button only
 * opens the app's details screen and leaves the dialog open. dismissAndNotify stores the flag,
 * closes the dialog and tells the optional listener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class GuideDialogFragment extends DialogFragment {

    /**
     * Completion callback. It stays null when the no-argument constructor is used, and then
     * dismissAndNotify skips the notification.
     */
    private OnCompleteListener2 listener;

    public interface OnCompleteListener2 {
        void onComplete();
    }

    public GuideDialogFragment(OnCompleteListener2 listener) {
        this.listener = listener;
    }

    /**
     * The framework needs a no-argument constructor to recreate a fragment. This form leaves
     * listener null.
     */
    public GuideDialogFragment() {
    }


    /**
     * Battery optimization exemptions exist only from Android M on, so older releases finish the
     * guide at once.
     */
    private void requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestIgnoreBatteryOptimization(requireActivity());
        } else {
            this.dismissAndNotify();
        }
    }

    private static boolean isGuideShown(Context context) {
        // The default is false, so on a fresh install, or once the key is cleared, the guide
        // counts as not shown.
        boolean shown = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("screen.cast.guide.show", false);
        return shown;
    }

    /**
     * Builds an intent for the system application details screen of this app, addressed by a
     * "package" URI carrying the app's own package name.
     */
    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(268435456);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // With no component set, the system resolves the intent from its action and data alone.
        intent.setComponent(null);
        return intent;
    }

    private void requestIgnoreBatteryOptimization(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
            // The app asks only when it is not yet exempt. An app that is already exempt goes
            // straight to completion.
            if (!isIgnoring) {
                // Ask the user to exempt the app from battery optimizations
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // Launched through the registered launcher rather than startActivity, so returning
                // from the system screen runs the callback that completes the guide.
                settingsLauncher.launch(intent);
            } else {
                this.dismissAndNotify();
            }
        }
    }

    /**
     * The flag is saved before the dismiss and the notification, so a listener that checks
     * shouldShowGuide already gets false. requireActivity throws if the fragment is no longer
     * attached.
     */
    private void dismissAndNotify() {
        setGuideShown(requireActivity(), true);
        this.dismiss();
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    /**
     * As a field initializer, this registration runs while the fragment is constructed, before it
     * is created, as the activity result API requires. The callback ignores the result, so
     * granting and declining both complete the guide.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            dismissAndNotify();
        }
    });

    private static void setGuideShown(Context context, boolean shown) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("screen.cast.guide.show", shown);
        // commit writes synchronously, so a read right after this call sees the new value.
        edit.commit();
    }

    /**
     * Returns true until setGuideShown has stored true, which happens only once the
     * negative-button flow completes.
     */
    public static boolean shouldShowGuide(Context context) {
        boolean show = !isGuideShown(context);
        return show;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), DialogThemeRes.themeId);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        TextView title = new TextView(requireActivity());

        title.setText(GuideStringRes.titleTextId);
        // Padding is in pixels: 10 on the left, right and bottom, and 5 * 24 = 120 on top.
        title.setPadding(10, 5 * 24, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(getResources().getColor(android.R.color.black));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        View view = inflater.inflate(GuideLayoutRes.layoutId, null);
        // Null listeners here are replaced in onShow, because getButton returns the buttons only
        // after the dialog is shown. Listeners set that way also stop the automatic dismissal on
        // click.
        builder.setCustomTitle(title)
                .setView(view)
                .setPositiveButton(GuideStringRes.positiveButtonTextId, null)
                .setNegativeButton(GuideStringRes.negativeButtonTextId, null);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Opens the app details screen without dismissing, so the user comes back
                        // to the same dialog.
                        Intent i = createAppSettingsIntent(getActivity());
                        startActivity(i);
                    }
                });

                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // This is the only path that reaches dismissAndNotify and stores the flag.
                        requestBatteryOptimizationExemption();
                    }
                });
            }
        });

        // Back presses and outside touches do not close the dialog, which leaves the button flows
        // to end it.
        setCancelable(false);
        return alertDialog;
    }


}
