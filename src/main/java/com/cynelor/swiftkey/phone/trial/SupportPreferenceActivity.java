package com.cynelor.swiftkey.phone.trial;

/**
 * Phone specific support preference activity
 */
public class SupportPreferenceActivity extends
    com.cynelor.SupportPreferenceActivity {
}
