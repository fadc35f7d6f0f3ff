/*
 * Builds, but does not show, a dialog with a spinning progress bar beside a text label. The dialog
 * is not cancelable, so the caller must dismiss it when the work ends. The layout is built in
 * code: a centered horizontal LinearLayout holds the bar and the text.
 */
package app.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.teltetix.ezcastpro.R;

public class LoadingDialogs {
    public static AlertDialog createLoadingDialog(Context context, int textId) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Padding values are raw pixels, not density-independent units, so the spacing looks
        // smaller on denser screens.
        ll.setPadding(30, 30, 30, 30);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The same params object is later set on the progress bar as well.
        params.gravity = Gravity.CENTER;
        ll.setLayoutParams(params);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(params);
        // Tints the indeterminate drawable with the accent color. SRC_IN keeps the drawable's
        // shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN
        );

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.CENTER;
        TextView tvText = new TextView(context);
        // textId must be a string resource ID, because the int overload of setText looks it up.
        tvText.setText(textId);
        tvText.setTextAppearance(context, R.style.AmTextStyle);
        tvText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        tvText.setLayoutParams(textParams);
        ll.addView(progressBar);
        ll.addView(tvText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);
        // Back presses and touches outside the dialog will not close it.
        builder.setCancelable(false);
        builder.setView(ll);

        return builder.create();
    }
}
