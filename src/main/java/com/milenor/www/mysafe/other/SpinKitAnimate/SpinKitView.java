/*
 * Shows a looping wave animation as a progress bar's indeterminate drawable, tinted with the
 * theme's accent colour, or grey when the theme has none. The wave runs only while the view is
 * shown and is stopped when it is hidden or detached, so an off-screen spinner does not keep its
 * animators going.
 */
package com.milenor.www.mysafe.other.SpinKitAnimate;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import com.milenor.www.mysafe.other.SpinKitAnimate.sprite.Sprite;
import com.milenor.www.mysafe.other.SpinKitAnimate.style.Wave;

// Indeterminate progress bar that shows the Wave spinner in the theme's accent colour.
public class SpinKitView extends ProgressBar {

    private Sprite sprite;

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        Sprite wave = new Wave();
        TypedValue accent = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute. With resolveRefs
        // true, accent.data holds the colour value.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
            wave.setColor(accent.data);
        } else {
            wave.setColor(Color.GRAY);
        }
        setIndeterminate(true);
        setIndeterminateDrawable(wave);
        sprite = wave;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (sprite == null) return;
        // isShown also checks every ancestor, so a hidden parent stops the animation too.
        if (isShown()) {
            sprite.start();
        } else {
            sprite.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sprite != null) {
            sprite.stop();
        }
    }
}
