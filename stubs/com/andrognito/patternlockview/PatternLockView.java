// Stand-in for the PatternLockView library's view (com.andrognito.patternlockview.PatternLockView):
// a 3x3 grid of dots. Dragging a finger over the dots selects them in order (a dot passed over
// halfway between two selected dots is selected too) and tells each PatternLockViewListener
// onStarted, onProgress after every new dot, onComplete when the finger is lifted, and onCleared
// when the pattern is cleared. The selected dots and the path through them are drawn in the
// colour of the view mode (CORRECT blue, AUTO_DRAW green, WRONG red); in stealth mode neither is
// drawn. With tactile feedback on, every new dot gives a haptic tick.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A touch-driven grid that keeps the chosen dots twice, in order in pattern and by position in
 * selected. setPattern, resetPattern and addDot keep the two in step, and onTouchEvent drives hit
 * and addDot, which notify the listeners. The library's view reads the dot count, colours and
 * sizes from XML attributes. This stub passes attrs only to View, so the grid is always 3x3 and
 * every colour and size is one of the fixed constants.
 */
public class PatternLockView extends View {

    @Retention(RetentionPolicy.SOURCE)
    public @interface PatternViewMode {
        /** The pattern being drawn, or accepted. */
        int CORRECT = 0;
        /** A pattern shown by the program through setPattern. */
        int AUTO_DRAW = 1;
        /** A rejected pattern. */
        int WRONG = 2;
    }

    private static final int DOT_COUNT = 3;

    private static final int COLOR_NORMAL = 0xFFBDBDBD;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_AUTO_DRAW = 0xFF4CAF50;
    private static final int COLOR_WRONG = 0xFFF44336;

    /** Radii and widths as fractions of the smaller side of one grid cell. */
    private static final float DOT_RADIUS = 0.08f;
    private static final float SELECTED_DOT_RADIUS = 0.14f;
    private static final float PATH_WIDTH = 0.06f;
    private static final float HIT_RADIUS = 0.35f;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[DOT_COUNT][DOT_COUNT];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private int viewMode = PatternViewMode.CORRECT;
    private boolean inStealthMode = false;
    private boolean tactileFeedbackEnabled = true;
    private boolean drawing = false;
    private float touchX;
    private float touchY;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Always 3 in this stub; in the library it is the count set by the dotCount attribute.
     */
    public int getDotCount() {
        return DOT_COUNT;
    }

    public void addPatternLockListener(PatternLockViewListener patternListener) {
        listeners.add(patternListener);
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setViewMode(@PatternViewMode int patternViewMode) {
        viewMode = patternViewMode;
        invalidate();
    }

    /** Shows the given pattern in the given mode, without telling the listeners. */
    public void setPattern(@PatternViewMode int patternViewMode, List<Dot> pattern) {
        resetPattern();
        for (Dot dot : pattern) {
            selected[dot.getRow()][dot.getColumn()] = true;
            this.pattern.add(dot);
        }
        viewMode = patternViewMode;
        invalidate();
    }

    public void clearPattern() {
        drawing = false;
        resetPattern();
        viewMode = PatternViewMode.CORRECT;
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
        invalidate();
    }

    private void resetPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid is square unless both sides are fixed by the layout.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(width, height) : width;
        }
        if (widthMode != MeasureSpec.EXACTLY) {
            width = widthMode == MeasureSpec.AT_MOST ? Math.min(width, height) : height;
        }
        setMeasuredDimension(width, height);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOT_COUNT;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    private int modeColor() {
        switch (viewMode) {
            case PatternViewMode.AUTO_DRAW:
                return COLOR_AUTO_DRAW;
            case PatternViewMode.WRONG:
                return COLOR_WRONG;
            default:
                return COLOR_CORRECT;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(cellWidth(), cellHeight());
        int color = modeColor();
        boolean showPattern = !inStealthMode;

        if (showPattern && !pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Dot dot = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(dot.getColumn()), centerY(dot.getRow()));
                } else {
                    path.lineTo(centerX(dot.getColumn()), centerY(dot.getRow()));
                }
            }
            if (drawing) {
                path.lineTo(touchX, touchY);
            }
            pathPaint.setColor(color);
            pathPaint.setStrokeWidth(cell * PATH_WIDTH);
            canvas.drawPath(path, pathPaint);
        }

        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                boolean shown = showPattern && selected[row][column];
                dotPaint.setColor(shown ? color : COLOR_NORMAL);
                canvas.drawCircle(centerX(column), centerY(row),
                        cell * (shown ? SELECTED_DOT_RADIUS : DOT_RADIUS), dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                viewMode = PatternViewMode.CORRECT;
                drawing = true;
                touchX = event.getX();
                touchY = event.getY();
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                    listener.onStarted();
                }
                hit(touchX, touchY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        hit(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    touchX = event.getX();
                    touchY = event.getY();
                    hit(touchX, touchY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    hit(event.getX(), event.getY());
                    drawing = false;
                    if (pattern.isEmpty()) {
                        clearPattern();
                    } else {
                        invalidate();
                        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                            listener.onComplete(new ArrayList<>(pattern));
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Selects the dot under (x, y), and first the dot halfway to it from the last one. */
    private void hit(float x, float y) {
        Dot dot = dotAt(x, y);
        if (dot == null || selected[dot.getRow()][dot.getColumn()]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            int rowStep = dot.getRow() - last.getRow();
            int columnStep = dot.getColumn() - last.getColumn();
            if (rowStep % 2 == 0 && columnStep % 2 == 0) {
                Dot middle = Dot.of(last.getRow() + rowStep / 2, last.getColumn() + columnStep / 2);
                if (!selected[middle.getRow()][middle.getColumn()]) {
                    addDot(middle);
                }
            }
        }
        addDot(dot);
    }

    private void addDot(Dot dot) {
        selected[dot.getRow()][dot.getColumn()] = true;
        pattern.add(dot);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(new ArrayList<>(pattern));
        }
    }

    private Dot dotAt(float x, float y) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        if (cellWidth <= 0 || cellHeight <= 0 || x < getPaddingLeft() || y < getPaddingTop()) {
            return null;
        }
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) ((y - getPaddingTop()) / cellHeight);
        if (column >= DOT_COUNT || row >= DOT_COUNT) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        float radius = Math.min(cellWidth, cellHeight) * HIT_RADIUS;
        return dx * dx + dy * dy <= radius * radius ? Dot.of(row, column) : null;
    }

    /** One dot of the grid; there is a single instance per position. */
    public static class Dot {

        private static final Dot[][] DOTS = new Dot[DOT_COUNT][DOT_COUNT];

        static {
            for (int row = 0; row < DOT_COUNT; row++) {
                for (int column = 0; column < DOT_COUNT; column++) {
                    DOTS[row][column] = new Dot(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * A row or column outside 0-2 throws ArrayIndexOutOfBoundsException here, where the
         * library's Dot.of range check throws IllegalArgumentException.
         */
        public static Dot of(int row, int column) {
            return DOTS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /** row * 3 + column: 0-8, left to right and top to bottom. */
        public int getId() {
            return row * DOT_COUNT + column;
        }
    }
}
