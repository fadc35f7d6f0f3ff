/*
 * Shows a not-supported notice whose text is patched when the view is inflated. It forwards two
 * kinds of tap to an optional listener: a tap on the root layout counts as close, and a tap on the
 * more row counts as more.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;

public class NotSupportFragment extends Fragment {


    public static interface NotSupportListener {

        void onMoreClicked();

        void onCloseClicked();
    }

    /**
     * Null until setListener runs. Both click handlers check for null, so taps before then are
     * ignored.
     */
    private NotSupportListener listener;

    public void setListener(NotSupportListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.not_support_dialogfragment, container, false);
        TextView textView = (TextView) view.findViewById(R.id.not_support_text);
        // String.replace changes every occurrence of "Chromecast" in the layout's text; text
        // without it is left as is.
        textView.setText(textView.getText().toString().replace("Chromecast", "Chromecast/Apple tv"));

        RelativeLayout notSupportLayout = (RelativeLayout) view.findViewById(R.id.not_support_dialogfragment);
        notSupportLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( listener != null ) {
                    listener.onCloseClicked();
                }
            }
        });

        LinearLayout linear = (LinearLayout) view.findViewById(R.id.not_support_more);
        // The handler reads the field at click time, so a listener set after the view is built
        // still receives taps.
        linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( listener != null ) {
                    listener.onMoreClicked();
                }
            }
        });
        return view;
    }
}
