package com.milenor.www.mysafe.commonUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

// First-run coach marks: an overlay on the Activity's decor view that dims the screen except for
// a rectangle around the current target, with a hint view beside it. Steps are shown one after
// another; a tap on the overlay calls the current step's callback.
public class GuideView extends FrameLayout {

    // Where the hint goes relative to the spotlight: BOTTOM below it, TOP above it, LEFT_BOTTOM
    // below it with its right edge on the spotlight's right edge (so it extends to the left).
    public enum Direction {
        TOP, BOTTOM, LEFT_BOTTOM
    }

    public enum MyShape {
        RECTANGULAR
    }

    public interface OnClickCallback {
        void onGuideViewClicked();
    }

    private static class HintStep {
        View target;
        View hint;
        Direction direction;
        int offsetX;
        int offsetY;
        Rect subRect;   // part of the target to spotlight, relative to the target; null = all of it
        OnClickCallback callback;
    }

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final Rect hole = new Rect();
    private HintStep step;

    private GuideView(Context context) {
        super(context);
        setWillNotDraw(false);
        dimPaint.setColor(0xB0000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step != null && step.callback != null) {
                    step.callback.onGuideViewClicked();
                }
            }
        });
    }

    private void setStep(HintStep newStep) {
        removeAllViews();
        step = newStep;
        addView(step.hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        invalidate();
    }

    // Positions are worked out at layout time, so targets laid out after show() are still found.
    // A GONE or not yet measured target gives an empty spotlight; the hint is kept on screen.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, width, height, Path.Direction.CW);
        if (step == null) return;

        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        step.target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        int x = targetLocation[0] - ownLocation[0];
        int y = targetLocation[1] - ownLocation[1];
        if (!step.target.isShown()) {
            // A GONE view keeps its old size, so only its position is used.
            hole.set(x, y, x, y);
        } else if (step.subRect == null) {
            hole.set(x, y, x + step.target.getWidth(), y + step.target.getHeight());
        } else {
            hole.set(step.subRect);
            hole.offset(x, y);
        }
        if (!hole.isEmpty()) {
            dimPath.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
        }

        View hint = step.hint;
        int hintWidth = hint.getMeasuredWidth();
        int hintHeight = hint.getMeasuredHeight();
        int hintLeft;
        int hintTop;
        switch (step.direction) {
            case TOP:
                hintLeft = hole.left;
                hintTop = hole.top - hintHeight;
                break;
            case LEFT_BOTTOM:
                hintLeft = hole.right - hintWidth;
                hintTop = hole.bottom;
                break;
            default:
                hintLeft = hole.left;
                hintTop = hole.bottom;
                break;
        }
        hintLeft = Math.max(0, Math.min(hintLeft + step.offsetX, width - hintWidth));
        hintTop = Math.max(0, Math.min(hintTop + step.offsetY, height - hintHeight));
        hint.layout(hintLeft, hintTop, hintLeft + hintWidth, hintTop + hintHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(dimPath, dimPaint);
    }

    public static class Builder {
        private final Context context;
        private final List<HintStep> steps = new ArrayList<>();
        private GuideView guideView;
        private int current;

        public Builder(Context context) {
            this.context = context;
        }

        // Only MyShape.RECTANGULAR exists, so the shape is always a rectangle.
        public Builder addHintView(View target, View hint, Direction direction, MyShape shape, int offsetX, int offsetY, OnClickCallback callback) {
            return addStep(target, hint, direction, offsetX, offsetY, null, callback);
        }

        // x, y, width and height (px, relative to the target) select the part of the target to
        // spotlight; the hint is placed beside that part.
        public Builder addHintView(View target, View hint, Direction direction, MyShape shape, int offsetX, int offsetY,
                                   int x, int y, int width, int height, OnClickCallback callback) {
            return addStep(target, hint, direction, offsetX, offsetY, new Rect(x, y, x + width, y + height), callback);
        }

        private Builder addStep(View target, View hint, Direction direction, int offsetX, int offsetY, Rect subRect, OnClickCallback callback) {
            HintStep step = new HintStep();
            step.target = target;
            step.hint = hint;
            step.direction = direction;
            step.offsetX = offsetX;
            step.offsetY = offsetY;
            step.subRect = subRect;
            step.callback = callback;
            steps.add(step);
            return this;
        }

        public void show() {
            if (guideView != null || steps.isEmpty()) return;
            ViewGroup decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            guideView = new GuideView(context);
            decorView.addView(guideView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            current = 0;
            guideView.setStep(steps.get(current));
        }

        // After the last step the overlay is removed.
        public void showNext() {
            if (guideView == null) return;
            current++;
            if (current < steps.size()) {
                guideView.setStep(steps.get(current));
            } else {
                ((ViewGroup) guideView.getParent()).removeView(guideView);
                guideView = null;
            }
        }
    }
}
