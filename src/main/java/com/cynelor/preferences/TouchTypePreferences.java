/*
 * The app's settings and typing stats, read from and kept in the default shared preferences under
 * the keys that the preference screens write.
 */
package com.cynelor.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cynelor.R;
import com.cynelor.stats.TouchTypeStats;
import com.zenrilia.service.Layout;

/**
 * A single process-wide instance, built on the application context.
 */
public final class TouchTypePreferences {

    private static TouchTypePreferences sInstance;

    private final SharedPreferences mPrefs;
    private final String mDefaultServerUrl;
    /**
     * Stats are read from preferences once; the same object is then returned until the process
     * ends, and saveTouchTypeStats writes its counts back.
     */
    private TouchTypeStats mStats;

    private TouchTypePreferences(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mDefaultServerUrl = context.getString(R.string.server_url);
    }

    /**
     * Created lazily under a lock: the first caller's context supplies the application context,
     * and contexts passed later are ignored.
     */
    public static synchronized TouchTypePreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TouchTypePreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * These settings are stored as strings; a stored value that isn't an integer makes parseInt
     * throw NumberFormatException.
     */
    private int getInt(String key, String defaultValue) {
        return Integer.parseInt(mPrefs.getString(key, defaultValue));
    }

    /** 0 careful (no auto-commit), 1 fast, 2 correction. */
    public int getTypingStyle() {
        return getInt("pref_typing_style", "1");
    }

    /** 0 disabled, 1 enabled once a word is started, 2 enabled with auto-select on space. */
    public int getAutoCompleteMode() {
        return getInt("pref_typing_style_autocomplete", "1");
    }

    public boolean isHardKeyboardSpacebarDisabled() {
        return mPrefs.getBoolean("pref_keyboard_spacebar_default", false);
    }

    public String getReferralData() {
        return mPrefs.getString("android_market_referral_data", null);
    }

    public float getSwipeDistanceRatio() {
        // Stored as text as well; the default "0.25" is parsed to 0.25f, and text that isn't a
        // number makes parseFloat throw NumberFormatException.
        return Float.parseFloat(mPrefs.getString("pref_swipe_distance", "0.25"));
    }

    public boolean isArrowsEnabled() {
        return mPrefs.getBoolean("pref_arrows", false);
    }

    public int getLongPressTimeout() {
        return getInt("pref_long_press_timeout", "500");
    }

    public boolean isKeyPreviewsEnabled() {
        return mPrefs.getBoolean("pref_key_previews", true);
    }

    /** Base URL of the language-pack and report servers. */
    public String getServerUrl() {
        return mPrefs.getString("pref_server_url", mDefaultServerUrl);
    }

    public Layout getKeyboardLayout() {
        // The layout is stored by its id, 1 by default; setKeyboardLayout writes the same key.
        return Layout.get(mPrefs.getInt("pref_keyboard_layout", 1));
    }

    public void setKeyboardLayout(Layout layout) {
        // apply saves in the background and does not report failure.
        mPrefs.edit().putInt("pref_keyboard_layout", layout.getId()).apply();
    }

    public boolean isEulaAccepted() {
        return mPrefs.getBoolean("installer_eula_accepted", false);
    }

    public void setEulaAccepted() {
        mPrefs.edit().putBoolean("installer_eula_accepted", true).apply();
    }

    /**
     * Synchronized with saveTouchTypeStats, so the stats object is created only once even when
     * both run on different threads.
     */
    public synchronized TouchTypeStats getTouchTypeStats() {
        if (mStats == null) {
            mStats = new TouchTypeStats(mPrefs.getInt("stats_entered_characters", 0),
                    mPrefs.getInt("stats_keystrokes", 0), mPrefs.getInt("stats_backspace_presses", 0),
                    mPrefs.getInt("stats_swipeleft_uses", 0), mPrefs.getInt("stats_words_predicted", 0),
                    mPrefs.getInt("stats_words_completed", 0), mPrefs.getInt("stats_settings_opens", 0),
                    mPrefs.getInt("stats_keyboard_opens", 0), mPrefs.getInt("stats_predictions_opens", 0));
        }
        return mStats;
    }

    /**
     * All nine counters go into one edit, so they are saved together.
     */
    public synchronized void saveTouchTypeStats() {
        TouchTypeStats s = getTouchTypeStats();
        mPrefs.edit().putInt("stats_entered_characters", s.getEnteredCharacters())
                .putInt("stats_keystrokes", s.getKeyStrokes())
                .putInt("stats_backspace_presses", s.getBackspacePresses())
                .putInt("stats_swipeleft_uses", s.getSwipeleftUses())
                .putInt("stats_words_predicted", s.getWordsPredicted())
                .putInt("stats_words_completed", s.getWordsCorrected())
                .putInt("stats_settings_opens", s.getSettingsOpens())
                .putInt("stats_keyboard_opens", s.getKeyboardOpens())
                .putInt("stats_predictions_opens", s.getPredictionsOpens()).apply();
    }
}
