/*
 * Shows the terms of use as a title-less, slightly transparent dialog whose close text dismisses
 * it.
 */
package com.teltetix.iezvu;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;

public class TermOfUseDialog extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before any content is added to the window, so it comes before
        // inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Makes the whole dialog window 90% opaque.
        params.alpha = 0.9f;
        getDialog().getWindow().setAttributes(params);

        final View rootView = inflater.inflate(R.layout.terms_of_use, container, false);
        TextView btnClose = (TextView) rootView.findViewById(R.id.close_term_of_use);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
