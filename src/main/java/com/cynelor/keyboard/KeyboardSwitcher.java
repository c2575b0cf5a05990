/*
 * Builds the TouchTypeKeyboards from the layout XMLs and shows them in the keyboard view: the
 * letters of the current layout, or the symbols, which the mode key switches between. Keyboards
 * are kept once built, until the arrows preference changes which rows they load.
 */
package com.cynelor.keyboard;

import android.content.Context;

import com.cynelor.R;
import com.cynelor.keyboard.view.TouchTypeKeyboardView;
import com.cynelor.preferences.TouchTypePreferences;
import com.zenrilia.service.Layout;

import java.util.HashMap;
import java.util.Map;

public final class KeyboardSwitcher {

    public static final int MODE_TEXT = 1;
    public static final int MODE_SYMBOLS = 2;
    public static final int MODE_PHONE = 3;
    public static final int MODE_URL = 4;
    public static final int MODE_EMAIL = 5;
    public static final int MODE_IM = 6;

    private final Context mContext;
    private final TouchTypeKeyboardView mKeyboardView;
    /**
     * The keys are XML resource ids, so each letter layout is built once. The symbols keyboard is
     * one entry shared by every layout.
     */
    private final Map<Integer, TouchTypeKeyboard> mKeyboards = new HashMap<Integer, TouchTypeKeyboard>();
    private LanguageSwitcher mLanguageSwitcher;
    private int mMode = MODE_TEXT;
    private int mImeOptions;
    private boolean mSymbols;
    private boolean mArrows;

    public KeyboardSwitcher(Context context, TouchTypeKeyboardView keyboardView) {
        mContext = context;
        mKeyboardView = keyboardView;
    }

    public void setLanguageSwitcher(LanguageSwitcher languageSwitcher) {
        mLanguageSwitcher = languageSwitcher;
    }

    public void setKeyboardMode(int mode, int imeOptions, boolean arrows) {
        if (arrows != mArrows) {
            mKeyboards.clear();
            mArrows = arrows;
        }
        mMode = mode;
        mImeOptions = imeOptions;
        // Phone editors also get the symbols keyboard. The text, URL, email and IM modes start on
        // the letters of the layout set in the preferences.
        mSymbols = mode == MODE_SYMBOLS || mode == MODE_PHONE;
        showKeyboard(TouchTypePreferences.getInstance(mContext).getKeyboardLayout(), false);
    }

    public void toggleSymbols() {
        mSymbols = !mSymbols;
        showKeyboard(TouchTypePreferences.getInstance(mContext).getKeyboardLayout(), false);
    }

    /**
     * Changing the layout always returns to the letters, even when the symbols were showing.
     */
    public void changeLayout(Layout layout, boolean shifted) {
        mSymbols = false;
        showKeyboard(layout, shifted);
    }

    public TouchTypeKeyboard getCurrentKeyboard() {
        return (TouchTypeKeyboard) mKeyboardView.getKeyboard();
    }

    private void showKeyboard(Layout layout, boolean shifted) {
        // A letter layout is found by its name as an XML resource of this package, so a layout's
        // name must match the name of a keyboard XML file.
        int xml = mSymbols ? R.xml.symbols : mContext.getResources().getIdentifier(
                layout.getName(), "xml", mContext.getPackageName());
        TouchTypeKeyboard keyboard = mKeyboards.get(xml);
        if (keyboard == null) {
            keyboard = new TouchTypeKeyboard(mContext, xml, mMode);
            mKeyboards.put(xml, keyboard);
        }
        // The IME options are applied again on every show, because a cached keyboard is reused
        // across editors whose options differ.
        keyboard.setImeOptions(mContext.getResources(), mMode, mImeOptions);
        if (mLanguageSwitcher != null) {
            keyboard.setLanguageSwitcherDrawable(mLanguageSwitcher.getDrawable());
            keyboard.setSpacebarDrawable(mLanguageSwitcher.getSpaceDrawable());
            // The language switcher is given half of the keyboard's minimum width as the width of
            // the space bar it draws on.
            mLanguageSwitcher.setSpaceWidth(keyboard.getMinWidth() / 2);
        }
        // Shift is set on the keyboard and on the view, so the key caps and the view's shift state
        // agree.
        keyboard.setMainModeShifted(shifted);
        mKeyboardView.setKeyboard(keyboard);
        mKeyboardView.setShifted(shifted);
    }
}
