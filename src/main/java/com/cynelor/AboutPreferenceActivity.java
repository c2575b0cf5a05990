package com.cynelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynelor.util.EnvironmentInfoUtil;

/**
 * Shows the app's version and opens the licence agreement to read.
 */
@SuppressWarnings("deprecation")
public class AboutPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_about);
        findPreference("about_version").setSummary(EnvironmentInfoUtil.getPackageInfo(this).versionName);
    }
}
