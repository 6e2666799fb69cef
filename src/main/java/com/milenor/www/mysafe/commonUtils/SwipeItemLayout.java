/*
 * Makes a list row slide left to expose a menu by scrolling its own contents rather than moving
 * its children. The scroll offset is the open amount, from zero (closed) up to the menu width. For
 * each gesture the touch listener on the RecyclerView decides whether a horizontal drag starts,
 * calls startDrag once, calls dragBy on each move, and on release picks open or closed and calls
 * smoothScrollTo. computeScroll applies that animation frame by frame. Detaching, or rebinding
 * with a different menu width, snaps the row closed.
 */
package com.milenor.www.mysafe.commonUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

// Root of a swipeable list row. The first child is the content and fills the row; the second is
// the menu, laid out to the right of the content. A left swipe scrolls the row left by the menu's
// width to reveal it. The dragging is done by OnSwipeItemTouchListener on the RecyclerView.
public class SwipeItemLayout extends ViewGroup {

    /**
     * Animates releases and closes and is read by computeScroll each frame; startDrag,
     * smoothScrollTo and closeNow abort it first, so two movements never fight.
     */
    private final OverScroller scroller;
    /**
     * Caps dragBy and sets the open target. It is only refreshed in startDrag, so a release uses
     * the width seen when that drag began.
     */
    private int menuWidth;   // menu width at the last swipe; buttons may be GONE per row

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
    }

    /**
     * Returns null for a one-child row, so such a row measures a zero menu width and cannot be
     * dragged open.
     */
    private View getMenu() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * Includes the horizontal margins. A 120 px menu with 8 px margins on each side gives 136, the
     * full distance the content must move to reveal the menu and its right margin.
     */
    private int measureMenuWidth() {
        View menu = getMenu();
        if (menu == null || menu.getVisibility() == GONE) return 0;
        MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
        return lp.leftMargin + menu.getMeasuredWidth() + lp.rightMargin;
    }

    /**
     * Any non-zero offset counts, including a partly dragged row or one still animating.
     */
    boolean isOpen() {
        return getScrollX() != 0;
    }

    /**
     * Stops a running open or close animation so the finger takes over from the current offset.
     * The menu width is re-read because the row may have been rebound with other buttons.
     */
    private void startDrag() {
        scroller.abortAnimation();
        menuWidth = measureMenuWidth();
    }

    /**
     * dx is positive for a leftward finger move, and the offset is clamped to [0, menuWidth]. At
     * offset 100 with menuWidth 136, a dx of 50 stops at 136 and a dx of -120 stops at 0.
     */
    private void dragBy(int dx) {
        scrollTo(Math.max(0, Math.min(getScrollX() + dx, menuWidth)), 0);
    }

    /**
     * Animates from the current offset to x over 200 ms. postInvalidateOnAnimation schedules the
     * redraw whose computeScroll applies the first step.
     */
    private void smoothScrollTo(int x) {
        scroller.abortAnimation();
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 200);
        postInvalidateOnAnimation();
    }

    /**
     * Jumps closed without animation, for a row about to be shown for other data.
     */
    private void closeNow() {
        scroller.abortAnimation();
        scrollTo(0, 0);
    }

    @Override
    public void computeScroll() {
        // Runs during each draw. While the scroller is still running, it applies the next x and
        // asks for another frame, so the animation ends once computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the content decides the row's size. The first child is fetched without a check, so
        // it must exist.
        View content = getChildAt(0);
        measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
        MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
        int width = getPaddingLeft() + lp.leftMargin + content.getMeasuredWidth() + lp.rightMargin + getPaddingRight();
        int height = getPaddingTop() + lp.topMargin + content.getMeasuredHeight() + lp.bottomMargin + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        View menu = getMenu();
        if (menu != null) {
            // The menu gets an unspecified width so it takes its natural width, and exactly the
            // row's height so it fills the row vertically.
            measureChildWithMargins(menu, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
        int left = getPaddingLeft() + lp.leftMargin;
        int top = getPaddingTop() + lp.topMargin;
        content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());

        View menu = getMenu();
        if (menu != null) {
            MarginLayoutParams menuLp = (MarginLayoutParams) menu.getLayoutParams();
            // Placed just past the row's right edge (local width r - l), so it is hidden at offset
            // zero and scrolls into view as the offset grows.
            left = (r - l) + menuLp.leftMargin;
            top = getPaddingTop() + menuLp.topMargin;
            menu.layout(left, top, left + menu.getMeasuredWidth(), top + menu.getMeasuredHeight());
        }
        // Rebound for another row with a different menu: an open state no longer fits.
        if (isOpen() && measureMenuWidth() != menuWidth) {
            closeNow();
        }
    }

    // A row taken off the list (recycled, or rebound after notifyDataSetChanged) comes back closed.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeNow();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without explicit params fill the row. Every child gets MarginLayoutParams,
        // which onMeasure and onLayout cast to without checking.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other types makes the framework convert them through generateLayoutParams(p),
        // which keeps those casts valid.
        return p instanceof MarginLayoutParams;
    }

    // Drags SwipeItemLayout rows of a RecyclerView horizontally; taps and vertical scrolls pass
    // through. A new touch closes every other open row.
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Distance in px a finger must travel before a move can count as a drag, taken from the
         * platform configuration.
         */
        private final int touchSlop;
        private final int minFlingVelocity;
        private final int maxFlingVelocity;
        /**
         * Obtained on the first down, then reused and cleared on each later down.
         */
        private VelocityTracker velocityTracker;
        /**
         * The row handled in this gesture. It is null once the gesture belongs to the list or has
         * ended, and onTouchEvent does nothing while it is null.
         */
        private SwipeItemLayout touchedItem;
        private float downX;
        private float downY;
        private float lastX;
        /**
         * Set once a horizontal drag starts in this gesture and reset on each down; checkDragStart
         * keeps it true until then.
         */
        private boolean dragging;

        public OnSwipeItemTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // findChildViewUnder returns a direct child of the list, so only rows whose
                    // root view is a SwipeItemLayout can be swiped.
                    View child = rv.findChildViewUnder(x, y);
                    touchedItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    for (int i = 0; i < rv.getChildCount(); i++) {
                        View other = rv.getChildAt(i);
                        if (other != touchedItem && other instanceof SwipeItemLayout && ((SwipeItemLayout) other).isOpen()) {
                            ((SwipeItemLayout) other).smoothScrollTo(0);
                        }
                    }
                    downX = x;
                    downY = y;
                    lastX = x;
                    dragging = false;
                    if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                    velocityTracker.clear();
                    velocityTracker.addMovement(e);
                    // On an open row, a touch on the content (left of the menu) is taken here: a
                    // tap closes the row instead of opening the item.
                    return touchedItem != null && touchedItem.isOpen()
                            && x < touchedItem.getRight() - touchedItem.getScrollX();
                }
                case MotionEvent.ACTION_MOVE:
                    if (touchedItem == null) return false;
                    velocityTracker.addMovement(e);
                    // Returning true makes the RecyclerView send the rest of the gesture to
                    // onTouchEvent.
                    if (checkDragStart(rv, x, y)) return true;
                    if (Math.abs(y - downY) > touchSlop) {
                        // A vertical drag belongs to the list.
                        touchedItem = null;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A plain tap ends here without a drag, so the row is left as it is and the
                    // item receives the click.
                    touchedItem = null;
                    return false;
            }
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Also reached after a down on an open row's content. A tap there ends with dragging
            // false, which closes the row on release.
            if (touchedItem == null) return;
            velocityTracker.addMovement(e);
            float x = e.getX();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (dragging || checkDragStart(rv, x, e.getY())) {
                        // lastX minus x is positive when the finger moves left, which grows the
                        // offset and opens the row.
                        touchedItem.dragBy((int) (lastX - x));
                        lastX = x;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean open = false;
                    if (dragging) {
                        // Pixels per second, capped at the platform maximum.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        float velocityX = velocityTracker.getXVelocity();
                        // A fast enough release on UP decides by direction, and leftward
                        // (negative) opens. CANCEL or a slow release decides by position: past
                        // half the menu opens, so with a 136 px menu an offset of 70 opens and 60
                        // closes.
                        if (Math.abs(velocityX) >= minFlingVelocity && e.getActionMasked() == MotionEvent.ACTION_UP) {
                            open = velocityX < 0;
                        } else {
                            open = touchedItem.getScrollX() > touchedItem.menuWidth / 2;
                        }
                    }
                    // Runs even when no drag happened, which is how a tapped open row closes.
                    touchedItem.smoothScrollTo(open ? touchedItem.menuWidth : 0);
                    touchedItem = null;
                    break;
            }
        }

        // Starts a drag once the finger has moved more than the touch slop, mostly sideways.
        private boolean checkDragStart(RecyclerView rv, float x, float y) {
            float dx = x - downX;
            // Without a drag in progress, the horizontal move must exceed both the slop and the
            // vertical move. With slop 16, dx 20 and dy 10 start a drag, while dx 20 and dy 25 do
            // not.
            if (dragging || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(y - downY)) {
                return dragging;
            }
            dragging = true;
            lastX = x;
            touchedItem.startDrag();
            // Keeps parents of the list, such as a pager, from taking over the horizontal gesture.
            if (rv.getParent() != null) rv.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
