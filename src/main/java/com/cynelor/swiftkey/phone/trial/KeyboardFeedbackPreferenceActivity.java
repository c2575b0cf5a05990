package com.cynelor.swiftkey.phone.trial;

/**
 * Phone specific settings for keyboard feedback
 */
public class KeyboardFeedbackPreferenceActivity extends
    com.cynelor.KeyboardFeedbackPreferenceActivity {
}
