/*
 * Parses SMS messages in the background and retries when parsing fails. onHandleIntent creates a
 * fluency service proxy, posts RunSmsParse to the handler made in onCreate, then holds the worker
 * thread for SERVICE_WAIT_TIME seconds before stopping. Each run builds an SMSParser whose
 * callbacks record progress in shared fields. onComplete then either stops the service or reposts
 * the task after the same delay.
 */
package com.cynelor.installer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.zenrilia.service.FluencyServiceProxy;
import com.zenrilia.service.LogUtil;
import com.zenrilia.service.SMSParser;

/**
 * Parses SMS messages in the background, retrying up to SERVICE_MAX_TRIES times.
 */
public class InstallerSmsService extends IntentService {
    private static final String TAG = "Installer SMS Service";
    private static final int SERVICE_WAIT_TIME = 10; // seconds
    /**
     * Created in onCreate, so it is bound to the thread that runs onCreate rather than the intent
     * worker thread, and RunSmsParse executes there.
     */
    private Handler mHandler; // Handler on the thread that created the service.
    private Runnable mTimedTask; // Runnable attempt to parse SMS messages to be put on the queue

    private static final int SERVICE_MAX_TRIES = 5;
    private int mTryCount = 0;
    /**
     * Last progress value reported; onComplete treats -1 as the predictor not being ready.
     */
    private int mCurrent = 0;
    /**
     * Set by the first progress callback and never reset, so later runs still see earlier
     * progress.
     */
    private boolean mGotProgress = false;

    /**
     * Set in onCreate; onComplete reposts the task through this static reference.
     */
    public static volatile InstallerSmsService thisService;

    public InstallerSmsService() {
        super("InstallerSmsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mTimedTask = new RunSmsParse();
        thisService = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Create a fluency service proxy; its connection callback does nothing.
        new FluencyServiceProxy(){
            @Override
            protected void onServiceConnected() {
            }
        };
        
        mHandler.post(mTimedTask);

        // Block the service thread for SERVICE_WAIT_TIME seconds.
        final long endTime = System.currentTimeMillis() + SERVICE_WAIT_TIME * 1000L;
        // wait can return early, so the loop waits again with the remaining time recomputed,
        // holding the thread for the full ten seconds.
        while(System.currentTimeMillis() < endTime) {
            synchronized (this) {
                try {
                    wait(endTime - System.currentTimeMillis());
                }
                catch(Exception e) {}
            }
        }
        stopSelf();
    }

    final class RunSmsParse implements Runnable {
        private RunSmsParse() {}

        public void run() {
            new SMSParser(getApplicationContext()) {
                @Override
                protected void onProgress(int current, int total) {
                    mCurrent = current;
                    mGotProgress = true;
                    // Cancels any queued retry so a delayed repost does not start a second parse
                    // while this one reports progress.
                    mHandler.removeCallbacks(mTimedTask);
                }
                @Override
                protected void onComplete() {
                    // coming here either means it worked or we need to retry
                    if (mGotProgress && mCurrent != -1) {
                        // Success needs at least one progress callback and a last value other than
                        // -1.
                        stopSelf();
                    }
                    else {
                        // mTryCount is never reset per intent; with values 0 through 4 the task is
                        // reposted ten seconds later, so at most six parser runs happen before
                        // giving up.
                        if (mTryCount < SERVICE_MAX_TRIES) {
                            // A last value of -1 means the predictor was not ready yet, which
                            // is not logged.
                            if (mCurrent != -1) {
                                String nextGo = "Trying again (" + (mTryCount + 1) + ")...";
                                LogUtil.w(TAG, "Failed to build an SMSParser object. " + nextGo);
                            }
                            mTryCount++;
                            // set a new timer, and hope
                            mHandler.postDelayed(thisService.mTimedTask, SERVICE_WAIT_TIME * 1000L);
                        }
                        else {
                            LogUtil.w(TAG, "Ran out of retry attempts when attempting to parse SMS");
                            stopSelf();
                        }
                    }
                }
            };
        }
    }
}
