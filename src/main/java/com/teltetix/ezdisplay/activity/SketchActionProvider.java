/*
 * Supplies the pen or eraser Paint that SketchView draws with, built from a toolbox of colour
 * radio buttons and width and opacity sliders. onCreateActionView and createAccessoryView inflate
 * different layouts but both go through bindControls. bindControls restores the last choices from
 * shared preferences and keeps references to the controls, so the most recently bound views drive
 * getPaint. savePreferences writes the current choices back under the same keys, and a save button
 * forwards clicks to the registered listener.
 */
package com.teltetix.ezdisplay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.view.ActionProvider;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.view.SketchView;

public class SketchActionProvider extends ActionProvider implements SketchView.DrawingTool {
    private final Context context;
    private RadioGroup penToolGroup;
    private SeekBar widthBar;
    private SeekBar opacityBar;
    /**
     * One pen Paint and one eraser Paint are reused and reconfigured on each getPaint call instead
     * of being allocated per stroke.
     */
    private Paint penPaint = new Paint();
    private Paint eraserPaint = new Paint();
    private float density;


    public interface OnSaveClickListener {
        void onSaveClick(SketchActionProvider sketchActionProvider);
    }

    private OnSaveClickListener saveListener;

    @Override
    public boolean isPointerMode() {
        return false;
    }

    public SketchActionProvider(Context context) {
        super(context);
        this.context = context;
        penPaint.setAntiAlias(true);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setColor(0);
        // CLEAR mode makes eraser strokes wipe pixels to transparent instead of painting a colour.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Kept to turn slider steps into pixels in getPaint.
        density = metrics.density;
    }

    /**
     * Controls missing from the inflated layout are skipped and leave any earlier reference in
     * place. Defaults when nothing is stored: red pen, width 10, opacity 255.
     */
    private void bindControls(View view) {
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.toolPalette);
        SeekBar bar = (SeekBar) view.findViewById(R.id.widthBar);
        SeekBar opacity = (SeekBar) view.findViewById(R.id.opacityBar);
        ImageView saveButton = (ImageView) view.findViewById(R.id.saveButton);
        SharedPreferences preferences = context.getSharedPreferences("SketchActionProvider", Context.MODE_PRIVATE);
        if (radioGroup != null) {
            int checkedID = preferences.getInt("toolId", R.id.redPen);
            radioGroup.check(checkedID);
            penToolGroup = radioGroup;
        }
        if (bar != null) {
            int progress = preferences.getInt("width", 10);
            bar.setProgress(progress);
            widthBar = bar;
        }
        if (opacity != null) {
            int progress = preferences.getInt("opacity", 255);
            opacity.setProgress(progress);
            opacityBar = opacity;
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (saveListener != null) {
                        saveListener.onSaveClick(SketchActionProvider.this);
                    }
                }
            });
        }
    }

    @Override
    public Paint getPaint() {
        Paint p;
        int tool = penToolGroup.getCheckedRadioButtonId();
        if (tool == R.id.whitePen) {
            penPaint.setColor(0xffffffff);
            p = penPaint;
        } else if (tool == R.id.yellowPen) {
            penPaint.setColor(context.getResources().getColor(R.color.pen_yellow));
            p = penPaint;
        } else if (tool == R.id.darkbluePen) {
            penPaint.setColor(context.getResources().getColor(R.color.pen_darkblue));
            p = penPaint;
        } else if (tool == R.id.blackPen) {
            penPaint.setColor(0xff000000);
            p = penPaint;
        } else if (tool == R.id.redPen) {
            penPaint.setColor(context.getResources().getColor(R.color.pen_babyred));
            p = penPaint;
        } else if (tool == R.id.eraser) {
            p = eraserPaint;
        } else {
            // Reached when no button is checked, in which case the group reports -1.
            penPaint.setColor(0xffff0000);
            p = penPaint;
        }
        if (widthBar != null) {
            // Example: width 10 at density 2.0 gives 10 * 2.0 + 1 = 21 px; the added pixel keeps a
            // width of 0 visible.
            p.setStrokeWidth(widthBar.getProgress() * density + 1);
        }
        if (opacityBar != null) {
            // Alpha is applied after the colour because setColor also replaces the alpha; the
            // eraser gets the same alpha here.
            p.setAlpha(opacityBar.getProgress());
        }
        return p;
    }

    @Override
    public View onCreateActionView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sketch_toolbox, null);
        bindControls(view);
        return view;
    }

    public View createAccessoryView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sketch_accessory, null);
        bindControls(view);
        return view;
    }

    /**
     * Only controls that have been bound are saved; commit writes synchronously before returning.
     */
    public void savePreferences() {
        SharedPreferences preferences = context.getSharedPreferences("SketchActionProvider", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (widthBar != null) {
            editor.putInt("width", widthBar.getProgress());
        }
        if (opacityBar != null) {
            editor.putInt("opacity", opacityBar.getProgress());
        }
        if (penToolGroup != null) {
            editor.putInt("toolId", penToolGroup.getCheckedRadioButtonId());
        }
        editor.commit();
    }

    public void setSaveListener(OnSaveClickListener listener) {
        this.saveListener = listener;
    }
}
