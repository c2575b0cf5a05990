package com.cynelor.preferences;

import android.content.Context;

/**
 * The typing styles, in the order of the values that the typing style preference stores.
 */
public final class TypingStyleOption {

    private static final TypingStyleOption sInstance = new TypingStyleOption();

    private final TypingStyle[] mModes = {
        new TypingStyle("pref_typing_style_careful"),
        new TypingStyle("pref_typing_style_fast"),
        new TypingStyle("pref_typing_style_correction"),
    };

    public static TypingStyleOption getInstance(Context context) {
        return sInstance;
    }

    public TypingStyle getMode(int value) {
        return mModes[value];
    }
}
