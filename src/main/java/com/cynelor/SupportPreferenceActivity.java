/*
 * Loads the support screen from its preferences XML, which holds the help entries, with no code of
 * its own.
 */
package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * How to get help with the keyboard.
 */
@SuppressWarnings("deprecation")
public class SupportPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_support);
    }
}
