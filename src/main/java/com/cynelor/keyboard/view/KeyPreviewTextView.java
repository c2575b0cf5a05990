/*
 * Sets the preview text view's typeface from a font path read from its styled attributes, and
 * falls back to the default typeface.
 */
package com.cynelor.keyboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cynelor.R;

/**
 * Convenience class that adds custom fonts to the popup text view.
 */
public class KeyPreviewTextView extends TextView {

	public KeyPreviewTextView(Context context, AttributeSet attrs) {
		// Android uses this constructor when inflating from XML; it supplies the
		// keyPreviewTextStyle theme attribute as the default style.
		this(context, attrs, R.attr.keyPreviewTextStyle);
	}

	public KeyPreviewTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray attributes = context.obtainStyledAttributes(
				attrs, R.styleable.KeyPreviewTextView, defStyle, 0);
		// The previewFont text becomes the font path passed to AppTypeFaceCache, with
		// Typeface.DEFAULT as the fallback argument.
		final CharSequence fontPath = attributes.getText(R.styleable.KeyPreviewTextView_previewFont);
		final Typeface font = AppTypeFaceCache.getFont(context, fontPath, Typeface.DEFAULT);
		setTypeface(font);
		attributes.recycle();
	}

}
