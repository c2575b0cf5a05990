package com.zenrilia.service.personalize;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the switch for the remote personalizers; PersonalizerService reads it when it starts and
 * marks them busy while it is off.
 */
public class PersonalizationToggleReceiver {

    static final String PREF_ENABLED = "personalization_enabled";

    public void disablePersonalization(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ENABLED, false).apply();
    }
}
