/*
 * Loads the language screen from its preferences XML, which holds the entry that opens the
 * language manager.
 */
package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Opens the language manager.
 */
@SuppressWarnings("deprecation")
public class LanguagePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_language);
    }
}
