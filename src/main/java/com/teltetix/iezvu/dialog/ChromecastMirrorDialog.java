/*
 * Shows a full-screen dialog with an animated GIF progress image for phone mirroring. It locks the
 * host activity to portrait while the dialog is resumed and hands orientation back to the user
 * once its view is destroyed.
 */
package com.teltetix.iezvu.dialog;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.amlib.view.GifImageView;
import com.teltetix.ezcastpro.R;

public class ChromecastMirrorDialog extends DialogFragment {

    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate so the full-screen theme is in place before the dialog window is
        // built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chromecast_mirror_dialog, container, false);
        GifImageView gifImageView = rootView.findViewById(R.id.iv_progress);
        gifImageView.setGifImageResource(R.drawable.ezwire_chromecast_mirror_phone_progress);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores user-chosen orientation, since the portrait lock set in onResume would
        // otherwise outlast the dialog.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
