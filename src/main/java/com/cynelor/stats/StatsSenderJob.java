/*
 * Gathers usage statistics, settings and device details into a report and hands it to
 * FluencyServiceImpl as a service intent. reportToHeroditus creates a fresh Intent and key list,
 * then calls a series of add methods. Each of them goes through addExtraData, so every value
 * becomes a string extra and its key is recorded. The collected key list is attached as the "keys"
 * extra last, so it names every report field, and the intent is sent with startService. The intent
 * and keys fields are only valid during a reportToHeroditus call, and the add methods rely on them
 * having been created first.
 */
package com.cynelor.stats;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cynelor.licensing.FloatingLicense;
import com.cynelor.licensing.StorageSDCard;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.preferences.TypingStyle;
import com.cynelor.preferences.TypingStyleOption;
import com.cynelor.util.EnvironmentInfoUtil;
import com.zenrilia.service.FluencyServiceImpl;
import com.zenrilia.service.LogUtil;
import com.zenrilia.service.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;

/**
 * Creates the extra data for the report intent, then passes the intent onto the
 * {@link FluencyServiceImpl} to be sent to Heroditus
 */
public final class StatsSenderJob {
    /**
     * Per-report state, replaced at the start of each reportToHeroditus call; addExtraData writes
     * to both.
     */
    private Intent intent;
    private ArrayList<String> keys;

    private static final String TAG = "StatsSenderJob";

    /**
     * Creates extra data and sends it to Heroditus in an intent
     */
    public void reportToHeroditus(Context context) {
        // Both the intent and the key list must exist before any add method runs, because
        // addExtraData writes straight into them.
        intent = new Intent(FluencyServiceImpl.ACTION_REPORT_TO_HERODITUS);
        keys = new ArrayList<String>();
        addHeroditusTags(context);
        addTimestampTag();
        addEnvironmentTags(context);
        addPreferencesTags(context);
        addTypingStatsTags(context);
        addAppUsageStatsTags(context);
        addImeiTag(context);
        addLicenceTag(context);
        // setClass makes the intent explicit, aimed at FluencyServiceImpl in this package.
        intent.setClass(context, FluencyServiceImpl.class);
        // Attached after all data so the list is complete; the receiver can use it to tell report
        // fields from other extras.
        intent.putExtra("keys", keys);
        context.startService(intent);
    }

    /**
     * Adds the tags from the "heroditus_tags" array resource, if present, to
     * the Heroditus report
     * 
     * @param context
     */
    private void addHeroditusTags(Context context) {
        // getIdentifier returns 0 when the app has no such array resource, in which case no tag
        // field is added.
        int resId = context.getResources().getIdentifier("heroditus_tags",
                "array", context.getPackageName());
        if (resId != 0) {
            String[] tags = context.getResources().getStringArray(resId);

            // The tags are sent as one JSON array string, e.g. tags a and b become ["a","b"].
            addExtraData("heroditus_tags", new JSONArray(Arrays.asList(tags))
                    .toString());
        }
    }

    /**
     * Adds timestamp tag to Heroditus report
     */
    private void addTimestampTag() {
        // Milliseconds since the epoch, as a decimal string.
        addExtraData("timestamp", Long.toString(new Date().getTime()));
    }

    /**
     * Adds environment information to Heroditus report
     * 
     * @param context
     */
    private void addEnvironmentTags(Context context) {
        addExtraData("version_name", EnvironmentInfoUtil
                .getPackageInfo(context).versionName);
        addExtraData("package_name", EnvironmentInfoUtil
                .getPackageInfo(context).packageName);
        addExtraData("fingerprint", Build.FINGERPRINT);
        addExtraData("model", Build.MODEL);

        // Language and country come from the current resource configuration locale; country can be
        // empty for a language-only locale.
        String language = context.getResources().getConfiguration().locale
                .getLanguage();
        addExtraData("pref_locale_language", language);

        final String country = context.getResources().getConfiguration().locale
                .getCountry();
        addExtraData("pref_locale_country", country);

        // DEFAULT_INPUT_METHOD holds the component name of the selected input method; a null
        // result is passed through unchanged.
        String ime = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        addExtraData("ime", ime);
    }
    

    /**
     * Adds preference settings to the Heroditus report
     * 
     * @param context
     */
    private void addPreferencesTags(Context context) {
        TouchTypePreferences prefs = TouchTypePreferences.getInstance(context);

        addExtraData("pref_typing_style", getTypingStyle(prefs,
                context));

        addExtraData("pref_typing_style_autocomplete",
                getAutocompleteMode(prefs));

        addExtraData("pref_keyboard_spacebar_default", Boolean
                .toString(prefs.isHardKeyboardSpacebarDisabled()));

        addExtraData("android_market_referral_data",
                getReferralData(prefs));
    }

    /**
     * Adds typing stats to the Heroditus report
     * 
     * @param context
     */
    private void addTypingStatsTags(Context context) {
        // Reads the stats snapshot held by the preferences; each counter is sent as a decimal
        // string.
        final TouchTypePreferences prefs = TouchTypePreferences
                .getInstance(context);

        final TouchTypeStats stats = prefs.getTouchTypeStats();

        addExtraData("entered_characters", Integer.toString(stats
                .getEnteredCharacters()));

        addExtraData("keystrokes", Integer
                .toString(stats.getKeyStrokes()));

        addExtraData("backspace_presses", Integer.toString(stats
                .getBackspacePresses()));

        addExtraData("swipeleft_uses", Integer.toString(stats
                .getSwipeleftUses()));

        addExtraData("words_predicted", Integer.toString(stats
                .getWordsPredicted()));

        // The words_completed field is filled from getWordsCorrected, which returns the
        // wordsCompleted counter.
        addExtraData("words_completed", Integer.toString(stats
                .getWordsCorrected()));
    }

    /**
     * Adds statistics based on the frequency with which the apps features are
     * used to the Heroditus report
     * 
     * @param context
     */
    private void addAppUsageStatsTags(Context context) {
        final TouchTypePreferences prefs = TouchTypePreferences
                .getInstance(context);

        final TouchTypeStats stats = prefs.getTouchTypeStats();

        addExtraData("settings_opens", Integer.toString(stats
                .getSettingsOpens()));
        addExtraData("keyboard_opens", Integer.toString(stats
                .getKeyboardOpens()));
        addExtraData("predictions_opens", Integer.toString(stats
                .getPredictionsOpens()));
    }

    /**
     * Attempts to grab a hashed (SHA-1) form of the IMEI for inclusion in
     * the Heroditus report, falling back to the ANDROID_ID
     * 
     * @param context
     */
    private void addImeiTag(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            final String deviceid = telephonyManager.getDeviceId();
            // A non-empty device ID is hashed; otherwise the code tries ANDROID_ID instead.
            if (!TextUtils.isEmpty(deviceid)) {
                /* Convert to SHA-1 hash to store. */
                final MessageDigest md = MessageDigest.getInstance("SHA-1");
                // getBytes uses the platform default charset; the digest is turned into text by
                // StringUtil.digestToString.
                md.update(deviceid.getBytes());

                final String digest = StringUtil
                        .digestToString(md.digest());
                addExtraData("device_id", digest);
            } else {
                // ANDROID_ID is read only on API level 8 or later; on older devices without a
                // device ID, no device_id field is sent.
                if (Build.VERSION.SDK_INT >= 8) {
                    final String device_id = Settings.Secure.getString(context
                            .getContentResolver(), Settings.Secure.ANDROID_ID);

                    if (!TextUtils.isEmpty(device_id)) {
                        /*
                         * We'll just send the android_id 'as is', without being
                         * hashed
                         */
                        addExtraData("device_id", device_id);
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // On either exception no device_id field is added, but the rest of the report is still
            // sent.
            LogUtil.w(TAG, "SHA-1 algorithm not found for hashing IMEI");
        } catch (SecurityException e) {
            LogUtil.w(TAG, "Denied READ_PHONE_STATE permission to read IMEI");
        }
    }

    /**
     * Attempts to read the SD card to determine whether the use of the free
     * trial has started, and if so, when
     * 
     * @param context
     */
    private void addLicenceTag(Context context) {
        StorageSDCard sSDCard = new StorageSDCard(context
                .getApplicationContext());
        final FloatingLicense floatingLicense = sSDCard.getLicense();
        // A null licence means no trial record was read, which is reported as trial_installed "0".
        if (floatingLicense != null) {
            // trial_since is the licence start date in epoch milliseconds.
            addExtraData("trial_since", Long.valueOf(
                    floatingLicense.getStartDate().getTime()).toString());
            addExtraData("trial_installed", "1");
        } else {
            addExtraData("trial_installed", "0");
        }
    }

    /**
     * Returns the autocompletion mode which the user has chosen
     * 
     * @param prefs
     * @return
     */
    private String getAutocompleteMode(TouchTypePreferences prefs) {
        String autoCompleteMode = null;

        // Values 0, 1 and 2 map to the three names; any other value leaves the result null, which
        // is then put as a null extra.
        switch (prefs.getAutoCompleteMode()) {
        case 0:

            autoCompleteMode = "AUTOCOMPLETEMODE_DISABLED";
            break;

        case 1:

            autoCompleteMode = "AUTOCOMPLETEMODE_ENABLED_WHEN_WORD_STARTED";
            break;

        case 2:

            autoCompleteMode = "AUTOCOMPLETEMODE_ENABLED_WITH_AUTOSELECT";
            break;
        }

        return autoCompleteMode;
    }

    /**
     * Gets the user's typing mode preference
     * 
     * @param prefs
     * @param context
     * @return
     */
    private String getTypingStyle(TouchTypePreferences prefs, Context context) {
        String typingStyle = null;

        // The stored typing-style value is resolved to a TypingStyle option and matched by its
        // preference key.
        TypingStyle style = TypingStyleOption.getInstance(context)
                .getMode(prefs.getTypingStyle());

        // A key that matches none of the three strings yields null.
        if ("pref_typing_style_careful".equals(style.getKey())) {
            typingStyle = "TYPING_STYLE_CAREFUL";
        } else if ("pref_typing_style_fast".equals(style.getKey())) {
            typingStyle = "TYPING_STYLE_FAST";
        } else if ("pref_typing_style_correction"
                .equals(style.getKey())) {
            typingStyle = "TYPING_STYLE_CORRECTION";
        }

        return typingStyle;
    }

    /**
     * Gets the referral data from the preferences
     * 
     * @param prefs
     * @return the referral data, or an empty string if there is none
     */
    private String getReferralData(TouchTypePreferences prefs) {
        final String referraldata = prefs.getReferralData();

        // Null is replaced by "" so the referral field always holds a string.
        return referraldata != null ? referraldata : "";
    }

    /**
     * Adds an extra key-value pair of data to the Heroditus report
     * 
     * @param key
     * @param value
     */
    private void addExtraData(final String key, final String value) {
        // putExtra replaces a repeated key, but keys.add would list it twice; here each key is
        // added at most once per report.
        intent.putExtra(key, value);
        keys.add(key);
    }
}
