/*
 * Shows a six-button directional pad that sends key events to the projector passed in the
 * "projector_info" argument. Each button vibrates for 40 ms and then calls sendKey with its name,
 * which maps the name to a numeric code for projectorInfo.sendKeyEvent. The button and vibrator
 * references are dropped in onDestroyView.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teltetix.ezcastpro.R;
import com.teltetix.falcon.Falcon;

public class RemoteControlFragment extends Fragment {

    /**
     * Target of every key event. It is read from the arguments each time onCreateView runs.
     */
    private Falcon.ProjectorInfo projectorInfo;
    private Vibrator vibrator;
    private ImageButton upButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton downButton;
    private ImageButton enterButton;
    private ImageButton escButton;

    /**
     * Matches names without regard to case and sends UP as 10, DOWN as 11, LEFT as 12, RIGHT as
     * 13, ENTER as 14 and ESC as 15. Any other name sends nothing.
     */
    private void sendKey(String keyString) {
        if (keyString.equalsIgnoreCase("UP")) {
            projectorInfo.sendKeyEvent(10);
        } else if (keyString.equalsIgnoreCase("DOWN")) {
            projectorInfo.sendKeyEvent(11);
        } else if (keyString.equalsIgnoreCase("LEFT")) {
            projectorInfo.sendKeyEvent(12);
        } else if (keyString.equalsIgnoreCase("RIGHT")) {
            projectorInfo.sendKeyEvent(13);
        } else if (keyString.equalsIgnoreCase("ENTER")) {
            projectorInfo.sendKeyEvent(14);
        } else if (keyString.equalsIgnoreCase("ESC")) {
            projectorInfo.sendKeyEvent(15);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must contain "projector_info". It is read before the layout is inflated,
        // so every listener created below can use it.
        projectorInfo = getArguments().getParcelable("projector_info");
        View view = inflater.inflate(R.layout.remote_control, container, false);
        // The vibrator is fetched once per view and shared by all six listeners.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        upButton = (ImageButton) view.findViewById(R.id.btnUp);
        leftButton = (ImageButton) view.findViewById(R.id.btnLeft);
        rightButton = (ImageButton) view.findViewById(R.id.btnRight);
        downButton = (ImageButton) view.findViewById(R.id.btnDown);
        enterButton = (ImageButton) view.findViewById(R.id.btnEnter);
        escButton = (ImageButton) view.findViewById(R.id.btnEsc);

        // Each listener gives a 40 ms haptic pulse first and then sends its key name, so the pulse
        // always comes before the send.
        View.OnClickListener upClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(40);
                sendKey("UP");
            }
        };
        View.OnClickListener leftClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(40);
                sendKey("LEFT");
            }
        };
        View.OnClickListener rightClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(40);
                sendKey("RIGHT");
            }
        };
        View.OnClickListener downClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(40);
                sendKey("DOWN");
            }
        };
        View.OnClickListener enterClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(40);
                sendKey("ENTER");
            }
        };
        View.OnClickListener escClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(40);
                sendKey("ESC");
            }
        };
        // Each button is bound to the listener carrying its own key name.
        upButton.setOnClickListener(upClick);
        leftButton.setOnClickListener(leftClick);
        rightButton.setOnClickListener(rightClick);
        downButton.setOnClickListener(downClick);
        enterButton.setOnClickListener(enterClick);
        escButton.setOnClickListener(escClick);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references lets the destroyed views be collected while the fragment
        // instance itself is kept.
        vibrator = null;
        upButton = null;
        leftButton = null;
        rightButton = null;
        downButton = null;
        enterButton = null;
        escButton = null;
    }
}
