/*
 * A Switch that can change its checked state from code without notifying the listener it was
 * given. The override of setOnCheckedChangeListener records each listener before passing it on,
 * and setCheckedByCode uses that record to put the listener back after a silent change.
 */
package com.teltetix.iezvu.devicelist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class CustomSwitch extends Switch {
    /**
     * Only listeners set through the override below are recorded here; it stays null until one is
     * set.
     */
    private OnCheckedChangeListener listener;
    public CustomSwitch(Context context) {
        super(context);
    }

    /**
     * Changes the checked state while the one-shot listener set here swallows the
     * resulting callback and then restores the user's listener.
     */
    public void setCheckedByCode(boolean checked)
    {
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CustomSwitch.super.setOnCheckedChangeListener(listener);
            }
        });
        super.setChecked(checked);
        // The listener is restored here as well because setChecked only notifies on an actual
        // change. When the state is already as requested, the placeholder never fires and would
        // otherwise stay installed.
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
        super.setOnCheckedChangeListener(l);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
