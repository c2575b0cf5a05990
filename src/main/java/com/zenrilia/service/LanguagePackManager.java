/*
 * Finds the language packs downloaded into the app's files, tells which of them the user has
 * enabled (a disabled pack's id is kept in the shared preference disabled_languages), and
 * downloads packs from the language-pack server.
 */
package com.zenrilia.service;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cynelor.preferences.TouchTypePreferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.zenrilia.service.util.SerializableNameValuePair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;

/**
 * Guice makes one instance for the app, which FluencyServiceImpl and ManagerActivity share;
 * mDownloaded is guarded by this object's lock.
 */
@Singleton
public class LanguagePackManager {

    private static final String TAG = "LanguagePackManager";
    static final String PREF_DISABLED = "disabled_languages";
    /**
     * These files are fetched for each pack in this order, and a download succeeds only when all
     * of them have arrived.
     */
    private static final String[] PACK_FILES = { "pack.properties", "words.txt" };

    private final Application mContext;
    private final Vector<LanguagePack> mDownloaded = new Vector<LanguagePack>();

    @Inject
    public LanguagePackManager(Application context) {
        mContext = context;
        // The constructor scans once, so the lists are filled before the first caller asks.
        onCreate();
    }

    public File getLanguagesDirectory() {
        return new File(mContext.getFilesDir(), "languages");
    }

    /** Reads again which packs are in the app's files. */
    public synchronized void onCreate() {
        mDownloaded.clear();
        // listFiles gives null when the languages folder does not exist yet, which leaves the list
        // empty.
        File[] dirs = getLanguagesDirectory().listFiles();
        if (dirs == null) {
            return;
        }
        // Sorting by path keeps the packs in id order, such as de before en before fr, and
        // LayoutManager and the list screen follow that order.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            try {
                // A plain file or a folder without pack.properties throws here and is logged and
                // skipped, so one bad entry doesn't stop the scan.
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
        // A copy is taken under the lock, so callers can iterate while onCreate refills
        // mDownloaded on another thread.
        return new Vector<LanguagePack>(mDownloaded);
    }

    public boolean isEnabled(LanguagePack pack) {
        // With no preference saved the set is empty, so every pack counts as enabled, and a newly
        // downloaded pack starts out enabled.
        return !prefs().getStringSet(PREF_DISABLED, new HashSet<String>()).contains(pack.getID());
    }

    public void setEnabled(LanguagePack pack, boolean enabled) {
        // The stored set is copied before it is changed, because the set that getStringSet returns
        // must not be modified; commit writes synchronously.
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

    /** Ids and names of the packs that the language-pack server offers, one "id<TAB>name" a line. */
    public Map<String, String> getAvailableLanguagePacks() throws IOException {
        Map<String, String> packs = new LinkedHashMap<String, String>();
        String list = new HttpDownload().fetch(getServerUrl() + "/packs");
        // A line without a tab is skipped, and the limit of 2 lets a name contain tabs; a repeated
        // id keeps its first position but takes the last name.
        for (String line : list.split("\n")) {
            String[] fields = line.split("\t", 2);
            if (fields.length == 2) {
                packs.put(fields[0], fields[1]);
            }
        }
        return packs;
    }

    private String getServerUrl() {
        return TouchTypePreferences.getInstance(mContext).getServerUrl();
    }

    /**
     * Downloads a pack's files into a folder of the cache and moves it among the packs once all
     * arrived; whenDone runs on the download thread afterwards.
     */
    public Downloader download(final String id, final Runnable whenDone) {
        Downloader downloader = new Downloader() {
            @Override
            protected void onDownload(HttpDownload httpDownload) {
                File temporary = new File(mContext.getCacheDir(), "download-" + id);
                try {
                    // Clears anything an earlier failed run left in the cache folder, so old files
                    // don't mix with new ones.
                    FileUtils.deleteDirectory(temporary);
                    for (String file : PACK_FILES) {
                        httpDownload.fetch(getServerUrl() + "/packs/" + id + "/" + file,
                                new File(temporary, file));
                    }
                    // An existing pack with the same id is deleted and replaced only after every
                    // file has arrived, so a failed download leaves the installed pack untouched.
                    File target = new File(getLanguagesDirectory(), id);
                    FileUtils.deleteDirectory(target);
                    FileUtils.moveDirectory(temporary, target);
                    setSuccess(true);
                } catch (IOException e) {
                    LogUtil.e(TAG, "Could not download " + id + ": " + e.getMessage());
                    // On failure the partial folder is removed and setSuccess is not called.
                    FileUtils.deleteQuietly(temporary);
                }
                // The list is rescanned in both cases before whenDone runs, so the callback sees
                // the new pack.
                onCreate();
                whenDone.run();
            }
        };
        downloader.download();
        return downloader;
    }

    /** Adds the number of words that each enabled pack and the user model hold. */
    public void gatherUserModelStats(ArrayList<NameValuePair> stats) {
        for (LanguagePack pack : getEnabledLanguagePacks()) {
            try {
                // Each pack's word file is read in full just to count its lines, and a pack that
                // can't be read is left out of the stats.
                stats.add(new SerializableNameValuePair("words_" + pack.getID(),
                        Integer.toString(pack.getWords().size())));
            } catch (IOException e) {
                LogUtil.w(TAG, "Could not read " + pack.getID());
            }
        }
        // File.length gives 0 when no user model has been saved yet.
        File userModel = new File(mContext.getFilesDir(), Predictor.USER_MODEL_FILE);
        stats.add(new SerializableNameValuePair("user_model_size", Long.toString(userModel.length())));
    }
}
