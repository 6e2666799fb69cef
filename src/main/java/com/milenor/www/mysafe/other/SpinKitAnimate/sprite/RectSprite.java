/*
 * Paints one rectangle over the sprite's draw bounds each frame, under whatever scale Sprite.draw
 * has set. It combines the colour's own alpha with the drawable's alpha.
 */
package com.milenor.www.mysafe.other.SpinKitAnimate.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;

// A filled rectangle covering the draw bounds, in the sprite's colour.
public abstract class RectSprite extends Sprite {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void drawSelf(Canvas canvas) {
        paint.setColor(getColor());
        // setColor resets the paint alpha, so the combined value is applied after it. The two
        // alphas scale each other: colour alpha 255 with drawable alpha 128 gives 128, and 128
        // with 128 gives 64.
        paint.setAlpha(Color.alpha(getColor()) * getAlpha() / 255);
        canvas.drawRect(getDrawBounds(), paint);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
