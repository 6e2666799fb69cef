/*
 * A Drawable that draws a shape stretched or squashed vertically about the centre of its draw
 * bounds. Subclasses supply the shape through drawSelf and the motion through onCreateAnimation.
 * start builds that animator once and registers the sprite as a listener, so each frame
 * invalidates the drawable; stop ends the animator and drops it. Draw bounds follow the drawable's
 * bounds whenever they change and can also be set separately.
 */
package com.milenor.www.mysafe.other.SpinKitAnimate.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

// One animated shape of a spinner. The animator made by onCreateAnimation drives its properties;
// draw applies the vertical scale around the centre of the draw bounds, then drawSelf paints.
public abstract class Sprite extends Drawable implements ValueAnimator.AnimatorUpdateListener, Animatable {

    /**
     * At 1 the shape is drawn at full height; the animator writes new values through setScaleY.
     */
    private float scaleY = 1f;
    private int animationDelay;
    private int alpha = 255;
    private int color;
    private ValueAnimator animator;
    /**
     * Kept apart from getBounds so a subclass can draw in an area other than the drawable's
     * bounds; onBoundsChange overwrites it.
     */
    private final Rect drawBounds = new Rect();

    public abstract ValueAnimator onCreateAnimation();

    protected abstract void drawSelf(Canvas canvas);

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public void setScaleY(float scaleY) {
        // No invalidate here, because the redraw comes from onAnimationUpdate on the same frame.
        this.scaleY = scaleY;
    }

    public int getAnimationDelay() {
        return animationDelay;
    }

    // Handed to the animator as its start delay.
    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    public Rect getDrawBounds() {
        return drawBounds;
    }

    public void setDrawBounds(int left, int top, int right, int bottom) {
        drawBounds.set(left, top, right, bottom);
    }

    // The largest square centred in rect.
    protected Rect clipSquare(Rect rect) {
        // An odd size loses a pixel: a 101 × 60 rect at the origin gives half 30 and a 60 × 60
        // square centred on (50, 30).
        int half = Math.min(rect.width(), rect.height()) / 2;
        int cx = rect.centerX();
        int cy = rect.centerY();
        return new Rect(cx - half, cy - half, cx + half, cy + half);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        setDrawBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = canvas.save();
        // Scaling about the centre keeps the shape centred, so scaleY 0.4 on bounds 100 px tall
        // draws from 30 to 70. save and restoreToCount keep the scale from leaking into later
        // drawing on the canvas.
        canvas.scale(1f, scaleY, drawBounds.centerX(), drawBounds.centerY());
        drawSelf(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // A second start does nothing. When onCreateAnimation returns null, as in a container, no
        // animator exists and the sprite does not count as running.
        if (animator != null) return;
        animator = onCreateAnimation();
        if (animator == null) return;
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void stop() {
        if (animator == null) return;
        // end() jumps to the final values, so the shape rests in its end pose.
        animator.end();
        animator.removeAllUpdateListeners();
        animator = null;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        // isStarted is already true during the start delay, so a delayed sprite counts as running.
        return animator != null && animator.isStarted();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidateSelf();
    }
}
