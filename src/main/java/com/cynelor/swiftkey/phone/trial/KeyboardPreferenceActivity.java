package com.cynelor.swiftkey.phone.trial;

/**
 * Settings class for the keyboard keys etc on phone layouts
 */
public class KeyboardPreferenceActivity extends
    com.cynelor.KeyboardPreferenceActivity {
}
