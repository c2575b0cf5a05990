/*
 * Finds the language packs downloaded into the app's files, tells which of them the user has
 * enabled (a disabled pack's id is kept in the shared preference disabled_languages), and
 * downloads packs from the language-pack server.
 */
package com.zenrilia.service;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.zenrilia.service.util.SerializableNameValuePair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.http.NameValuePair;

@Singleton
public class LanguagePackManager {

    private static final String TAG = "LanguagePackManager";
    static final String PREF_DISABLED = "disabled_languages";

    private final Application mContext;
    private final Vector<LanguagePack> mDownloaded = new Vector<LanguagePack>();

    @Inject
    public LanguagePackManager(Application context) {
        mContext = context;
        onCreate();
    }

    public File getLanguagesDirectory() {
        return new File(mContext.getFilesDir(), "languages");
    }

    /** Reads again which packs are in the app's files. */
    public synchronized void onCreate() {
        mDownloaded.clear();
        File[] dirs = getLanguagesDirectory().listFiles();
        if (dirs == null) {
            return;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            try {
                mDownloaded.add(new LanguagePack(dir));
            } catch (IOException e) {
                LogUtil.w(TAG, "Not a language pack: " + dir);
            }
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public synchronized Vector<LanguagePack> getDownloadedLanguagePacks() {
        return new Vector<LanguagePack>(mDownloaded);
    }

    public boolean isEnabled(LanguagePack pack) {
        return !prefs().getStringSet(PREF_DISABLED, new HashSet<String>()).contains(pack.getID());
    }

    public void setEnabled(LanguagePack pack, boolean enabled) {
        Set<String> disabled = new HashSet<String>(prefs().getStringSet(PREF_DISABLED, new HashSet<String>()));
        if (enabled) {
            disabled.remove(pack.getID());
        } else {
            disabled.add(pack.getID());
        }
        prefs().edit().putStringSet(PREF_DISABLED, disabled).commit();
    }

    public Vector<LanguagePack> getEnabledLanguagePacks() {
        Vector<LanguagePack> enabled = new Vector<LanguagePack>();
        for (LanguagePack pack : getDownloadedLanguagePacks()) {
            if (isEnabled(pack)) {
                enabled.add(pack);
            }
        }
        return enabled;
    }

    public Vector<String> getEnabledLanguagePackIDs() {
        Vector<String> ids = new Vector<String>();
        for (LanguagePack pack : getEnabledLanguagePacks()) {
            ids.add(pack.getID());
        }
        return ids;
    }

    public Vector<String> getDownloadedLanguagePackIDs() {
        Vector<String> ids = new Vector<String>();
        for (LanguagePack pack : getDownloadedLanguagePacks()) {
            ids.add(pack.getID());
        }
        return ids;
    }

    /** Adds the number of words that each enabled pack and the user model hold. */
    public void gatherUserModelStats(ArrayList<NameValuePair> stats) {
        for (LanguagePack pack : getEnabledLanguagePacks()) {
            try {
                stats.add(new SerializableNameValuePair("words_" + pack.getID(),
                        Integer.toString(pack.getWords().size())));
            } catch (IOException e) {
                LogUtil.w(TAG, "Could not read " + pack.getID());
            }
        }
        File userModel = new File(mContext.getFilesDir(), Predictor.USER_MODEL_FILE);
        stats.add(new SerializableNameValuePair("user_model_size", Long.toString(userModel.length())));
    }
}
