/*
 * Captures the current activity window as a half-size JPEG and returns it Base64-encoded.
 * encodeScreenshot delegates to the shared codec, which renders the root view through its drawing
 * cache, scales and compresses the image, and then encodes the bytes.
 */
package app.util2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScreenshotUtils {

    @NotNull
    public static final ScreenshotCodec companion = new ScreenshotCodec(null);

    @NotNull
    public static final String encodeScreenshot(@NotNull Activity activity) {
        return companion.encodeBase64(activity);
    }

    public static final class ScreenshotCodec {

        @NotNull
        public final String encodeBase64(@NotNull Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            ByteArrayOutputStream screenshotBytes = compressScreenshot(activity);
            // NO_WRAP yields a single line with no newline characters.
            String base64 = Base64.encodeToString(screenshotBytes.toByteArray(), Base64.NO_WRAP);
            Intrinsics.checkNotNullExpressionValue(base64, "base64");
            return base64;
        }

        @NotNull
        public final ByteArrayOutputStream compressScreenshot(@NotNull Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            View v1 = activity.getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            // Copied so the bitmap survives disabling the drawing cache below, which releases the
            // cached one.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // Halves each side, so 1080 by 2340 becomes 540 by 1170. extractThumbnail scales and
            // center-crops to that size.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width/2, height/2);
            v1.setDrawingCacheEnabled(false);

            // A quality of 70 out of 100 trades detail for a smaller payload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
            return outputStream;
        }

        private ScreenshotCodec() {}

        /**
         * The marker argument is ignored; this constructor lets the static field create the codec.
         */
        public /* synthetic */ ScreenshotCodec(DefaultConstructorMarker marker) {
            this();
        }
    }

}
