package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The arrows row, the hardware keyboard's space bar and the swipe distance.
 */
@SuppressWarnings("deprecation")
public class KeyboardPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_keyboard);
    }
}
