/*
 * Runs a photo transition whose parameter set is chosen by TransitionType and interpolates several
 * values each frame for the draw methods to apply to a GLCanvas. The constructor picks the
 * parameters, sets the duration and interpolator, and calls AnimationTracker.begin(). advance()
 * releases the overlay and calls AnimationTracker.end() once the animation is no longer running.
 * drawScaled transforms the canvas with currentScale and currentAlpha. drawIncoming and
 * drawOutgoing draw the overlay through drawPhoto only while their gating value is above zero.
 */
package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.gallery.AnimationTracker;

import com.actions.gallery3d.ui.AdVoiceControlService;
import com.actions.gallery3d.ui.GLCanvas;
import com.actions.gallery3d.ui.MusicService;

public class PhotoTransition extends BaseAnimation {

    public enum TransitionType {
        None,
        Outgoing,
        Incoming,
        PhotoIncoming
    }

    /**
     * Holds a start and end value for each interpolated property, plus a duration of 330 by
     * default and one shared DecelerateInterpolator. The static presets are shared instances, so
     * changing a field on one changes every transition built from it.
     */
    public static class TransitionParams {
        private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
        public int duration = 330;
        public float startScale = 0f;
        public float endScale = 0f;
        public float startOffsetX = 0f;
        public float startOffsetY = 0f;
        public float startAlpha = 1f;
        public float endAlpha = 1f;
        public float startRotation = 1f;
        public float endRotation = 1f;
        public float startShift = 0f;
        public float endShift = 0f;
        public float startFade = 0f;
        public float endFade = 0f;
        public Interpolator interpolator = decelerateInterpolator;

        public static final TransitionParams outgoing = new TransitionParams();
        public static final TransitionParams incoming;
        public static final TransitionParams photoIncoming;
        static {
            outgoing.startScale = 0.5f;
            outgoing.endScale = 0.0f;
            outgoing.startOffsetX = 1.0f;
            outgoing.startOffsetY = 0.0f;
            outgoing.startAlpha = 0.5f;
            outgoing.endAlpha = 1f;
            outgoing.startRotation = 3f;
            outgoing.endRotation = 1f;

            incoming = new TransitionParams();
            incoming.startShift = 1f;
            incoming.endShift = 0f;
            incoming.startFade = 1f;
            incoming.endFade = 3f;
            incoming.startAlpha = 0f;
            incoming.endAlpha = 1f;
            incoming.startRotation = 0.25f;
            incoming.endRotation = 1f;
            // photoIncoming is the same object as incoming, so both types animate identically.
            photoIncoming = incoming;
        }

        /**
         * None falls to the default branch and yields null.
         */
        private static TransitionParams paramsFor(TransitionType transType) {
            switch (transType) {
                case Outgoing:
                    return outgoing;
                case Incoming:
                    return incoming;
                case PhotoIncoming:
                    return photoIncoming;
                default:
                    return null;
            }
        }
    }

    private final TransitionParams params;
    private float currentRotation, targetRotation;
    private float currentAlpha, targetAlpha;
    private float currentScale;
    private float currentOffset;
    private MusicService overlay;

    public PhotoTransition(TransitionType transType, MusicService overlay) {
        this(TransitionParams.paramsFor(transType), overlay);
    }

    public PhotoTransition(TransitionParams params, MusicService overlay) {
        // A null params value, such as the one that comes from TransitionType.None, falls back to
        // the outgoing preset.
        if (params == null) params = TransitionParams.outgoing;
        this.params = params;
        setDuration(params.duration);
        setInterpolator(params.interpolator);
        this.overlay = overlay;
        AnimationTracker.begin();
    }

    private void drawPhoto(AdVoiceControlService view, GLCanvas canvas,
            float alpha, float scale, boolean applyMatrix) {
        // After advance() releases the overlay, this field is null and nothing is drawn.
        if (overlay == null) return;
        // The view matrix is multiplied in before save(), so that change stays on the canvas after
        // return.
        if (applyMatrix)
            canvas.multiplyMatrix(view.getMatrix());

        canvas.save();
        // The alpha argument is used as the rotation angle. The overlay is then scaled about the
        // view centre by translating to the centre and drawing at -cx, -cy.
        canvas.rotate(alpha);
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        canvas.translate(cx, cy);
        canvas.scale(scale, scale, 1);
        overlay.draw(canvas, -cx, -cy);
        canvas.restore();
    }

    @Override
    public boolean advance(long time) {
        boolean running = super.advance(time);
        // isRunning() is false both after finishing and when the animation was never started. The
        // overlay is released and AnimationTracker.end() is called on every such advance, not only
        // the first.
        if (!isRunning()) {
            if (overlay != null) {
                overlay.release();
                overlay = null;
            }
            AnimationTracker.end();
        }
        return running;
    }

    // Interpolates every value between its start and end parameter.
    @Override
    protected void applyProgress(float progress) {
        // Each field comes from the pair shown. currentScale uses the rotation params,
        // currentAlpha the alpha params, currentRotation the scale params, targetAlpha runs from
        // startOffsetX to startOffsetY, targetRotation uses the fade params and currentOffset the
        // shift params. With outgoing at progress 0.5 this gives currentScale 2, currentAlpha
        // 0.75, currentRotation 0.25 and targetAlpha 0.5.
        currentScale = params.startRotation + (params.endRotation - params.startRotation) * progress;

        currentAlpha = params.startAlpha + (params.endAlpha - params.startAlpha) * progress;

        currentRotation = params.startScale + (params.endScale - params.startScale) * progress;

        targetAlpha = params.startOffsetX + (params.startOffsetY - params.startOffsetX) * progress;

        targetRotation = params.startFade + (params.endFade - params.startFade) * progress;

        currentOffset = params.startShift + (params.endShift - params.startShift) * progress;
    }

    public void drawIncoming(AdVoiceControlService view, GLCanvas canvas) {
        // With outgoing params, currentRotation falls from 0.5 to 0, so the photo is drawn rotated
        // by it and scaled by targetAlpha until the end. With incoming params it stays 0 and
        // nothing is drawn.
        if (this.currentRotation > 0f)
            drawPhoto(view, canvas, currentRotation, targetAlpha, true);
    }

    public void drawScaled(AdVoiceControlService view, GLCanvas canvas) {
        // Scales about the view centre by currentScale, then rotates by currentAlpha. Nothing is
        // saved or restored here, so these changes remain on the canvas after return.
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        canvas.translate(cx, cy);
        canvas.scale(currentScale, currentScale, 1);
        canvas.translate(-cx, -cy);
        canvas.rotate(currentAlpha);
    }

    public void drawOutgoing(AdVoiceControlService view, GLCanvas canvas) {
        // With incoming params, currentOffset falls from 1 to 0, and the photo is drawn rotated by
        // it and scaled by targetRotation (1 to 3) without the view matrix. With outgoing params
        // the shift stays 0 and nothing is drawn.
        if (this.currentOffset > 0f)
            drawPhoto(view, canvas, currentOffset, targetRotation, false);
    }
}
