/*
 * Drawn as the space key's icon: the current language, by its long name when that fits the key
 * and by its short name otherwise; the word for space while switching is disabled.
 */
package com.cynelor.keyboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.cynelor.R;

public class SpacebarLanguageDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private boolean mEnabled;
    private String mLongName = "";
    private String mShortName = "";
    private final String mSpaceWord;

    public SpacebarLanguageDrawable(Context context) {
        mPaint.setColor(0xFF404040);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        mSpaceWord = context.getString(R.string.space_key);
    }

    public void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
        setBounds(0, 0, width, height);
    }

    public void setCurrentLanguage(String longName, String shortName) {
        mLongName = longName;
        mShortName = shortName;
        invalidateSelf();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        invalidateSelf();
    }

    /** @return the label that draw shows, or null while switching is disabled */
    public String getLabel() {
        if (!mEnabled) {
            return null;
        }
        return mPaint.measureText(mLongName) <= mWidth ? mLongName : mShortName;
    }

    @Override
    public void draw(Canvas canvas) {
        String label = getLabel();
        canvas.drawText(label != null ? label : mSpaceWord, mWidth / 2f, mHeight / 2f + mPaint.getTextSize() / 3f, mPaint);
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
        return PixelFormat.TRANSLUCENT;
    }
}
