/*
 * Loads a keyboard from an XML layout, creating every key as a LatinKey and keeping references to
 * the mode, enter, shift and space keys as they are built. Rows can be dropped while loading,
 * depending on the arrows preference, and the writing direction is taken from the first key's
 * label. After loading, callers reconfigure the kept keys: setImeOptions redraws the enter key for
 * the editor's action, the two drawable setters put the language switcher graphics on the
 * spacebar, and setCapsLock marks the shift key. Row and key creation reach the running service
 * through TouchTypeSoftKeyboard.getInstance, so that service and its keyboard view must exist
 * before a keyboard is built.
 */
package com.cynelor.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.inputmethod.EditorInfo;

import com.cynelor.R;
import com.cynelor.keyboard.animation.AnimatorManager;
import com.cynelor.keyboard.service.TouchTypeSoftKeyboard;
import com.cynelor.keyboard.view.SlidingLayoutDrawable;
import com.cynelor.keyboard.view.SpacebarLanguageDrawable;
import com.cynelor.preferences.TouchTypePreferences;

import java.util.List;

/**
 * A subclass of {@link Keyboard} that defines keys of type {@link LatinKey}.
 * 
 */
public final class TouchTypeKeyboard extends Keyboard {

	private static final String TAG = TouchTypeKeyboard.class.getSimpleName();

	/**
	 * Layout XML resource that setImeOptions reads again to build attribute sets.
	 */
	private int mLayoutRes;
	/**
	 * These key fields are set while the base constructor parses keys, before this class's field
	 * initialisers run; giving them an initialiser would wipe those values.
	 */
	private Key mModeKey;
	private Key mSpaceKey;
	private Key mEnterKey;
	private Key mShiftKey;
	private boolean mIsMainModeShifted;
	private boolean isRightToLeft;
	/**
	 * Mode passed to each LatinKey and returned by getMode.
	 */
	private int keyboardMode;
	private AnimatorManager mAnimatorManager = new AnimatorManager();
	
	/**
	 * Last point and result of getNearestKeys, reused when the same point is asked again.
	 */
	private int lastTouchedX;
	private int lastTouchedY = -1;
	private int[] lastTouchedKey;

	public TouchTypeKeyboard(Context context, int xmlLayoutResId) {
		this(context, xmlLayoutResId, 0);
		mLayoutRes = xmlLayoutResId;
	}

	public TouchTypeKeyboard(Context context, int xmlLayoutResId, int keyboardMode) {
		super(context, xmlLayoutResId);
		mLayoutRes = xmlLayoutResId;
		this.keyboardMode = keyboardMode;
		// Runs after the base constructor has created the keys, since it reads the first one.
		detectWritingDirection();
	}

	public TouchTypeKeyboard(Context context, int layoutRes, int modeRes, int keyboardMode) {
		super(context, layoutRes, modeRes);
		mLayoutRes = layoutRes;
		this.keyboardMode = keyboardMode;
		detectWritingDirection();
	}

	public TouchTypeKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns,
			int horizontalPadding) {
		super(context, layoutTemplateResId, characters, columns, horizontalPadding);
		detectWritingDirection();
	}

	/**
	 * This method detects whether the keyboard is right-to-left based on its first key.
	 */
	private void detectWritingDirection() {
		List<Key> keys = getKeys();
		// isRightToLeft stays false when there are no keys or the first key has no label.
		if ( keys.size() > 0 ) {
			Key firstKey = keys.get(0);
			if ( firstKey != null ) {
				if ( firstKey.label != null && firstKey.label.length() > 0 ) {
					char firstKeyFirstChar =  firstKey.label.charAt(0);
					isRightToLeft = isRightToLeft(firstKeyFirstChar);
				}
			}
		}
	}
	
	private boolean isRightToLeft(char c) {
		// Any of the four right-to-left directionality classes counts; a first label character
		// from Hebrew or Arabic script gives true.
		byte directionality = Character.getDirectionality(c);
		return (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT) 
				|| (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) 
				|| (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING) 
				|| (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE);
	}
	
	/**
	 * Test if the keyboard is right-to-left.
	 * @return	true if it's right to left
	 * 			false if it's not
	 */
	public boolean isRightToLeft() {
		return isRightToLeft;
	}
	
	/**
	 * Skips arrow rows or non-arrow rows depending on whether arrows are enabled.
	 */
	@Override
	protected Keyboard.Row createRowFromXml(Resources res, XmlResourceParser parser) {
		// Preferences come from the running service's keyboard view context, so the service must
		// already exist.
		TouchTypePreferences prefs = TouchTypePreferences.getInstance(TouchTypeSoftKeyboard.getInstance()
				.getKeyboardView().getContext());
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Row);
		Row row;

		// An alwaysShow row is kept whatever the arrows preference.
		boolean isArrowRow = a.getBoolean(R.styleable.Keyboard_Row_isArrowRow, false);
		if (a.getBoolean(R.styleable.Keyboard_Row_alwaysShow, false)) {
			row = new Row(res, this, parser);

		} else if ((isArrowRow && !prefs.isArrowsEnabled()) || (!isArrowRow && prefs.isArrowsEnabled())) {
			// A row whose arrow flag does not match the preference is skipped: with arrows enabled
			// only arrow rows load, with them disabled only the others. The parser is advanced to
			// the row's closing tag and a Row holding only the keyboard's defaults is returned.
			try {
				int event;
				while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
					if (event == XmlResourceParser.END_TAG && parser.getName().equals("Row")) {
						break;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Xml parsing error in a keyboard layout file");
				e.printStackTrace();
			}
			row = new Row(this);
		} else {
			row = new Row(res, this, parser);
		}
		a.recycle();

		return row;
	}

	/**
	 * Returns a customised {@link LatinKey}.
	 */
	@Override
	protected Keyboard.Key createKeyFromXml(Resources res, Keyboard.Row parent, int x, int y,
			XmlResourceParser parser) {
		TouchTypeSoftKeyboard service = TouchTypeSoftKeyboard.getInstance();
		Context context = service.getKeyboardView().getContext();
		// Every key is a LatinKey, which the casts in setImeOptions and setCapsLock rely on.
		Key key = new LatinKey(context, res, parent, x, y, parser, keyboardMode);

		if (key.codes != null) {
			// Only the first code decides the role; a later key with the same code replaces the
			// earlier reference.
			switch (key.codes[0]) {
			case Keyboard.KEYCODE_MODE_CHANGE:
				mModeKey = key;
				break;
			case 10: // Enter key.
				mEnterKey = key;
				break;
			case Keyboard.KEYCODE_SHIFT:
				mShiftKey = key;
				break;
			case 32: // Spacebar.
				mSpaceKey = key;
				break;
			}
		}
		return key;
	}

	/**
	 * Sets the enter key's icons and popup for the given mode and editor options.
	 * 
	 * <p>
	 * Adds support for the go, search, send, next and done icons, as well as for the smiley icon to enable emoji.
	 */
	public void setImeOptions(Resources res, int mode, int options) {
		TouchTypeSoftKeyboard service = TouchTypeSoftKeyboard.getInstance();
		Context context = service.getKeyboardView().getContext();

		if (mEnterKey != null) {
			// Reset some of the default enter key values.
			mEnterKey.text = null;
			mEnterKey.label = null;
			((LatinKey) mEnterKey).bottomText = null;
			mEnterKey.popupResId = 0;
			mEnterKey.popupCharacters = null;
			mEnterKey.icon = null;
			mEnterKey.iconPreview = null;

			// The mask keeps IME_FLAG_NO_ENTER_ACTION, so a field with that flag never matches a
			// named action: IME_ACTION_SEARCH plus the flag falls to the default branch and gets
			// the done or smiley icon.
			int action = options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);

			// In mode 1 the smiley popup is attached unless the action is go, send, next or
			// search; mode 6 sets it again in the default branch.
			if (mode == 1 && action != EditorInfo.IME_ACTION_GO
					&& action != EditorInfo.IME_ACTION_SEND && action != EditorInfo.IME_ACTION_NEXT
					&& action != EditorInfo.IME_ACTION_SEARCH)
				// Support for emojis as the default smileyResId.
				mEnterKey.popupResId = R.layout.keyboard_popup_smileys;

			TypedArray a = null;
			// Attributes are resolved from the start of the layout XML together with the theme
			// style chosen for the action below.
			XmlResourceParser layout = context.getResources().getXml(mLayoutRes);
			AttributeSet attr = Xml.asAttributeSet(layout);

			switch (action) {
			case EditorInfo.IME_ACTION_SEND:
				a = context
						.obtainStyledAttributes(attr, R.styleable.DoneKeyIconSet, R.attr.doneKeyIconSetSendStyle, 0);
				mEnterKey.icon = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIcon);
				mEnterKey.iconPreview = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIconPreview);
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				a = context.obtainStyledAttributes(attr, R.styleable.DoneKeyIconSet,
						R.attr.doneKeyIconSetSearchStyle, 0);
				mEnterKey.icon = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIcon);
				mEnterKey.iconPreview = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIconPreview);
				break;
			case EditorInfo.IME_ACTION_GO:
				a = context
						.obtainStyledAttributes(attr, R.styleable.DoneKeyIconSet, R.attr.doneKeyIconSetGoStyle, 0);
				mEnterKey.icon = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIcon);
				mEnterKey.iconPreview = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIconPreview);
				break;
			case EditorInfo.IME_ACTION_NEXT:
				a = context
						.obtainStyledAttributes(attr, R.styleable.DoneKeyIconSet, R.attr.doneKeyIconSetNextStyle, 0);
				mEnterKey.icon = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIcon);
				mEnterKey.iconPreview = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIconPreview);
				break;
			default:
				// Mode 6 turns the key into a smiley key typing the text below, but only when no
				// named action matched above.
				if (mode == 6) {
					a = context.obtainStyledAttributes(attr, R.styleable.DoneKeyIconSet,
							R.attr.doneKeyIconSetSmileyStyle, 0);
					mEnterKey.icon = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIcon);
					mEnterKey.iconPreview = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIconPreview);
					mEnterKey.text = ":-) ";
					mEnterKey.popupResId = R.layout.keyboard_popup_smileys;
				} else {
					a = context
							.obtainStyledAttributes(attr, R.styleable.DoneKeyIconSet, R.attr.doneKeyIconSetDoneStyle, 0);
					mEnterKey.icon = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIcon);
					mEnterKey.iconPreview = a.getDrawable(R.styleable.DoneKeyIconSet_doneKeyIconPreview);
				}
				break;
			}

			if (a != null) {
				a.recycle();
			}
			layout.close();

			// Only the preview gets bounds here; the icon is left as the style returned it.
			if (mEnterKey.iconPreview != null) {
				mEnterKey.iconPreview.setBounds(0, 0, mEnterKey.iconPreview.getIntrinsicWidth(),
						mEnterKey.iconPreview.getIntrinsicHeight());
			}
		}
	}

	/**
	 * Replace the icon of the spacebar with a language switcher drawable.
	 */
	public void setLanguageSwitcherDrawable(SlidingLayoutDrawable drawable) {
		if (drawable != null && mSpaceKey != null) {
			// Sized to the keyboard's minimum width and the spacebar's height; only the preview is
			// replaced, so the key's own icon stays.
			drawable.setDimensions(getMinWidth(), mSpaceKey.height);

			mSpaceKey.iconPreview = drawable;
			mSpaceKey.iconPreview.invalidateSelf();
		}
	}
	
	/**
	 * Replace the center icon of the spacebar with an icon displaying the current language.
	 */
	public void setSpacebarDrawable(SpacebarLanguageDrawable drawable) {
		if(mSpaceKey != null) {
			// Sized to the spacebar itself and set as its icon; the drawable must not be null.
			drawable.setDimensions(mSpaceKey.width, mSpaceKey.height);
			
			mSpaceKey.icon = drawable;
			mSpaceKey.icon.invalidateSelf();
		}
	}
	
	/**
	 * Sets the shift as the capslock shift.
	 * 
	 * @param on
	 *            capslock on when true, false for off.
	 */
	public void setCapsLock(boolean on) {
		// setShiftActive checks the shift code again, but mShiftKey was recorded by that same
		// code, so the flag is applied.
		if (mShiftKey != null)
			((LatinKey) mShiftKey).setShiftActive(on);
	}
	
	public void setMainModeShifted(boolean isShifted) {
		mIsMainModeShifted = isShifted;
	}
	
	public boolean isMainModeShifted() {
		return mIsMainModeShifted;
	}

	public int getMode() {
		return keyboardMode;
	}

	public AnimatorManager getAnimatorManager() {
		return mAnimatorManager;
	}

    /**
     * Returns the index of the key containing the given point, reusing the
     * previous result when the coordinates are the same as the previous ones.
     * 
     * @param x 	The touch event coordinate.
     * @param y		The touch event coordinate.
     * 
     * @return		The nearest keys.
     */
	@Override
	public int[] getNearestKeys(int x, int y) {
        // Scans only when the point differs from the last one. The first key whose bounds contain
        // the point wins and is returned as a one-element array of its index, so a touch inside
        // the third key gives {2}.
        if (lastTouchedX != x || lastTouchedY != y) {
            final List<Key> keys = getKeys();
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).isInside(x,y)) {
                	lastTouchedX = x;
                    lastTouchedY = y;
                    lastTouchedKey = new int[] { i };
                    return lastTouchedKey;
                }
            }
            // A miss resets the cached point to -1 and returns an empty array, so the next call
            // scans again.
            lastTouchedY = -1;
            lastTouchedX = -1;
            return new int[0];
        }
        return lastTouchedKey;
	}
}
