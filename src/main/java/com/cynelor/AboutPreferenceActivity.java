package com.cynelor;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the app's version and opens the licence agreement to read.
 */
@SuppressWarnings("deprecation")
public class AboutPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_about);
        try {
            findPreference("about_version").setSummary(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
    }
}
