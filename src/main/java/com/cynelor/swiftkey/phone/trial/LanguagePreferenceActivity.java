package com.cynelor.swiftkey.phone.trial;

/**
 * Phone specific language preferences activity
 */
public class LanguagePreferenceActivity extends
    com.cynelor.LanguagePreferenceActivity {
}
