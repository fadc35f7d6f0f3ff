/*
 * Shows a series of bitmaps as an OpenGL slideshow: each new image slowly zooms and drifts while
 * it crossfades in over the image it replaces. setImage moves the current texture, zoom animation
 * and rotation into the previous slots, freeing whatever was there before, and restarts the shared
 * crossfade animator. draw advances the crossfade and both zoom animations. It draws the outgoing
 * image with alpha 1 - fraction and the incoming one with alpha fraction, and keeps invalidating
 * while anything still changes. release frees both textures and their bitmaps.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.PointF;

import app.animation.FloatAnimation;
import app.animation.TransitionAnimation;

import com.actions.gallery3d.ui.BitmapTexture;
import com.actions.gallery3d.ui.GLCanvas;
import com.actions.gallery3d.ui.GLView;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MusicService extends GLView {
    private int rotation;
    private ZoomAnimation currentAnimation;
    private int previousRotation;

    @Override
    protected void draw(GLCanvas canvas) {
        long now = AnimationTime.get();
        // modified collects whether any animation is still running, so another frame is requested
        // only while something moves.
        boolean modified = animator.advance(now);

        float fraction;
        GL11 gl = canvas.getGLInstance();
        // Additive blending lets the two layers, at alpha f and 1 - f, sum during the crossfade;
        // the usual premultiplied-alpha blend is restored at the end of draw.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        // With no previous image the current one is drawn fully opaque, whatever value the
        // animator holds.
        if (previousImage == null)
            fraction = 1;
        else
            fraction = animator.getCurrentValue();
        if (previousImage != null && fraction != 1f) {
            modified |= previousAnimation.advance(now);
            canvas.save(3);
            canvas.setAlpha(1 - fraction);
            previousAnimation.draw(canvas);
            // The zoom transform is applied before the rotation, and the image is drawn at minus
            // half its size, so it turns about its own center.
            canvas.rotate(previousRotation, 0, 0, 1);
            previousImage.draw(canvas, -previousImage.getWidth() / 2,
                    -previousImage.getHeight() / 2);
            canvas.restore();
        }
        if (currentImage != null) {
            modified |= currentAnimation.advance(now);
            canvas.save(3);
            canvas.setAlpha(fraction);
            currentAnimation.draw(canvas);
            canvas.rotate(rotation, 0, 0, 1);
            currentImage.draw(canvas, -currentImage.getWidth() / 2,
                    -currentImage.getHeight() / 2);
            canvas.restore();
        }
        if (modified)
            invalidate();
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * The view takes over the bitmap: it is recycled two setImage calls later or in release, so
     * callers must not use it afterwards.
     */
    public void setImage(Bitmap image, int rotation) {
        animator.start();
        if (previousImage != null) {
            previousImage.getBitmap().recycle();
            previousImage.recycle();
        }
        previousImage = currentImage;
        previousAnimation = currentAnimation;
        previousRotation = this.rotation;
        this.rotation = rotation;
        currentImage = new BitmapTexture(image);

        // At 90 or 270 degrees the image lies on its side, so width and height are swapped before
        // fitting; rotation 90 gives 90/90 = 1, odd, swapped, and 180 gives 2, even, kept.
        if (((rotation / 90) & 1) == 0)
            currentAnimation = new ZoomAnimation(currentImage.getWidth(),
                    currentImage.getHeight(), random);
        else
            currentAnimation = new ZoomAnimation(currentImage.getHeight(),
                    currentImage.getWidth(), random);

        currentAnimation.start();

        invalidate();
    }

    public void release() {
        if (previousImage != null) {
            previousImage.getBitmap().recycle();
            previousImage.recycle();
            previousImage = null;
        }
        if (currentImage != null) {
            currentImage.getBitmap().recycle();
            currentImage.recycle();
            currentImage = null;
        }
    }

    private class ZoomAnimation extends TransitionAnimation {
        private final int width;
        private final int height;
        private final PointF offset;
        private float progress;

        public ZoomAnimation(int width, int height, Random random) {
            this.width = width;
            this.height = height;
            // Random drift of up to ten percent of each dimension in either direction; for a
            // 1000-pixel-wide image x lies between -100 and 100.
            this.offset = new PointF(0.2f * width * (random.nextFloat() - 0.5f), 0.2f * height * (random.nextFloat() - 0.5f));
            setDuration(3500);
        }

        @Override
        protected void applyProgress(float progress) {
            this.progress = progress;
        }

        @Override
        public void draw(GLCanvas canvas) {
            int canvasWidth = MusicService.this.getWidth();
            int canvasHeight = MusicService.this.getHeight();
            // Fits the image by the smaller axis ratio, then grows it by up to 20 percent as
            // progress goes from 0 to 1; a 1000x1000 image in a 1920x1080 view starts at 1.08 and
            // ends at 1.296.
            float scaleX = (float) canvasWidth / width;
            float scaleY = (float) canvasHeight / height;
            float scale = Math.min(scaleX, scaleY);
            scale *= 1 + 0.2f * progress;
            canvas.translate(canvasWidth / 2 + offset.x * progress, canvasHeight / 2 + offset.y * progress);
            canvas.scale(scale, scale, 0);
        }

        @Override
        public int getPriority() {
            return 2;
        }
    }

    /**
     * Crossfade fraction from 0 to 1 with duration 1000, restarted by each setImage and read by
     * both layers.
     */
    private final FloatAnimation animator = new FloatAnimation(0, 1, 1000);
    private Random random = new Random();
    private BitmapTexture currentImage;
    private BitmapTexture previousImage;
    private ZoomAnimation previousAnimation;
}
