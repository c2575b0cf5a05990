/*
 * Runs the personalizers, which teach the predictor's user model from the user's own text: sent
 * SMS through SMSParser, and the remote sources through the personalization server, which answers
 * with the text of the signed-in account. It keeps each personalizer's state code (-1 busy,
 * 1 in progress, 2 failed, 3 done, 4 done with no messages) and last run; finished states and last
 * runs are written to its shared preferences by writeStoredState. The preference screen binds it
 * to read them; a personalizer is started with startService and the extras of startPersonalization.
 */
package com.zenrilia.service.personalize;

import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cynelor.R;
import com.cynelor.preferences.TouchTypePreferences;
import com.zenrilia.Sequence;
import com.zenrilia.service.FluencyServiceProxy;
import com.zenrilia.service.LogUtil;
import com.zenrilia.service.Predictor;
import com.zenrilia.service.PredictorNotReadyException;
import com.zenrilia.service.SMSParser;
import com.zenrilia.service.UserNotificationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import roboguice.application.RoboApplication;

public class PersonalizerService extends Service {

    private static final String TAG = "PersonalizerService";

    public static final int SMS_ID = 1;
    /** Preference key of each personalizer to its service id. */
    public static final Map<String, Integer> PERSONALIZERS;
    static {
        Map<String, Integer> personalizers = new HashMap<String, Integer>();
        personalizers.put("pref_personalize_sms", SMS_ID);
        personalizers.put("pref_personalize_mail", 2);
        personalizers.put("pref_personalize_social", 3);
        PERSONALIZERS = Collections.unmodifiableMap(personalizers);
    }

    static final String EXTRA_SERVICE_ID = "service_id";
    static final String EXTRA_SERVICE_NAME = "service_name";
    static final String EXTRA_PARAMS = "params";
    static final String EXTRA_FROM_INSTALLER = "from_installer";

    public class LocalBinder extends Binder {
        public PersonalizerService getService() {
            return PersonalizerService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    Context mContext;
    private SharedPreferences mStored;
    private final Map<Integer, Integer> mStates = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> mStatesToStore = new HashMap<Integer, Integer>();
    private final Map<Integer, Long> mLastRuns = new HashMap<Integer, Long>();
    private final FluencyServiceProxy mFluency = new FluencyServiceProxy() {
        @Override
        protected void onServiceConnected() {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mStored = getSharedPreferences("personalizers", MODE_PRIVATE);
        for (int id : PERSONALIZERS.values()) {
            mStates.put(id, mStored.getInt("state_" + id, 0));
            mLastRuns.put(id, mStored.getLong("last_run_" + id, 0));
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PersonalizationToggleReceiver.PREF_ENABLED, true)) {
            disableRemotePersonalizers();
        }
        mFluency.onCreate(this);
    }

    @Override
    public void onDestroy() {
        mFluency.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RunPersonalizer personalizer = new RunPersonalizer(intent);
        if (personalizer.mServiceId == SMS_ID) {
            personalizer.run();
        } else {
            new Thread(personalizer, personalizer.mServiceName).start();
        }
        return START_NOT_STICKY;
    }

    public synchronized int getPersonalizerState(int serviceId) {
        Integer state = mStates.get(serviceId);
        return state == null ? 0 : state;
    }

    public synchronized long getPersonalizerLastRun(int serviceId) {
        Long lastRun = mLastRuns.get(serviceId);
        return lastRun == null ? 0 : lastRun;
    }

    /** Sets a state; a stored one is also written by the next writeStoredState. */
    public synchronized void setPersonalizerState(int serviceId, int state, boolean store) {
        mStates.put(serviceId, state);
        if (store) {
            mStatesToStore.put(serviceId, state);
        }
    }

    public synchronized void setPersonalizerLastRun(int serviceId, long lastRun) {
        mLastRuns.put(serviceId, lastRun);
    }

    public synchronized void writeStoredState() {
        SharedPreferences.Editor editor = mStored.edit();
        for (Map.Entry<Integer, Integer> state : mStatesToStore.entrySet()) {
            editor.putInt("state_" + state.getKey(), state.getValue());
        }
        for (Map.Entry<Integer, Long> lastRun : mLastRuns.entrySet()) {
            editor.putLong("last_run_" + lastRun.getKey(), lastRun.getValue());
        }
        editor.apply();
    }

    public void setFailed(int serviceId) {
        setPersonalizerState(serviceId, 2, true);
        setPersonalizerLastRun(serviceId, System.currentTimeMillis());
        writeStoredState();
    }

    /** Marks the remote personalizers busy, which disables them on the screen. */
    public void disableRemotePersonalizers() {
        for (int id : PERSONALIZERS.values()) {
            if (id != SMS_ID) {
                setPersonalizerState(id, -1, false);
            }
        }
    }

    public void requestDataBackup() {
        new BackupManager(mContext).dataChanged();
    }

    public boolean isPredictorReady() {
        Predictor predictor = mFluency.getPredictor();
        return predictor != null && predictor.isReady();
    }

    public boolean clearLanguageData() {
        Predictor predictor = mFluency.getPredictor();
        return predictor != null && predictor.clearUserModel();
    }

    /**
     * Tells the user how a personalizer ended; the notification opens the personalization screen,
     * the installer's one when the run came from the installer.
     */
    public void createNotification(int textId, boolean fromInstaller, String serviceName, int serviceId,
            boolean error) {
        Intent intent = new Intent(mContext, PersonalizationActivity.class)
                .putExtra("com.cynelor.personalizer.error", error)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (fromInstaller) {
            intent.setAction("com.zenrilia.service.PERSONALIZE_ACTIVITY_FROM_INSTALLER");
        }
        PendingIntent pending = PendingIntent.getActivity(mContext, serviceId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((RoboApplication) getApplication()).getInjector().getInstance(UserNotificationManager.class)
                .showNotification(R.string.notif_personalize, getString(textId, serviceName), pending);
    }

    /** One run of a personalizer, reporting its progress to a PersonalizationListener. */
    final class RunPersonalizer implements Runnable {
        final PersonalizerService service = PersonalizerService.this;
        final boolean mFromInstaller;
        final String mServiceName;
        final int mServiceId;
        private final String mParams;
        private final PersonalizationListener mListener;

        RunPersonalizer(Intent intent) {
            mServiceId = intent.getIntExtra(EXTRA_SERVICE_ID, 0);
            mServiceName = intent.getStringExtra(EXTRA_SERVICE_NAME);
            mParams = intent.getStringExtra(EXTRA_PARAMS);
            mFromInstaller = intent.getBooleanExtra(EXTRA_FROM_INSTALLER, false);
            mListener = new PersonalizationListener(this, service);
        }

        @Override
        public void run() {
            if (mServiceId == SMS_ID) {
                parseSms();
            } else {
                personalizeFromServer();
            }
        }

        private void parseSms() {
            setPersonalizerState(mServiceId, 1, false);
            new SMSParser(mContext) {
                private int mProgress = -1;

                @Override
                protected void onProgress(int progress, int total) {
                    mProgress = progress;
                }

                @Override
                protected void onComplete() {
                    if (mProgress == -2) {
                        setPersonalizerState(mServiceId, 4, true);
                        setPersonalizerLastRun(mServiceId, System.currentTimeMillis());
                        writeStoredState();
                    } else if (mProgress < 0) {
                        mListener.failed();
                    } else {
                        mListener.succeeded();
                    }
                }
            };
        }

        /** Asks the server for the account's text: 503 means it is busy, any other fault fails. */
        private void personalizeFromServer() {
            mListener.downloadProgress(0, 0);
            try {
                URL url = new URL(TouchTypePreferences.getInstance(mContext).getServerUrl()
                        + "/personalize/" + mServiceId + "?" + mParams);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
                        mListener.busy();
                        return;
                    }
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException(url + ": HTTP " + status);
                    }
                    InputStream in = connection.getInputStream();
                    String text = IOUtils.toString(in, "UTF-8");
                    Predictor predictor = mFluency.getPredictor();
                    if (predictor == null) {
                        throw new PredictorNotReadyException();
                    }
                    predictor.batchAddToUserModel(text, Sequence.Type.MESSAGE_START);
                    predictor.saveUserModel();
                } finally {
                    connection.disconnect();
                }
                mListener.succeeded();
            } catch (IOException | PredictorNotReadyException e) {
                LogUtil.w(TAG, mServiceName + " personalization failed: " + e);
                mListener.failed();
            }
        }
    }
}
