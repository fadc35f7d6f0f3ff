/*
 * Shows a frameless dialog whose text is the media projection string formatted with the app name.
 * Tapping anywhere on the dialog opens the device's developer settings and then dismisses it.
 */
package com.teltetix.ezdisplay.activity;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;

public class DebugHelpFragment extends DialogFragment {

    /**
     * Opens the developer settings screen by explicit component, falling back to the
     * generic developer settings action if the device has no such activity.
     */
    private void openDevelopmentSettings() {
        Intent i = new Intent();
        i.setClassName("com.android.settings", "com.android.settings.DevelopmentSettings");

        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                // If this action is missing too, the error is dropped and the click handler still
                // dismisses the dialog.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle keeps a single style, so the second call replaces this one and the dialog ends
        // up with STYLE_NO_FRAME.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_help, container, false);

        // The listener is attached to the root view, so the whole dialog surface acts as one
        // button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDevelopmentSettings();
                dismiss();
            }
        });

        String description;
        // app_name is read through com.karumi.dexter.R and substituted into the format argument of
        // media_projection_dialog_text.
        String appName = getString(com.karumi.dexter.R.string.app_name);
        description = getString(R.string.media_projection_dialog_text, appName);

        TextView textView = view.findViewById(R.id.text_projection_description);
        textView.setText(description);

        return view;
    }
}
