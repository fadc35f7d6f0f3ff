/*
 * Shows the demo information layout and forwards presses of its more button to a listener set
 * through setListener.
 */
package com.teltetix.iezvu.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;

public class DemoInfoFragment extends Fragment {
    private MoreClickListener listener;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View rootView = inflater.inflate(R.layout.demo_info_fragment, container,
                false);
        Button bt = (Button)rootView.findViewById(R.id.more_button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set before or after the view is
                // created; with none set, clicks do nothing.
                if(listener!=null){
                    listener.onMoreClick();
                }
            }
        });
        TextView tv = (TextView)rootView.findViewById(R.id.demo_info_text);
        return rootView;
    }



    public void setListener(MoreClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callback with no arguments, fired once for each press of the more button.
     */
    public interface MoreClickListener {
        void onMoreClick();
    }
}
