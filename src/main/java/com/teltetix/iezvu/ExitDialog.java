/*
 * Shows a translucent, untitled dialog of fixed size with ok and cancel image buttons, each
 * calling the matching ExitListener method. setListener must be called before any tap, since the
 * click handlers call the listener without a null check. Back presses are reported as handled, so
 * only the buttons act.
 */
package com.teltetix.iezvu;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class ExitDialog extends DialogFragment implements BackPressHandler {
    private ExitListener listener;

    private ImageButton okButton;
    private ImageButton cancelButton;


    public void setListener(ExitListener listener){
        this.listener  = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view exists, so it comes
        // before inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        // The whole window, buttons included, is drawn at 70% opacity.
        layoutParams.alpha = 0.7f;
        getDialog().getWindow().setAttributes(layoutParams);
        View view = inflater.inflate(R.layout.exit_dialog, container , false);
        okButton = (ImageButton)view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOk();
            }
        });

        cancelButton = (ImageButton)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart shows the dialog, so these dimensions replace its default
        // size.
        int width = getResources().getDimensionPixelSize(R.dimen.exit_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.exit_dialog_height);
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    ;

    public static interface ExitListener {
        public void onOk();
        public void onCancel();
    }
}
