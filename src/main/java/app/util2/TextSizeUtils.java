package app.util2;

import android.content.Context;
import android.util.TypedValue;

import org.jetbrains.annotations.NotNull;

import runtime.ConstructorMarker;
import runtime.NullChecks;

public final class TextSizeUtils {

    @NotNull
    public static final TextSizeCompanion companion = new TextSizeCompanion(null);

    public static final class TextSizeCompanion {

        public final int spToPx(float sp, @NotNull Context context) {
            NullChecks.checkParameter(context, "context");
            // The cast truncates, so 14 sp at a scale of 2.625 gives 36.75, which becomes 36 px.
            return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        }

        private TextSizeCompanion() {}

        /**
         * The marker only picks out this constructor. Its value is ignored.
         */
        public /* synthetic */ TextSizeCompanion(ConstructorMarker marker) {
            this();
        }
    }
}
