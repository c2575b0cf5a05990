package com.cynelor.preferences;

/**
 * One typing style that the user can choose, named by its preference key.
 */
public final class TypingStyle {

    private final String mKey;

    TypingStyle(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
