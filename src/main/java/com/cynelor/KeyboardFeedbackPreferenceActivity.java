/*
 * Loads the key preview and long-press delay settings screen from its preferences XML, with no
 * further code of its own.
 */
package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Key previews and the long-press delay.
 */
@SuppressWarnings("deprecation")
public class KeyboardFeedbackPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_keyboard_feedback);
    }
}
