package com.teltetix.iezvu.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

import app.control.MediaPlayerManager;

import java.util.ArrayList;

/**
 * The local video picker (VideoService, VideoFeature, AbstractDeviceController): the videos of the
 * phone's MediaStore by folder; a picked video and the rest of its folder after it play on the
 * receiver in the floating media player.
 */
public class VideoSelectActivity extends Activity {
    private DeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_select_activity);
        deviceInfo = getIntent().getParcelableExtra("com.teltetix.BaseEZCastActivity.device_info");
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.video_select_content, AllVideoFragment.create()).commit();
        }
    }

    /** The intent's data is the picked file, its playlist extra the files to play from it on. */
    public void playVideo(Intent intent) {
        ArrayList<String> playlist = intent.getStringArrayListExtra("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key");
        Bundle b = new Bundle();
        b.putString("media_url", intent.getData().toString());
        b.putStringArrayList("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key", playlist);
        b.putBoolean("autoplay", true);
        b.putLong("total_duration", -1);
        b.putLong("current_time", 0);
        b.putString("subtitle_path", "");
        Bundle info = new Bundle(); // the window's title and page as the other local pickers give them
        info.putString("com.teltetix.MediaPlayerWindow.title", intent.getData().getLastPathSegment());
        info.putString("com.teltetix.remote.webUrl", "");
        b.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", info);
        b.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", deviceInfo);
        MediaPlayerManager.getInstance().setActivity(this);
        MediaPlayerManager.getInstance().startMirrorWindow(this, b, 3);
    }

    @Override
    public void onBackPressed() {
        android.app.Fragment f = getFragmentManager().findFragmentById(R.id.video_select_content);
        if (f instanceof BackPressHandler && ((BackPressHandler) f).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
