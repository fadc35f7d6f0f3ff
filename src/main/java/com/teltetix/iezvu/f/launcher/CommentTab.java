/*
 * Comment-page tab in web-viewer mode. Most of its web-viewer siblings defer to WebViewerMode, but
 * its connectWithOptions goes straight to activity.startConnection once the click check passes.
 * createSettings reads the comment URL each time it is called.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;
import com.teltetix.iezvu.f.service.CommentService;

public class CommentTab extends WebViewerMode {
    private CommentService page = new CommentService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // A refused click does not start a connection; onClickRejected is called instead.
        if (AppUtils.isClickAllowed(500)) {
            activity.getCommentUrl();
            activity.startConnection();
        } else {
            activity.onClickRejected();
        }
    }

    @Override
    public String getCategory() {
        return "comment";
    }

    /**
     * Leaves the bundle unchanged, because this tab adds no arguments.
     */
    @Override
    public Bundle prepareArguments(Bundle bundle) {
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getCommentUrl(), true, false, false, true, false, true);
    }
}
