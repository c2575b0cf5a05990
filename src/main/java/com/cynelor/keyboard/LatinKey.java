/*
 * Builds a keyboard key from its XML element and then reads extra styled attributes from the same
 * element: a background, label, top and bottom text and their sizes, a label colour and icons. It
 * can also put the default locale's one-character currency symbol into the key's text and popup.
 * The popup characters as they stand after this parsing are kept in hardCodedPopupCharacters. A
 * size of -1 or a colour of 0 means the attribute was not given.
 */
package com.cynelor.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.text.TextUtils;
import android.util.Xml;

import com.cynelor.R;

import java.util.Currency;
import java.util.Locale;

/**
 * A LatinKey adds top and bottom text, text sizes, a label colour, a background drawable and
 * local currency glyphs to a keyboard key.
 * 
 */
public final class LatinKey extends Keyboard.Key {

	private static final String TAG = LatinKey.class.getSimpleName();

	private static int CODE_MODE_LONGPRESS = -101;
	private static int CODE_MODE_ABC = -103;

	private static int CODE_SYM_SPACE = -104;

	private static int CODE_SPACE = 32;
	private static int CODE_MENU = -80;
	private static int CODE_MENU_LONGPRESS = -102;
	private static int CODE_CARRIAGE_RETURN = -79;
	private static int CODE_OPTIONS = -100;
	private static int CODE_LAYOUT_STYLE_TOGGLE = -82;

	/**
	 * Default passed to getDimensionPixelSize, so an absent size attribute reads back as -1.
	 */
	private static int TEXT_SIZE_NOT_SET = -1;

	public int labelSize = TEXT_SIZE_NOT_SET;
	private int topTextSize = TEXT_SIZE_NOT_SET;
	private int bottomTextSize = TEXT_SIZE_NOT_SET;
	public CharSequence topText;
	public CharSequence bottomText;
	private int labelColor;

	private boolean isFunctionKey = false;
	private boolean isShiftActive = false; // Used to signify if the shift key
											// should be showing active.
	private Drawable background = null;
	public final CharSequence hardCodedPopupCharacters;

	public LatinKey(Context context, Resources res, Keyboard.Row parent, int x, int y,
			XmlResourceParser parser, final int keyboardMode) {
		super(res, parent, x, y, parser);

		// Runs after the base constructor, so it can override the label, codes, text, icons and
		// popup the base class parsed.
		parseAttributes(context, res, parser);
		// Captured after parseAttributes so it includes any currency substitution.
		hardCodedPopupCharacters = popupCharacters;
	}

	private void parseAttributes(Context context, Resources res, XmlResourceParser parser) {
		// Values come from the element, falling back to the theme's latinKeyStyle.
		TypedArray a = context.obtainStyledAttributes(Xml.asAttributeSet(parser),
				R.styleable.LatinKey, R.attr.latinKeyStyle, 0);

		background = a.getDrawable(R.styleable.LatinKey_keyBackgroundDrawable);
		if (background != null) {
			background.setBounds(0, 0, background.getIntrinsicWidth(),
					background.getIntrinsicHeight());
		}

		labelSize = a.getDimensionPixelSize(R.styleable.LatinKey_labelTextSize, TEXT_SIZE_NOT_SET);
		topTextSize = a.getDimensionPixelSize(R.styleable.LatinKey_topTextSize, TEXT_SIZE_NOT_SET);
		bottomTextSize = a.getDimensionPixelSize(R.styleable.LatinKey_bottomTextSize,
				TEXT_SIZE_NOT_SET);
		topText = a.getText(R.styleable.LatinKey_topText);
		bottomText = a.getText(R.styleable.LatinKey_bottomText);
		label = a.getText(R.styleable.LatinKey_keyLabelText);

		// Bottom text is merely an alias for the label.
		// So if the label is not set by the XML then default to the bottom text.
		if (bottomText != null && label == null) {
			label = bottomText;
		}

		// A key given only a label gets its first character as its code, so label q gives code
		// 'q'.
		if (codes == null && !TextUtils.isEmpty(label)) {
			codes = new int[] { label.charAt(0) };
		}

		CharSequence glyph = getLocalCurrencyGlyph();

		// With localCurrencyTop set, the local symbol replaces both the top text and the whole popup.
		if (glyph != null && a.getBoolean(R.styleable.LatinKey_localCurrencyTop, false)) {
			topText = glyph;
			popupCharacters = glyph;
		}

		/*
		 * When the key asks for its currency to be replaced, the local currency becomes the key's text,
		 * label and bottom text, and the currency from the XML moves to the top text and the popup.
		 */
		if (glyph != null && a.getBoolean(R.styleable.LatinKey_replaceCurrency, false)
				&& !TextUtils.equals(bottomText, glyph)) {
			// add the replacement icon as the top text. Force the replacement icon to appear in the popup.
			if (!popupCharacters.toString().contains(bottomText))
				popupCharacters = bottomText.toString() + popupCharacters;
			// Both bottomText and popupCharacters must be non-null here; the earlier test compares
			// bottomText with glyph by content. Example: bottom text $, popup €£,
			// local symbol £: the popup becomes $€£, the top text $, removing £ leaves the popup
			// $€, and text, label and bottom text become £.
			topText = bottomText;

			// remove instances of the local currency from the popup.
			popupCharacters = popupCharacters.toString().replace(glyph, "");

			text = glyph;
			label = glyph;
			bottomText = glyph;
		}

		// 0 is the default and isLabelColorSet treats it as unset, so an explicit colour of 0
		// looks the same as none.
		labelColor = a.getColor(R.styleable.LatinKey_labelColor, 0);

		icon = a.getDrawable(R.styleable.LatinKey_keyIconDrawable);
		if (icon != null) {
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}

		iconPreview = a.getDrawable(R.styleable.LatinKey_keyIconPreview);
		if (iconPreview != null) {
			iconPreview.setBounds(0, 0, iconPreview.getIntrinsicWidth(),
					iconPreview.getIntrinsicHeight());
		}
		// Returns the TypedArray to the system; it must not be read after this.
		a.recycle();
	}

	/**
	 * Returns the single-character currency symbol of the default locale, or null if there is none.
	 */
	private CharSequence getLocalCurrencyGlyph() {
		CharSequence glyph;
		try {
			// Currency.getInstance throws IllegalArgumentException for a locale without a
			// supported country; the catch below turns that into null.
			glyph = Currency.getInstance(Locale.getDefault()).getSymbol();

			if (glyph.length() != 1)
				glyph = null;
			else
			// Map the fullwidth yen sign to the regular yen sign.
			if ('\uFFE5' == glyph.charAt(0))
				glyph = "¥";

		} catch (IllegalArgumentException e) {
			glyph = null;
		}
		return glyph;
	}

	public boolean isFunctionKey() {
		return isFunctionKey;
	}

	public String getBottomText() {
		return bottomText == null ? null : bottomText.toString();
	}

	public String getTopText() {
		return topText == null ? null : topText.toString();
	}

	public int getTopTextFontSize() {
		return topTextSize;
	}

	public int getBottomTextFontSize() {
		return bottomTextSize;
	}

	public boolean isShiftActive() {
		return isShiftActive;
	}

	/**
	 * 
	 * @param b
	 *            set the shift key to active
	 */
	public void setShiftActive(boolean b) {
		// Only the shift key keeps this flag; for any other key the call does nothing. The key
		// must have at least one code.
		if (codes[0] == Keyboard.KEYCODE_SHIFT) {
			isShiftActive = b;
		}
	}

	public Drawable getBackground() {
		return background;
	}

	public boolean isTopTextSizeSet() {
		return TEXT_SIZE_NOT_SET != topTextSize;
	}

	public boolean isBottomTextSizeSet() {
		return TEXT_SIZE_NOT_SET != bottomTextSize;
	}

	public boolean isLabelColorSet() {
		return 0 != labelColor;
	}

	public int getLabelColor() {
		return labelColor;
	}
}
