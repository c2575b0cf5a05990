package com.cynelor.swiftkey.phone.trial;

/**
 * Phone specific usage preference activity
 */
public class UsagePreferenceActivity extends
    com.cynelor.UsagePreferenceActivity {
}
