package com.cynelor.swiftkey.phone.trial;

/**
 * Phone specific about preference activity
 */
public class AboutPreferenceActivity extends
    com.cynelor.AboutPreferenceActivity {
}
