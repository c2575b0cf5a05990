/*
 * Shows the typing and settings usage counters. The layout is built once in onCreate, and each
 * counter's summary is filled in from the stored TouchTypeStats every time the screen resumes.
 */
package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.stats.TouchTypeStats;

/**
 * Shows the usage counters that typing and the settings screens keep.
 */
@SuppressWarnings("deprecation")
public class UsagePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_usage);
    }

    /**
     * The counters are read in onResume rather than onCreate, so that coming back to this screen
     * after typing shows the current numbers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TouchTypeStats stats = TouchTypePreferences.getInstance(this).getTouchTypeStats();
        showCount("usage_keystrokes", stats.getKeyStrokes());
        showCount("usage_entered_characters", stats.getEnteredCharacters());
        showCount("usage_backspace_presses", stats.getBackspacePresses());
        showCount("usage_words_predicted", stats.getWordsPredicted());
        showCount("usage_words_completed", stats.getWordsCorrected());
        showCount("usage_keyboard_opens", stats.getKeyboardOpens());
        showCount("usage_settings_opens", stats.getSettingsOpens());
    }

    /**
     * The key must name a preference in prefs_usage, because findPreference returns null for an
     * unknown key and setSummary would then fail.
     */
    private void showCount(String key, int count) {
        findPreference(key).setSummary(Integer.toString(count));
    }
}
