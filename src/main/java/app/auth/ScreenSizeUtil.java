package app.auth;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * What the phone's H.264 encoder can do: whether it takes 1920x1080 (the mirroring services then
 * capture in full HD) and which YUV 4:2:0 input layout it takes (camera frames are converted to it).
 */
public class ScreenSizeUtil {

    private static MediaCodecInfo.CodecCapabilities avcEncoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return info.getCapabilitiesForType(type);
                }
            }
        }
        return null;
    }

    public static boolean isFullHdSupported() {
        MediaCodecInfo.CodecCapabilities caps = avcEncoder();
        return caps != null && caps.getVideoCapabilities() != null
                && caps.getVideoCapabilities().isSizeSupported(1920, 1080);
    }

    /** COLOR_FormatYUV420Planar or COLOR_FormatYUV420SemiPlanar, whichever the encoder lists first; 0 if neither. */
    public static int getColorFormat() {
        MediaCodecInfo.CodecCapabilities caps = avcEncoder();
        if (caps != null) {
            for (int format : caps.colorFormats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return format;
                }
            }
        }
        return 0;
    }
}
