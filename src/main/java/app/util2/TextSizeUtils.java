/*
 * Converts a text size in scaled pixels to whole device pixels through a Kotlin-style companion
 * instance.
 */
package app.util2;

import android.content.Context;
import android.util.TypedValue;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TextSizeUtils {

    @NotNull
    public static final TextSizeCompanion companion = new TextSizeCompanion(null);

    public static final class TextSizeCompanion {

        public final int spToPx(float sp, @NotNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // applyDimension multiplies by the display's scaledDensity, which includes the user's
            // font scale, and the cast then truncates. For example, 14 sp at a scaledDensity of
            // 2.625 gives 36.75, which is returned as 36.
            return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        }

        private TextSizeCompanion() {}

        public /* synthetic */ TextSizeCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
