/*
 * Lets one screen setup run whether the preference screen lives in a PreferenceActivity or a
 * PreferenceFragment. Each constructor keeps one host and leaves the other null, and each lookup
 * asks whichever host is set. Subclasses fill in setup.
 */
package com.cynelor.preferences;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Configures a preference screen whether it is shown by a PreferenceActivity or a
 * PreferenceFragment.
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceWrapper {

    private final PreferenceActivity mActivity;
    private final PreferenceFragment mFragment;

    public PreferenceWrapper(PreferenceActivity activity) {
        mActivity = activity;
        mFragment = null;
    }

    public PreferenceWrapper(PreferenceFragment fragment) {
        mActivity = null;
        mFragment = fragment;
    }

    public abstract void setup(PreferenceActivity activity);

    public Preference findPreference(CharSequence key) {
        return mActivity != null ? mActivity.findPreference(key) : mFragment.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mActivity != null ? mActivity.getPreferenceScreen() : mFragment.getPreferenceScreen();
    }

    /**
     * In fragment mode the fragment must be attached, since the context is reached through its
     * activity.
     */
    public Context getApplicationContext() {
        return mActivity != null ? mActivity.getApplicationContext()
                : mFragment.getActivity().getApplicationContext();
    }
}
