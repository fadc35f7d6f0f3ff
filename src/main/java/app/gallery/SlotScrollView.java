/*
 * Renders a horizontally scrolling grid of slots and turns touch gestures into scrolling, flinging
 * and slot callbacks. GridLayout turns the view size and GridSpec into slot size, centring
 * offsets, content width and the visible index range. The outer view keeps scrollX, the
 * ScrollerHelper and the layout's scroll value in step through scrollTo and setScrollPosition.
 * Each render advances the scroller, layout and highlight animations, feeds end-of-range velocity
 * to the edge effect, then draws the visible slots through SlotRenderer in as many passes as they
 * request.
 */
package app.gallery;

import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import app.activity.GalleryContext;
import app.animation.BaseAnimation;
import app.util.MathUtils;

import com.actions.gallery3d.ui.RenderCanvas;
import com.actions.gallery3d.ui.RenderRoot;
import com.actions.gallery3d.ui.RenderView;
import com.actions.gallery3d.ui.ScrollerHelper;

/**
 * Horizontally scrolling grid of slots, drawn through a {@link SlotRenderer}.
 */
public class SlotScrollView extends RenderView {

    /**
     * Fed from render, onScroll and onTouch. It absorbs velocity at the range ends, takes pull
     * distance past them and is released on finger up; while active, it supplies the per-slot
     * transform used in drawSlot.
     */
    private final HelpService edgeEffect = new HelpService();

    private SlotRenderer renderer;
    private SlotScrollView.SelectionListener selectionListener;
    // True when the previous frame requested another frame.
    private boolean wasAnimating = false;
    private SettingService idleListener;
    /**
     * True when the current touch began while the scroller was still moving. Taps and long presses
     * from such a touch are ignored, so a touch that stops a fling does not also select.
     */
    private boolean touchStartedIdle;
    private FadeAnimation highlightAnimation = null;

    private final GridLayout layout = new GridLayout();
    private int pendingSlot = -1;
    private final GestureDetector gestureDetector;
    private final ScrollerHelper scroller;

    /**
     * Edge-effect handling in render, onLayout and onScroll runs only while this is 0.
     */
    private int mode = 0;

    /**
     * Scratch list of slot indices that asked for another drawing pass.
     */
    private int[] slotBuffer = new int[16];
    /**
     * Reused for slot rectangles within a single call, so nothing may keep it beyond that call.
     */
    private final Rect tempRect = new Rect();
    private final Handler handler;

    /**
     * The handler built on the render root is used to post the idle callback out of render.
     */
    public SlotScrollView(GalleryContext root, SlotScrollView.GridSpec spec) {
        this.gestureDetector = new GestureDetector(root.getActivity(), new SlotScrollView.GestureListener());
        this.scroller = new ScrollerHelper(root.getActivity());

        this.handler = new RedrawHandler(root.getRenderRoot());

        this.setLayoutSpec(spec);
    }

    public void setLayoutSpec(SlotScrollView.GridSpec spec) {
        this.layout.setSpec(spec);
    }

    /**
     * Pushes the current slot size and visible range at once, because the layout only notifies the
     * renderer when those later change.
     */
    public void setRenderer(SlotScrollView.SlotRenderer renderer) {
        this.renderer = renderer;
        if (renderer != null) {
            renderer.onSlotSizeChanged(this.layout.slotWidth, this.layout.slotHeight);
            renderer.onVisibleRangeChanged(this.getVisibleStart(), this.getVisibleEnd());
        }
    }

    public void setSelectionListener(SlotScrollView.SelectionListener listener) {
        this.selectionListener = listener;
    }

    public int getScrollX() {
        return this.scrollX;
    }

    public int getScrollY() {
        return this.scrollY;
    }

    @Override
    public void addComponent(RenderView newChild) {
        throw new UnsupportedOperationException();
    }

    /**
     * Clamps into 0 to the scroll range and moves the scroller too. render copies the scroller
     * position every frame, so setting only scrollX would be undone on the next frame.
     */
    public void scrollTo(int position) {
        position = MathUtils.clamp(position, 0, this.layout.getScrollRange());
        this.scroller.setPosition(position);
        this.setScrollPosition(position, false);
    }

    private void setScrollPosition(int position, boolean force) {
        if (force || position != this.scrollX) {
            this.scrollX = position;
            // The layout's scrollY field holds this horizontal position and recomputes the visible
            // range from it.
            this.layout.setScrollY(position);
            this.onScrollPositionChanged(position);
        }
    }

    /**
     * selectionListener is called without a null check, so one must be set before any scroll
     * change.
     */
    protected void onScrollPositionChanged(int newPosition) {
        int limit = this.layout.getScrollRange();
        this.selectionListener.onScrollChanged(newPosition, limit);
    }

    public Rect getSlotRect(int slotIndex) {
        return this.layout.getSlotRect(slotIndex, new Rect());
    }

    /**
     * relativeTo reports this view's origin in its own coordinates. Adding that origin and
     * subtracting the scroll turns the slot's content coordinates into relativeTo's coordinates.
     */
    public Rect getSlotRectRelativeTo(int slotIndex, RenderView relativeTo) {
        Rect point = new Rect();
        relativeTo.getBoundsOf(this, point);

        Rect placeholderList = this.getSlotRect(slotIndex);
        placeholderList.offset(point.left - this.getScrollX(), point.top - this.getScrollY());
        return placeholderList;
    }

    public int getVisibleEnd() {
        return this.layout.getVisibleEnd();
    }

    public int getVisibleStart() {
        return this.layout.getVisibleStart();
    }

    public boolean setSlotCount(int slotCount) {
        boolean changed = this.layout.setSlotCount(slotCount);
        if (this.pendingSlot != -1) {
            this.centerOnSlot(this.pendingSlot);
            this.pendingSlot = -1;
        }

        // Re-clamps the current position, since a smaller slot count can shrink the scroll range
        // below scrollX.
        this.scrollTo(this.scrollX);
        return changed;
    }

    public void startHighlight() {
        this.highlightAnimation = new HighlightFade();
        this.highlightAnimation.start();
        // With no slots there is nothing to draw, so no redraw is requested.
        if (this.layout.slotCount != 0) {
            this.invalidate();
        }
    }

    /**
     * Doubles the length until it fits, each time starting from a new empty array. The contents
     * need not survive, because render refills them every frame.
     */
    private static int[] growArray(int[] array, int size) {
        while(array.length < size) {
            array = new int[array.length * 2];
        }
        return array;
    }

    /**
     * Draws one slot and returns the renderer's flags: bit 0 asks for another pass,
     * bit 1 asks for another frame.
     */
    private int drawSlot(RenderCanvas canvas, int index, int pass, boolean locked) {
        canvas.save(3);

        Rect rect = this.layout.getSlotRect(index, this.tempRect);
        // While the edge effect is active, its transform places the slot in place of a plain
        // translation to the slot's corner.
        if (locked) {
            canvas.multiplyMatrix(this.edgeEffect.getTransform(rect, this.scrollX), 0);
        } else {
            canvas.translate(rect.left, rect.top, 0.0F);
        }

        // Runs before renderSlot, so the highlight's canvas changes apply to the slot drawn after
        // it; restore undoes them before the next slot.
        if (this.highlightAnimation != null && this.highlightAnimation.isRunning()) {
            this.highlightAnimation.drawHighlight(canvas, index, rect);
        }

        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        int result = this.renderer.renderSlot(canvas, index, pass, width, height);
        canvas.restore();
        return result;
    }

    @Override
    protected void render(RenderCanvas canvas) {
        super.render(canvas);
        // Without a renderer, nothing beyond the base class is advanced or drawn.
        if (this.renderer != null) {
            this.renderer.onBeforeDraw();

            long now = AnimationTime.currentTime();
            // Uses a single | rather than || so that the layout offsets still advance when the
            // scroller has already reported a change.
            boolean changed = this.scroller.advanceAnimation(now) | this.layout.updateAnimations(now);

            int oldPosition = this.scrollX;
            // Adopts the position the scroller's animation has reached, which notifies the
            // listener and refreshes the visible range.
            this.setScrollPosition(this.scroller.getPosition(), false);

            boolean showEdge = false;
            if (this.mode == 0) {
                int position = this.scrollX;
                int limit = this.layout.getScrollRange();
                // True only in the frame where the position arrives at 0 or at the limit, so
                // velocity is absorbed once per arrival. At the far end the velocity is negated
                // first.
                if (oldPosition > 0 && position == 0 || oldPosition < limit && position == limit) {
                    // Reached an end of the scroll range: hand the velocity to the edge effect.
                    float v = this.scroller.getCurrVelocity();
                    if (position == limit) {
                        v = -v;
                    }

                    if (!Float.isNaN(v)) {
                        this.edgeEffect.onAbsorb(v);
                    }
                }
                showEdge = this.edgeEffect.isActive();
            }

            // An active edge effect keeps frames coming until it settles.
            changed |= showEdge;
            if (this.highlightAnimation != null) {
                changed |= this.highlightAnimation.advance(now);
            }

            // Switches to content coordinates so slot rectangles can be drawn as they are; the
            // shift is undone after drawing.
            canvas.shift(-this.scrollX, -this.scrollY);

            int drawNext = 0;
            int slotCount = this.layout.getVisibleEnd() - this.layout.getVisibleStart();
            int[] drawList = growArray(this.slotBuffer, slotCount);

            int index;
            int result;
            // Pass 0 covers every visible slot, last index first, and queues in drawList each slot
            // whose result has bit 0 set.
            for(index = this.layout.getVisibleEnd() - 1; index >= this.layout.getVisibleStart(); --index) {
                result = this.drawSlot(canvas, index, 0, showEdge);
                if ((result & 2) != 0) {
                    changed = true;
                }

                if ((result & 1) != 0) {
                    drawList[drawNext] = index;
                    ++drawNext;
                }
            }

            int pass;
            // Each later pass redraws only the queued slots and compacts the list in place, with
            // index as the write position, until no slot asks again. If slots 5 and 3 ask in pass
            // 0, pass 1 draws both; if only 3 asks again, pass 2 draws 3 alone.
            for(pass = 1; drawNext != 0; ++pass) {
                index = 0;

                for(int j = 0; j < drawNext; ++j) {
                    result = this.drawSlot(canvas, drawList[j], pass, showEdge);
                    if ((result & 2) != 0) {
                        changed = true;
                    }

                    if ((result & 1) != 0) {
                        drawList[index] = drawList[j];
                        ++index;
                    }
                }

                drawNext = index;
            }

            canvas.shift(this.scrollX, this.scrollY);
            // Any running animation, active edge effect or slot request schedules the next frame.
            if (changed) {
                this.invalidate();
            }

            final SettingService idleListener = this.idleListener;
            // Fires only on the first still frame after an animating one. Posting it runs the
            // callback after render returns.
            if (wasAnimating && !changed && idleListener != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        idleListener.onIdle();
                    }
                });
            }

            this.wasAnimating = changed;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // Middle of the visible range before the resize; once setViewSize has recomputed the
            // grid, this slot is scrolled back into view.
            int visibleIndex = (this.layout.getVisibleStart() + this.layout.getVisibleEnd()) / 2;
            this.layout.setViewSize(r - l, b - t);
            this.ensureSlotVisible(visibleIndex);
            if (this.mode == 0) {
                this.edgeEffect.setSize(r - l, b - t);
            }

        }
    }

    /**
     * Scrolls the least distance that shows the whole slot, and leaves the position alone when the
     * slot is wider than the view or already fully shown. With scrollX 0, width 800 and a slot
     * spanning 948 to 1254, the position becomes 1254 - 800 = 454.
     */
    public void ensureSlotVisible(int index) {
        Rect rect = this.layout.getSlotRect(index, this.tempRect);
        int visibleStart = this.scrollX;
        int visibleEnd = visibleStart + this.getWidth();
        int slotStart = rect.left;
        int slotEnd = rect.right;
        int position;
        if (visibleEnd - visibleStart < slotEnd - slotStart) {
            position = visibleStart;
        } else if (slotStart < visibleStart) {
            position = slotStart;
        } else if (slotEnd > visibleEnd) {
            position = slotEnd - (visibleEnd - visibleStart);
        } else {
            position = visibleStart;
        }

        this.scrollTo(position);
    }

    public void centerOnSlot(int slotIndex) {
        int count = this.layout.slotCount;
        if (slotIndex >= 0 && slotIndex < count) {
            Rect rect = this.layout.getSlotRect(slotIndex, this.tempRect);
            // Slot midpoint minus half the view width, e.g. (632 + 938 - 800) / 2 = 385; scrollTo
            // then clamps it. Indices outside the slot count are ignored.
            int position = (rect.left + rect.right - this.getWidth()) / 2;
            this.scrollTo(position);
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if (this.idleListener != null) {
            this.idleListener.onTouchStarted();
        }
        this.gestureDetector.onTouchEvent(event);
        // 0: ACTION_DOWN, 1: ACTION_UP
        switch(event.getAction()) {
            case 0:
                // Remembers whether this touch interrupts a scroller animation, then stops the
                // scroller so the content halts under the finger.
                this.touchStartedIdle = !this.scroller.isFinished();
                this.scroller.forceFinished();
                break;
            // Finger up lets the edge effect relax; this case falls through into the empty move
            // and cancel cases.
            case 1:
                this.edgeEffect.onRelease();
                this.invalidate();
            case 2:
            case 3:
        }

        // Every event is consumed.
        return true;
    }

    private class GestureListener implements GestureDetector.OnGestureListener {
        /**
         * Set while a slot shows as pressed, so onSlotPressed and onPressReleased each fire once
         * per press.
         */
        private boolean pressed;

        private GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            RenderRoot root = SlotScrollView.this.getRoot();
            // The slot lookup and listener call run under the render-thread lock, and finally
            // releases the lock on every return path.
            root.lockRenderThread();

            try {
                if (this.pressed) {
                    return;
                }

                int slotIndex = SlotScrollView.this.layout.getSlotAt(e.getX(), e.getY());
                if (slotIndex == -1) {
                    return;
                }

                this.pressed = true;
                SlotScrollView.this.selectionListener.onSlotPressed(slotIndex);
            } finally {
                root.unlockRenderThread();
            }

        }

        private void releasePress(boolean cancelled) {
            if (this.pressed) {
                this.pressed = false;
                SlotScrollView.this.selectionListener.onPressReleased(cancelled);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Any pending press is released as not cancelled before the tap is handled.
            this.releasePress(false);
            if (!SlotScrollView.this.touchStartedIdle) {
                int slotIndex = SlotScrollView.this.layout.getSlotAt(e.getX(), e.getY());
                if (slotIndex != -1) {
                    SlotScrollView.this.selectionListener.onSlotTapped(slotIndex);
                }
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            this.releasePress(false);
            int scrollRange = SlotScrollView.this.layout.getScrollRange();
            // With nothing to scroll, returns false without starting a fling.
            if (scrollRange == 0) {
                return false;
            } else {
                // Negated because a leftward fling has a negative velocityX but must raise the
                // scroll position; the fling is bounded by 0 and scrollRange.
                SlotScrollView.this.scroller.fling((int)(-velocityX), 0, scrollRange);
                if (SlotScrollView.this.idleListener != null) {
                    SlotScrollView.this.idleListener.onFlingStarted();
                }
                SlotScrollView.this.invalidate();
                return true;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            this.releasePress(false);
            // startScroll returns how far the drag went past either end, and that amount pulls the
            // edge effect.
            int overDistance = SlotScrollView.this.scroller.startScroll(Math.round(distanceX), 0, SlotScrollView.this.layout.getScrollRange());
            if (SlotScrollView.this.mode == 0 && overDistance != 0) {
                SlotScrollView.this.edgeEffect.onPull(overDistance);
            }

            SlotScrollView.this.invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press reports the press as cancelled, and does so before the touchStartedIdle
            // check.
            this.releasePress(true);

            if (SlotScrollView.this.touchStartedIdle) {
                return;
            }
            SlotScrollView.this.lockRendering();
            try {
                int slotIndex = SlotScrollView.this.layout.getSlotAt(e.getX(), e.getY());
                if (slotIndex != -1) {
                    SlotScrollView.this.selectionListener.onSlotLongPressed(slotIndex);
                }
            } finally {
                SlotScrollView.this.unlockRendering();
            }
        }
    }

    public static class HighlightFade extends SlotScrollView.FadeAnimation {
        public HighlightFade() {
        }

        @Override
        public void drawHighlight(RenderCanvas canvas, int index, Rect target) {
            // Lifts the slot by 128 units in z at alpha 0, settling to 0 as alpha reaches 1.
            canvas.translate(0.0F, 0.0F, 128.0F * (1.0F - this.alpha));
        }
    }

    public abstract static class FadeAnimation extends BaseAnimation {
        protected float alpha = 0.0F;

        public FadeAnimation() {
            // Runs for 1500 ms on a strongly decelerating curve; applyProgress exposes the eased
            // progress as alpha.
            this.setInterpolator(new DecelerateInterpolator(4.0F));
            this.setDuration(1500);
        }

        @Override
        protected void applyProgress(float progress) {
            this.alpha = progress;
        }

        public abstract void drawHighlight(RenderCanvas canvas, int index, Rect target);
    }

    /**
     * Grid parameters; a fixedWidth other than -1 replaces the slot size computed from the column counts.
     */
    public static class GridSpec {
        public int fixedWidth = -1;
        public int fixedHeight = -1;
        public int bottomInset = 0;
        public int gap = -1;
        public int landscapeColumns = -1;
        public int portraitColumns = -1;

        public GridSpec() {
        }
    }

    public static class NoOpSelectionListener implements SelectionListener {
        public NoOpSelectionListener() {
        }

        @Override
        public void onPressReleased(boolean cancelled) {
        }

        @Override
        public void onScrollChanged(int offsetX, int offsetY) {
        }

        @Override
        public void onSlotLongPressed(int index) {
        }

        @Override
        public void onSlotPressed(int index) {
        }

        @Override
        public void onSlotTapped(int index) {
        }
    }

    public interface SelectionListener {
        void onSlotLongPressed(int slotIndex);

        void onSlotPressed(int slotIndex);

        void onSlotTapped(int slotIndex);

        void onPressReleased(boolean cancelled);

        void onScrollChanged(int position, int scrollRange);
    }

    public interface SlotRenderer {
        void onSlotSizeChanged(int slotWidth, int slotHeight);

        void onVisibleRangeChanged(int start, int end);

        void onBeforeDraw();

        int renderSlot(RenderCanvas canvas, int index, int pass, int width, int height);
    }

    /**
     * Integer offset that either jumps to its next target or, after setInstant(true), glides there
     * over 180 ms.
     */
    private static class AnimatedOffset extends BaseAnimation {
        private int target;
        private int current;
        private int start;
        private boolean instant;

        public AnimatedOffset() {
            this.current = 0;
            this.start = 0;
            this.instant = false;
        }

        @Override
        protected void applyProgress(float progress) {
            // Interpolates linearly between start and target: start 0, target 100 and progress 0.5
            // give 50. At progress 1, instant is cleared so that later moves jump again.
            this.current = Math.round((float)this.start + (float)(this.target - this.start) * progress);
            if (progress == 1.0F) {
                this.instant = false;
            }

        }

        public int getCurrent() {
            return this.current;
        }

        public int getTarget() {
            return this.target;
        }

        public void setInstant(boolean instant) {
            this.instant = instant;
        }

        public void moveTo(int target) {
            if (!this.instant) {
                this.current = target;
                this.target = target;
            } else if (target != this.target) {
                this.start = this.current;
                this.target = target;
                this.setDuration(180);
                this.start();
            }

        }
    }

    /**
     * Computes slot sizes and positions and tracks the range of visible slots.
     */
    public class GridLayout {
        private SlotScrollView.GridSpec spec;
        private int slotCount;
        private int slotWidth;
        private int slotHeight;
        private int visibleStart;
        private int visibleEnd;
        /**
         * Number of slots stacked vertically in each strip; strips run left to right.
         */
        private int columns;
        private int gap;
        private int viewWidth;
        private int viewHeight;
        private int contentSize;
        /**
         * Holds the horizontal scroll position set through setScrollPosition.
         */
        private int scrollY;
        private SlotScrollView.AnimatedOffset yOffsetAnimator;
        private SlotScrollView.AnimatedOffset xOffsetAnimator;

        private void computeLayout() {
            SlotScrollView.GridSpec spec = this.spec;
            // Fixed size: there is no gap, and both sizes come straight from the spec.
            if (spec.fixedWidth != -1) {
                this.gap = 0;
                this.slotWidth = spec.fixedWidth;
                this.slotHeight = spec.fixedHeight;
            } else {
                int columnCount;
                if (this.viewWidth > this.viewHeight) {
                    columnCount = spec.landscapeColumns;
                } else {
                    columnCount = spec.portraitColumns;
                }
                this.gap = this.spec.gap;
                // Fits columnCount slots and their gaps into the view height. For height 1000, gap
                // 10 and three slots, (1000 - 20) / 3 = 326; the width is that minus bottomInset,
                // so 306 with an inset of 20.
                this.slotHeight = Math.max(1, (this.viewHeight - this.gap * (columnCount - 1)) / columnCount);
                this.slotWidth = this.slotHeight - this.spec.bottomInset;
            }
            if (SlotScrollView.this.renderer != null) {
                SlotScrollView.this.renderer.onSlotSizeChanged(this.slotWidth, this.slotHeight);
            }
            int[] result = new int[2];
            // Offsets go through the animators, so a change after a slot-count update can glide
            // instead of jumping.
            this.computeOffsets(this.viewWidth, this.viewHeight, this.slotWidth, this.slotHeight, result);
            this.yOffsetAnimator.moveTo(result[0]);
            this.xOffsetAnimator.moveTo(result[1]);
            this.updateVisibleRange();
        }

        private void computeOffsets(int width, int height, int slotWidth, int slotHeight, int[] offsets) {
            // How many slots fit vertically, e.g. (1000 + 10) / (10 + 326) = 3, with a minimum of
            // 1.
            this.columns = (height + this.gap) / (this.gap + slotHeight);
            if (this.columns == 0) {
                this.columns = 1;
            }
            int visibleColumns = Math.min(this.columns, this.slotCount);
            int totalHeight = (visibleColumns - 1) * this.gap + visibleColumns * slotHeight;
            // Centres the occupied height: three slots take 998, leaving a top offset of 1.
            offsets[0] = (height - totalHeight) / 2;
            // Ceiling division gives the strip count, so 10 slots at 3 per strip make 4 strips and
            // a content width of 4 * 306 + 3 * 10 = 1254.
            int totalColumns = (this.slotCount + this.columns - 1) / this.columns;
            this.contentSize = totalColumns * slotWidth + (totalColumns - 1) * this.gap;
            int offsetX = (width - this.contentSize) / 2;
            // Centres horizontally only when the content is narrower than the view; otherwise the
            // content starts at 0.
            offsets[1] = Math.max(0, offsetX);
        }

        public boolean updateAnimations(long now) {
            boolean changed = this.yOffsetAnimator.advance(now);
            changed |= this.xOffsetAnimator.advance(now);
            return changed;
        }

        public int getScrollRange() {
            // Content 1254 wide in an 800-wide view allows 454; content that fits gives 0.
            int scrollRange = this.contentSize - this.viewWidth;
            return scrollRange <= 0 ? 0 : scrollRange;
        }

        public int getSlotAt(float x, float y) {
            // Converts the touch point to content coordinates by adding the scroll and removing
            // the centring offsets.
            int contentX = Math.round(x) + this.scrollY;
            int contentY = Math.round(y) + 0;
            contentX -= this.xOffsetAnimator.getCurrent();
            contentY -= this.yOffsetAnimator.getCurrent();
            if (contentX >= 0 && contentY >= 0) {
                int column = contentX / (this.slotWidth + this.gap);
                int row = contentY / (this.slotHeight + this.gap);
                if (row >= this.columns) {
                    return -1;
                }

                // Points in the gap to the right of or below a slot hit nothing.
                if (contentX % (this.slotWidth + this.gap) >= this.slotWidth) {
                    return -1;
                }

                if (contentY % (this.slotHeight + this.gap) >= this.slotHeight) {
                    return -1;
                }

                // With 3 per strip, strip 2 at position 1 is slot 7; indices past the last slot
                // hit nothing.
                int index = column * this.columns + row;
                return index >= this.slotCount ? -1 : index;
            } else {
                return -1;
            }
        }

        public Rect getSlotRect(int index, Rect rect) {
            // row is the strip index and col the position within the strip, so slot 7 at 3 per
            // strip lands in strip 2 at position 1.
            int row = index / this.columns;
            int col = index - this.columns * row;
            int x = row * (this.slotWidth + this.gap) + this.xOffsetAnimator.getCurrent();
            int y = col * (this.slotHeight + this.gap) + this.yOffsetAnimator.getCurrent();
            rect.set(x, y, x + this.slotWidth, y + this.slotHeight);
            return rect;
        }

        public int getVisibleEnd() {
            return this.visibleEnd;
        }

        public int getVisibleStart() {
            return this.visibleStart;
        }

        public boolean setSlotCount(int slotCount) {
            if (slotCount == this.slotCount) {
                return false;
            } else {
                if (this.slotCount != 0) {
                    // Once the count has been non-zero, offset changes glide; the first fill from
                    // 0 places the offsets directly.
                    this.xOffsetAnimator.setInstant(true);
                    this.yOffsetAnimator.setInstant(true);
                }

                this.slotCount = slotCount;

                int oldOffsetX = this.xOffsetAnimator.getTarget();
                int oldOffsetY = this.yOffsetAnimator.getTarget();
                this.computeLayout();
                return oldOffsetY != this.yOffsetAnimator.getTarget() || oldOffsetX != this.xOffsetAnimator.getTarget();
            }
        }

        private void setVisibleRange(int start, int end) {
            if (start != this.visibleStart || end != this.visibleEnd) {
                // An empty or reversed range collapses to 0, 0, and the renderer is told only of
                // real changes.
                if (start < end) {
                    this.visibleStart = start;
                    this.visibleEnd = end;
                } else {
                    this.visibleStart = this.visibleEnd = 0;
                }

                if (SlotScrollView.this.renderer != null) {
                    SlotScrollView.this.renderer.onVisibleRangeChanged(this.visibleStart, this.visibleEnd);
                }

            }
        }

        private void updateVisibleRange() {
            // Covers the slots from the first strip touching the left edge to the last strip
            // touching the right edge. With stride 316, scroll 400 and width 800, start strip 1
            // gives slot 3, and end strip (400 + 800 + 315) / 316 = 4 gives min(slotCount, 12).
            int padding = this.scrollY / (this.slotWidth + this.gap);
            int start = Math.max(0, this.columns * padding);
            int padding1 = (this.scrollY + this.viewWidth + this.slotWidth + this.gap - 1) / (this.slotWidth + this.gap);
            int end = Math.min(this.slotCount, this.columns * padding1);
            this.setVisibleRange(start, end);
        }

        public void setScrollY(int scrollY) {
            if (this.scrollY != scrollY) {
                this.scrollY = scrollY;
                this.updateVisibleRange();
            }
        }

        public void setViewSize(int width, int height) {
            this.viewWidth = width;
            this.viewHeight = height;
            this.computeLayout();
        }

        /**
         * Only stores the spec; it takes effect at the next setViewSize or slot-count change, each
         * of which recomputes the layout.
         */
        public void setSpec(SlotScrollView.GridSpec spec) {
            this.spec = spec;
        }

        public GridLayout() {
            this.yOffsetAnimator = new SlotScrollView.AnimatedOffset();
            this.xOffsetAnimator = new SlotScrollView.AnimatedOffset();
        }
    }
}
