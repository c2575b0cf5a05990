/*
 * Loads the typing style and auto-complete settings screen from its preferences XML, with no code
 * of its own beyond that.
 */
package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Typing style and auto-complete settings.
 */
@SuppressWarnings("deprecation")
public class AdvancedPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_advanced);
    }
}
