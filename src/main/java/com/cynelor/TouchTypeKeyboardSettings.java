package com.cynelor;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynelor.installer.InstallerEula;
import com.cynelor.installer.InstallerSmsService;
import com.cynelor.preferences.TouchTypePreferences;

/**
 * The main settings screen, the app's launcher entry: it opens the other settings screens and
 * counts each opening in the usage statistics. Until the EULA is accepted it starts the EULA
 * first; accepting it starts learning from sent SMS, dismissing it closes the app.
 */
@SuppressWarnings("deprecation")
public class TouchTypeKeyboardSettings extends PreferenceActivity {

    private static final int REQUEST_EULA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        TouchTypePreferences prefs = TouchTypePreferences.getInstance(this);
        prefs.getTouchTypeStats().settingsOpened();
        prefs.saveTouchTypeStats();
        if (!prefs.isEulaAccepted()) {
            startActivityForResult(new Intent(this, InstallerEula.class), REQUEST_EULA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_EULA) {
            return;
        }
        if (resultCode == RESULT_OK) {
            TouchTypePreferences.getInstance(this).setEulaAccepted();
            startService(new Intent(this, InstallerSmsService.class));
        } else {
            finish();
        }
    }
}
