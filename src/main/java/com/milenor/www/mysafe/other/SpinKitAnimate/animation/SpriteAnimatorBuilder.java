/*
 * Collects the settings for one sprite's vertical-scale animation in fluent style and turns them
 * into a ValueAnimator that repeats forever. The sprite's own delay becomes the start delay, so
 * sprites built alike can run out of phase. Each frame copies the animated scaleY onto the sprite.
 * scaleY must be called before build.
 */
package com.milenor.www.mysafe.other.SpinKitAnimate.animation;

import android.animation.Keyframe;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.milenor.www.mysafe.other.SpinKitAnimate.sprite.Sprite;

// Builds the endlessly repeating keyframe animator of one sprite.
public class SpriteAnimatorBuilder {

    private static final String SCALE_Y = "scaleY";

    private final Sprite sprite;
    private PropertyValuesHolder scaleYHolder;
    /**
     * Length of one cycle in ms unless duration is called.
     */
    private long duration = 2000;
    private TimeInterpolator interpolator = new LinearInterpolator();

    public SpriteAnimatorBuilder(Sprite sprite) {
        this.sprite = sprite;
    }

    // values[i] is reached at fractions[i] of each cycle.
    public SpriteAnimatorBuilder scaleY(float[] fractions, Float... values) {
        // values needs at least as many entries as fractions, since it is indexed by the same i.
        Keyframe[] keyframes = new Keyframe[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            keyframes[i] = Keyframe.ofFloat(fractions[i], values[i]);
        }
        scaleYHolder = PropertyValuesHolder.ofKeyframe(SCALE_Y, keyframes);
        return this;
    }

    public SpriteAnimatorBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    // Eases in and out inside every segment between two neighbouring fractions.
    public SpriteAnimatorBuilder easeInOut(final float... fractions) {
        interpolator = new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Finds the first segment whose end is at or after input and eases within it. With
                // fractions 0, 0.5, 1, input 0.25 gives t 0.5 and the result 0.25, while input
                // 0.125 gives t 0.25 and about 0.073. Equal neighbours return the end, avoiding a
                // division by zero, and input past the last fraction is returned unchanged.
                for (int i = 0; i < fractions.length - 1; i++) {
                    float start = fractions[i];
                    float end = fractions[i + 1];
                    if (input <= end) {
                        if (end <= start) return end;
                        float t = (input - start) / (end - start);
                        float eased = (float) ((1 - Math.cos(t * Math.PI)) / 2);
                        return start + eased * (end - start);
                    }
                }
                return input;
            }
        };
        return this;
    }

    public ValueAnimator build() {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(scaleYHolder);
        animator.setDuration(duration);
        // The start delay applies only before the first cycle; repeats follow each other without a
        // gap.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setStartDelay(sprite.getAnimationDelay());
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Reads the value by the same property name the holder was created with. This
                // listener is added before the sprite's own invalidating one in start, so each
                // frame stores the scale first and then redraws.
                sprite.setScaleY((Float) animation.getAnimatedValue(SCALE_Y));
            }
        });
        return animator;
    }
}
