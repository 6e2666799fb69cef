/*
 * Groups child sprites that the subclass creates once in the constructor, and draws them in array
 * order inside the container's own scale transform. Each child's callback is the container, so
 * their redraw and scheduling requests pass up through it to whatever hosts the container. Colour
 * and alpha are stored on the container and copied to every child, and start and stop reach every
 * child.
 */
package com.milenor.www.mysafe.other.SpinKitAnimate.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

// A sprite made of child sprites. It has no animation of its own; colour, alpha, start and stop
// go to the children, and a child's invalidation invalidates the container.
public abstract class SpriteContainer extends Sprite implements Drawable.Callback {

    private final Sprite[] sprites;

    public SpriteContainer() {
        // onCreateChild runs from this constructor, before the subclass's field initialisers, so
        // it can rely only on what exists at that point.
        sprites = onCreateChild();
        for (Sprite sprite : sprites) {
            sprite.setCallback(this);
        }
    }

    public abstract Sprite[] onCreateChild();

    public int getChildCount() {
        return sprites.length;
    }

    public Sprite getChildAt(int index) {
        return sprites[index];
    }

    @Override
    public ValueAnimator onCreateAnimation() {
        return null;
    }

    @Override
    protected void drawSelf(Canvas canvas) {
        for (Sprite sprite : sprites) {
            // Each child draws within its own draw bounds, which the subclass must place, because
            // the container's bounds are not passed on here.
            sprite.draw(canvas);
        }
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        for (Sprite sprite : sprites) {
            sprite.setColor(color);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        for (Sprite sprite : sprites) {
            sprite.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter is not kept on the container, only handed to each child.
        for (Sprite sprite : sprites) {
            sprite.setColorFilter(colorFilter);
        }
    }

    @Override
    public void start() {
        // super.start calls onCreateAnimation, which returns null here, so only the children
        // animate.
        super.start();
        for (Sprite sprite : sprites) {
            sprite.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        for (Sprite sprite : sprites) {
            sprite.stop();
        }
    }

    @Override
    public boolean isRunning() {
        for (Sprite sprite : sprites) {
            if (sprite.isRunning()) return true;
        }
        return super.isRunning();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // A child's invalidation redraws the whole container, since the children are only drawn
        // through it.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
