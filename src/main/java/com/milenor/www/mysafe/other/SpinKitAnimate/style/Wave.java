/*
 * Builds a five-bar loading animation in which each bar is a rectangle whose vertical scale pulses
 * between 0.4 and 1. onCreateChild makes the bars with start delays 100 ms apart, so the peak
 * moves from left to right. onBoundsChange places the bars side by side inside a square cut from
 * the drawable's bounds.
 */
package com.milenor.www.mysafe.other.SpinKitAnimate.style;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;

import com.milenor.www.mysafe.other.SpinKitAnimate.animation.SpriteAnimatorBuilder;
import com.milenor.www.mysafe.other.SpinKitAnimate.sprite.RectSprite;
import com.milenor.www.mysafe.other.SpinKitAnimate.sprite.Sprite;
import com.milenor.www.mysafe.other.SpinKitAnimate.sprite.SpriteContainer;

public class Wave extends SpriteContainer{
    @Override
    public Sprite[] onCreateChild() {
        Sprite[] rectSprite = new Sprite[5];
        for (int i = 0; i < rectSprite.length; i++) {
            rectSprite[i] = new WaveItem();
            // The delays depend on the platform version: from API 24 on they run 600 to 1000 ms,
            // and before that -1200 to -800 ms; both keep the 100 ms step between neighbouring
            // bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                rectSprite[i].setAnimationDelay(600 + i * 100);
            } else {
                rectSprite[i].setAnimationDelay(-1200 + i * 100);
            }
        }
        return rectSprite;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        Rect rect = clipSquare(bounds);

        int itemWidth = rect.width() / getChildCount();
        // Integer division truncates. For a width of 100: itemWidth is 20 and w is 100/5*3/5 = 12;
        // each bar starts itemWidth/5 = 4 px into its slot, so bar 0 spans 4..16 and bar 1 spans
        // 24..36.
        int w = rect.width() / 5 * 3 / 5;

        for (int i = 0; i < getChildCount(); i++) {
            Sprite sprite = getChildAt(i);
            int l = rect.left + itemWidth * i + itemWidth / 5;
            int r = l + w;
            sprite.setDrawBounds(l,rect.top,r,rect.bottom);
        }
    }

    private class WaveItem extends RectSprite {
        WaveItem(){
            setScaleY(0.4f);
        }
        @Override
        public ValueAnimator onCreateAnimation() {
            // The keyframes at 0, 240 and 480 ms of the 1200 ms cycle take the scale 0.4 → 1 →
            // 0.4, and the bar then holds at 0.4 until the cycle ends.
            float fractions[] = new float[]{0f, 0.2f, 0.4f, 1f};
            return new SpriteAnimatorBuilder(this).
                    scaleY(fractions, 0.4f, 1f, 0.4f, 0.4f).
                    duration(1200).
                    easeInOut(fractions).
                    build();
        }
    }
}
