/*
 * Chooses an encoding size for video. screenVideoSize uses the screen in the given orientation as
 * the bounding box, and deviceVideoSize uses a resolution that the media player manager reports
 * for a device. Both pass a resolution and a box to fitSize, which shrinks the box, keeping its
 * shape, until it fits inside the resolution, then rounds each side up to a multiple of 16.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import app.control.MediaPlayerManager;
import app.util.AppInfo;

import org.jcodec.common.model.Size;

public class VideoSizeUtils {
    public static Size screenVideoSize(Context context, int videoResWidth, int videoResHeight, int orientation) {
        Point screenSize = new Point();
        AppInfo.getScreenSize(context, screenSize);
        // Landscape uses the longer screen side as the width; any other orientation uses the
        // shorter side.
        int minV = Math.min(screenSize.x, screenSize.y);
        int maxV = Math.max(screenSize.x, screenSize.y);

        Size size;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            size = fitSize(videoResWidth, videoResHeight, maxV, minV, 0);
        } else {
            size = fitSize(videoResWidth, videoResHeight, minV, maxV, 0);
        }
        return size;
    }

    public static Size fitSize(int videoResWidth, int videoResHeight, int boundWidth, int boundHeight, int displayRotation) {
        int[] vret = new int[]{videoResWidth, videoResHeight};

        // A box already inside the resolution is used as it is.
        if (boundWidth <= vret[0] && boundHeight <= vret[1]) {
            vret[0] = boundWidth;
            vret[1] = boundHeight;
        } else {
            float ratioW = vret[0] / (float) boundWidth;
            float ratioH = vret[1] / (float) boundHeight;

            // In this branch at least one ratio is below 1, so the smaller ratio shrinks the box
            // until both sides fit while keeping its aspect. For example, a resolution of 1920 by
            // 1080 with a box of 1000 by 2000 gives ratios of 1.92 and 0.54, and a size of 540 by
            // 1080.
            if (ratioW > ratioH) {
                ratioW = ratioH;
            }
            vret[0] = (int) (boundWidth * ratioW);
            vret[1] = (int) (boundHeight * ratioW);
        }

        // Round width up to a multiple of 16.
        vret[0] += (vret[0] % 16 == 0) ? 0 : 16 - (vret[0] % 16);
        // Round height up to a multiple of 16.
        vret[1] += (vret[1] % 16 == 0) ? 0 : 16 - (vret[1] % 16);

        // Rounding turns 540 by 1080 into 544 by 1088, so a side can exceed the fitted value by up
        // to 15.
        Size size = new Size(vret[0], vret[1]);
        return size;
    }

    public static Size deviceVideoSize(DeviceInfo deviceInfo, int boundWidth, int boundHeight, int displayRotation) {
        // The reported array holds the width at index 0 and the height at index 1.
        int[] resolutions = MediaPlayerManager.getInstance().getResolution(deviceInfo);
        return fitSize(resolutions[0], resolutions[1], boundWidth, boundHeight, displayRotation);
    }
}
