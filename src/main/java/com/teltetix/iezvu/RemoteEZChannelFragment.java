/*
 * Remote-control page for one device. It builds a RemoteControl from the DeviceInfo in the
 * arguments and wires five buttons to its next, previous, play/pause and volume calls. Each tap
 * calls straight through, with nothing kept here.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.control.RemoteControl;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;

public class RemoteEZChannelFragment extends android.app.Fragment {
    private RemoteControl presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the view is created; a null bundle throws
        // NullPointerException on the next line.
        Bundle arguments = getArguments();

        // A missing key yields null, which is handed to RemoteControl unchecked.
        DeviceInfo deviceInfo = arguments.getParcelable("com.teltetix.iezvu.ezchannel.device_bundle_key");

        // A new presenter is created on each onCreateView, so a recreated view gets a fresh one
        // and the old one is dropped.
        presenter = new RemoteControl(deviceInfo);

        View view = inflater.inflate(R.layout.remote_ezchannel_fragment, container, false);
        view.findViewById(R.id.ezchannel_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.playNext();
            }
        });

        view.findViewById(R.id.ezchannel_previous).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.playPrevious();
            }
        });

        view.findViewById(R.id.ezchannel_play).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.playPause();
            }
        });

        view.findViewById(R.id.ezchannel_volume_down).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.volumeDown();
            }
        });

        view.findViewById(R.id.ezchannel_volume_up).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.volumeUp();
            }
        });
        return view;
    }
}
