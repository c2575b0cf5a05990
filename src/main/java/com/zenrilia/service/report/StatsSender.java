/*
 * Collects usage statistics as name/value pairs and posts them asynchronously through the inner
 * AsyncStatsDispatcher. A report starts from an Intent whose listed keys become pairs; language
 * pack details and the installation id are then appended before dispatch. The dispatcher's
 * callbacks route back to the outer class, where a transient failure stores the batch in the
 * injected stats cache. When a connection becomes available, each cached batch is dispatched
 * again.
 */
package com.zenrilia.service.report;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.zenrilia.service.InstallationId;
import com.zenrilia.service.LanguagePackManager;
import com.zenrilia.service.receiver.ConnectivityListener;
import com.zenrilia.service.receiver.ConnectivityReceiver;
import com.zenrilia.service.util.DataCache;
import com.zenrilia.service.util.SerializableNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

/**
 * Guice singleton scope gives one instance per injector, so the constructor registers only one
 * listener and creates only one dispatcher.
 */
@Singleton
public class StatsSender implements ConnectivityListener {

    private static final String TAG = StatsSender.class.getSimpleName();
    
    private final LanguagePackManager languagePackManager;
    /**
     * Filled only by onFailure and drained in handleConnectionAvailable.
     */
    private final DataCache<ArrayList<NameValuePair>> statsCache;
    private final AsyncStatsDispatcher asyncStatsDispatcher;

    @Inject public StatsSender(LanguagePackManager languagePackManager, 
                               @Named("StatsCache") DataCache<ArrayList<NameValuePair>> statsCache) {
        this.asyncStatsDispatcher = new AsyncStatsDispatcher();
        this.languagePackManager = languagePackManager;
        this.statsCache = statsCache;
        // Registers this object so that handleConnectionAvailable runs when the receiver reports a
        // connection.
        ConnectivityReceiver.addListener(this);
    }

    @Override
    public void handleConnectionAvailable() {
        // Every batch the cache returns is sent again. A batch that fails transiently again goes
        // back into the cache through onFailure.
        for (ArrayList<NameValuePair> cachedStats : statsCache.removeCached()) {
            dispatchStats(cachedStats);
        }
    }

    void dispatchStats(ArrayList<NameValuePair> stats) {
        asyncStatsDispatcher.handle(stats);
    }

    public void reportToHeroditus(Context context, Intent intent) {
        ArrayList<NameValuePair> userStatsNVP = new ArrayList<NameValuePair>();
        // The intent must carry a "keys" string list. Each key names a string extra, and a key
        // with no such extra gives a pair with a null value.
        for (String key : intent.getStringArrayListExtra("keys")) {
            userStatsNVP.add(new SerializableNameValuePair(key, intent.getStringExtra(key)));
        }

        addLanguageInformation(context, userStatsNVP);

        dispatchStats(userStatsNVP);
    }

    /**
     * Appends to the caller's list in place, in this order: user model stats, the installation id,
     * then two JSON-array strings of pack IDs.
     */
    void addLanguageInformation(final Context context, final ArrayList<NameValuePair> stats) {

        languagePackManager.gatherUserModelStats(stats);

        stats.add(new SerializableNameValuePair("swiftkey_install_id", 
                  InstallationId.getId(context)));

        Vector<String> languageModelsEnabled = languagePackManager.getEnabledLanguagePackIDs();
        // JSONArray renders the vector as one string; for example, IDs a and b become ["a","b"].
        stats.add(new SerializableNameValuePair("language_models_enabled", 
                  new JSONArray(languageModelsEnabled).toString()));
                                                
        Vector<String> languageModelsInstalled = languagePackManager.getDownloadedLanguagePackIDs();
        stats.add(new SerializableNameValuePair("language_models_installed",
                  new JSONArray(languageModelsInstalled).toString()));
    }

    private void cacheStats(ArrayList<NameValuePair> stats) {
        statsCache.cache(stats);
    }

    /** BEGIN: AsyncHttpPostExecutor callbacks **/
    
    void onSuccess(ArrayList<NameValuePair> item) {
    }

    void onFailure(ArrayList<NameValuePair> item) {
        // Transient failure: keep the stats to resend when a connection is available
        cacheStats(item);
    }

    /**
     * Like onSuccess, this leaves the batch out of the cache, so it is not retried.
     */
    void onPermanentFailure(ArrayList<NameValuePair> item) {
    }

    /** END: AsyncHttpPostExecutor callbacks **/

    final class AsyncStatsDispatcher extends AsyncHttpPostExecutor<ArrayList<NameValuePair>> {

        /**
         * The single endpoint used for every batch, passed to the base executor.
         */
        private static final String HERODITUS_URL = "http://stats.example/report/stats";

        public AsyncStatsDispatcher() {
            super(HERODITUS_URL);
        }

        /**
         * The batch is already a pair list, so it is posted as it is.
         */
        @Override
        public List<NameValuePair> asNameValuePairList(ArrayList<NameValuePair> item) {
            return item;
        }

        @Override
        protected void onSuccess(ArrayList<NameValuePair> item) {
            StatsSender.this.onSuccess(item);
        }

        @Override
        protected void onFailure(ArrayList<NameValuePair> item) {
            StatsSender.this.onFailure(item);
        }

        @Override
        protected void onPermanentFailure(ArrayList<NameValuePair> item) {
            StatsSender.this.onPermanentFailure(item);
        }
    }
}
