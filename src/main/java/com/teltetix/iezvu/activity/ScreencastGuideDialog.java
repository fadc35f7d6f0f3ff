/*
 * Offers a mirroring guide image for oppo and huawei devices, chosen by comparing
 * Build.MANUFACTURER in lower case. Callers check shouldShowGuide, which needs a supported
 * manufacturer and no stored dismissal in the default SharedPreferences, and then set a
 * GuideCallback before OK can be pressed. Pressing OK stores the checkbox state as the dismissal
 * flag and calls onConfirmed.
 */
package com.teltetix.iezvu.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.teltetix.ezcastpro.R;

public class ScreencastGuideDialog extends DialogFragment {
    private static int oppoGuideRes = R.drawable.oppo_mirror_guide;
    private static int huaweiGuideRes = R.drawable.huawei_mirror_guide;
    /**
     * These names are lower case because both checks compare them against the lower-cased
     * manufacturer string.
     */
    public static final String[] SUPPORTED_MANUFACTURERS = new String[] {"oppo", "huawei"};

    interface GuideCallback {
        void onConfirmed();
    }

    private GuideCallback callback;

    public void setCallback(GuideCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.screencast_guide_dialog, container, false);
        ((ImageButton)root.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (((CheckBox)root.findViewById(R.id.check_box_dont_show)).isChecked()) {
                    setGuideDismissed(getContext(), true);
                } else {
                    // Writing false when the box is unticked lets a later confirm undo an earlier
                    // dismissal.
                    setGuideDismissed(getContext(), false);
                }
                // setCallback must have been called first, otherwise this throws
                // NullPointerException.
                callback.onConfirmed();
            }
        });
        ImageView image = ((ImageView)root.findViewById(R.id.image_mirror_guide));
        // Other manufacturers keep whatever image the layout sets.
        if (Build.MANUFACTURER.toLowerCase().equals("oppo")) {
            image.setImageResource(oppoGuideRes);
        } else if (Build.MANUFACTURER.toLowerCase().equals("huawei")){
            image.setImageResource(huaweiGuideRes);
        }
        return root;
    }

    public static boolean shouldShowGuide(Context context) {
        return !isGuideDismissed(context) && isSupportedManufacturer();
    }

    private static boolean isSupportedManufacturer() {
        for (String i : SUPPORTED_MANUFACTURERS) {
            if (i.equals(Build.MANUFACTURER.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGuideDismissed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored true hides the guide, and the default false shows it on first use.
        return sp.getBoolean("screen.cast.guide.show", false);
    }

    private static void setGuideDismissed(Context context, boolean dismiss) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("screen.cast.guide.show", dismiss);
        // commit writes synchronously, so a shouldShowGuide call right afterwards sees the new
        // value.
        editor.commit();
    }
}
