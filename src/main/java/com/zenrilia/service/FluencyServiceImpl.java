/*
 * The app's prediction service: holds the predictor loaded from the enabled language packs, and
 * the layout manager over those packs. Bound through FluencyServiceProxy.
 */
package com.zenrilia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.inject.Injector;
import com.zenrilia.service.report.StatsSender;

import roboguice.application.RoboApplication;

public class FluencyServiceImpl extends Service {

    public static final String ACTION_RELOAD = "com.zenrilia.service.action.RELOAD";
    /** A usage report from StatsSenderJob, posted by StatsSender. */
    public static final String ACTION_REPORT_TO_HERODITUS = "com.zenrilia.service.action.REPORT_TO_HERODITUS";

    public final class LocalBinder extends Binder {
        public FluencyServiceImpl getService() {
            return FluencyServiceImpl.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private LanguagePackManager mLanguagePackManager;
    private LayoutManager mLayoutManager;
    private Predictor mPredictor;

    @Override
    public void onCreate() {
        super.onCreate();
        Injector injector = ((RoboApplication) getApplication()).getInjector();
        mLanguagePackManager = injector.getInstance(LanguagePackManager.class);
        mLayoutManager = new LayoutManager(mLanguagePackManager);
        mPredictor = injector.getInstance(Predictor.class);
        reload();
    }

    /** Loads the enabled packs again, after a pack was downloaded, enabled, disabled or deleted. */
    public void reload() {
        mLanguagePackManager.onCreate();
        mPredictor.load(mLanguagePackManager.getEnabledLanguagePacks());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RELOAD.equals(intent.getAction())) {
            reload();
        } else if (intent != null && ACTION_REPORT_TO_HERODITUS.equals(intent.getAction())) {
            ((RoboApplication) getApplication()).getInjector().getInstance(StatsSender.class)
                    .reportToHeroditus(this, intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public Predictor getPredictor() {
        return mPredictor;
    }

    public LayoutManager getLayoutManager() {
        return mLayoutManager;
    }
}
