package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Overlay for detected faces over the camera preview; the live camera screen does not run face detection. */
public class FaceView extends View {

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
