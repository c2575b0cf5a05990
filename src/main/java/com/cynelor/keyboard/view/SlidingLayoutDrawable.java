/*
 * Drawn as the space key's preview while the user drags across the space bar: the current layout's
 * label follows the drag, with the next and previous labels beside it.
 */
package com.cynelor.keyboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Three labels are drawn in a row, one key width apart, and shifted together by the drag offset.
 * Nothing is drawn unless the drawable is both enabled and showing.
 */
public class SlidingLayoutDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    /**
     * Horizontal offset in pixels added to the centre of the current label; a positive value moves
     * all three labels to the right.
     */
    private int mDrag;
    /**
     * Set by setVisible, which redraws; mEnabled is set separately and triggers no redraw.
     */
    private boolean mShowing;
    private boolean mEnabled;
    private String mNext = "";
    private String mCurrent = "";
    private String mPrevious = "";

    public SlidingLayoutDrawable(Context context) {
        mPaint.setColor(0xFF000000);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is 18 density-independent pixels, scaled by the screen density.
        mPaint.setTextSize(18 * context.getResources().getDisplayMetrics().density);
    }

    public void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
        setBounds(0, 0, width, height);
    }

    public void setLayouts(String next, String current, String previous) {
        mNext = next;
        mCurrent = current;
        mPrevious = previous;
        invalidateSelf();
    }

    public void setDrag(int drag) {
        mDrag = drag;
        invalidateSelf();
    }

    public void setVisible(boolean visible) {
        mShowing = visible;
        invalidateSelf();
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getCurrentLabel() {
        return mCurrent;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mEnabled || !mShowing) {
            return;
        }
        // The baseline sits a third of the text size below the vertical centre, which roughly
        // centres the glyphs; e.g. height 60 and text size 36 give y = 30 + 12 = 42.
        float y = mHeight / 2f + mPaint.getTextSize() / 3f;
        // Example: width 200 and drag -50 put the current label at x 50, the previous one at -150
        // (past the left edge) and the next one at 250 (past the right edge).
        float x = mWidth / 2f + mDrag;
        canvas.drawText(mCurrent, x, y, mPaint);
        canvas.drawText(mPrevious, x - mWidth, y, mPaint);
        canvas.drawText(mNext, x + mWidth, y, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Only the text is painted and the rest stays clear.
        return PixelFormat.TRANSLUCENT;
    }
}
