/*
 * Robolectric tests of the keyboard's settings screens. Each test opens the main settings activity
 * and clicks its rows, building each started activity from the recorded intent. It then checks
 * what the choices change in the stored preferences and in a keyboard started afterwards. Before
 * each test the preferences singleton is rebuilt with the EULA accepted, so the main screen's rows
 * open subscreens rather than the licence screen.
 */
package com.cynelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.swiftkey.phone.trial.TouchTypeKeyboardSettings;
import com.cynelor.swiftkey.phone.trial.UsagePreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

    @Before
    public void freshPreferences() {
        // Clearing the cached singleton through reflection makes the next getInstance build a new
        // one, so state held by an earlier test's instance does not carry over.
        ReflectionHelpers.setStaticField(TouchTypePreferences.class, "sInstance", null);
        // Without an accepted EULA the first activity the settings screen starts is the licence
        // screen, and the click-through tests would pick up that intent instead.
        TouchTypePreferences.getInstance(RuntimeEnvironment.getApplication()).setEulaAccepted();
    }

    /**
     * Builds the activity named by an intent that a settings screen started, passing the intent
     * through so the activity sees its extras. asSubclass throws ClassCastException if the target
     * is not a PreferenceActivity.
     */
    private PreferenceActivity open(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return (PreferenceActivity) Robolectric.buildActivity(type.asSubclass(PreferenceActivity.class),
                intent).setup().get();
    }

    @Test
    public void mainScreenOpensTheSevenScreensAndCountsOpenings() throws Exception {
        PreferenceActivity settings = Robolectric.setupActivity(TouchTypeKeyboardSettings.class);
        assertEquals(7, settings.getPreferenceScreen().getPreferenceCount());
        for (int i = 0; i < 7; i++) {
            // Clicking row i with null views runs the screen's own click handling, which the
            // shadow records as a started activity. getNextStartedActivity consumes it, so the
            // next round of the loop sees only the next row's intent.
            settings.getPreferenceScreen().onItemClick(null, null, i, 0);
            PreferenceActivity screen = open(shadowOf(settings).getNextStartedActivity());
            assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
        }
        // The expected count is 1 after one main screen and seven subscreens, so opening
        // subscreens must not add to it.
        assertEquals(1, TouchTypePreferences.getInstance(settings).getTouchTypeStats().getSettingsOpens());
    }

    @Test
    public void changedSettingsReachTheKeyboard() throws Exception {
        PreferenceActivity settings = Robolectric.setupActivity(TouchTypeKeyboardSettings.class);
        // Rows 0, 1 and 2 are the screens that hold the arrows, long-press timeout and typing
        // style preferences, in that order.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        ((CheckBoxPreference) open(shadowOf(settings).getNextStartedActivity())
                .findPreference("pref_arrows")).setChecked(true);
        settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
        ((ListPreference) open(shadowOf(settings).getNextStartedActivity())
                .findPreference("pref_long_press_timeout")).setValue("800");
        settings.getPreferenceScreen().onItemClick(null, null, 2, 0);
        ((ListPreference) open(shadowOf(settings).getNextStartedActivity())
                .findPreference("pref_typing_style")).setValue("0");

        TouchTypePreferences prefs = TouchTypePreferences.getInstance(settings);
        assertEquals(0, prefs.getTypingStyle());
        // The keyboard is started only after the choices are stored, and the chosen 800 is read
        // back from the view's LONGPRESS_TIMEOUT field.
        KeyboardHarness k = new KeyboardHarness().start();
        k.key(-21);
        assertEquals(800, (int) ReflectionHelpers.getField(k.keyboardView, "LONGPRESS_TIMEOUT"));
    }

    @Test
    public void usageScreenShowsTheCountsOfTyping() {
        KeyboardHarness k = new KeyboardHarness().start();
        // Typing "abc" in one started keyboard is three keystrokes and one keyboard open, which
        // the usage screen shows as the summaries "3" and "1".
        k.type("abc");
        PreferenceActivity usage = Robolectric.setupActivity(UsagePreferenceActivity.class);
        assertEquals("3", usage.findPreference("usage_keystrokes").getSummary());
        assertEquals("1", usage.findPreference("usage_keyboard_opens").getSummary());
    }
}
