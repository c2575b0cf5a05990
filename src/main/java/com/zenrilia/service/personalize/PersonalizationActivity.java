package com.zenrilia.service.personalize;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynelor.R;

/**
 * The personalization screen: the sources to learn from, driven by
 * PersonalizationPreferenceConfiguration. From the installer it returns through its done button.
 */
@SuppressWarnings("deprecation")
public class PersonalizationActivity extends PreferenceActivity {

    private PersonalizationPreferenceConfiguration mConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personalizer_activity);
        addPreferencesFromResource(R.xml.prefs_personalize);
        mConfiguration = new PersonalizationPreferenceConfiguration(this);
        mConfiguration.setup(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mConfiguration.onStart();
    }

    @Override
    protected void onStop() {
        mConfiguration.onStop();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mConfiguration.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mConfiguration.onActivityResult(requestCode, resultCode, data);
    }
}
