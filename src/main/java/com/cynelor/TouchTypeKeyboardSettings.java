package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynelor.preferences.TouchTypePreferences;

/**
 * The main settings screen, the app's launcher entry: it opens the other settings screens and
 * counts each opening in the usage statistics.
 */
@SuppressWarnings("deprecation")
public class TouchTypeKeyboardSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        TouchTypePreferences prefs = TouchTypePreferences.getInstance(this);
        prefs.getTouchTypeStats().settingsOpened();
        prefs.saveTouchTypeStats();
    }
}
