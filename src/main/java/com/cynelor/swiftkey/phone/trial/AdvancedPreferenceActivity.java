package com.cynelor.swiftkey.phone.trial;

/**
 * Phone specific advanced preference activity
 */
public class AdvancedPreferenceActivity extends
    com.cynelor.AdvancedPreferenceActivity {
}
