/*
 * Reads the bodies of sent SMS messages and feeds them into a predictor's user model in the
 * background, reporting progress and completion through hooks that subclasses override. The
 * constructor binds a service proxy; once connected, it stores the predictor and posts a
 * PollFluency runnable. PollFluency re-posts itself once a second until the predictor is ready,
 * then starts the single AsyncTask. The task walks a cursor over sent messages, adds each body,
 * saves the model and tears the proxy down, so each instance runs the parse at most once.
 */
package com.zenrilia.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenrilia.Sequence;

public class SMSParser
{    
    private static final String TAG = "SMSParser";
	private Predictor mPredictor;
	private Handler mHandler;
	private final FluencyServiceProxy fluencyServiceProxy;
	Context context;
	/**
	 * Counts PollFluency attempts that found no ready predictor; it is never reset, so retries are
	 * shared across the instance's lifetime.
	 */
	private int mRetryCount;
	private static final int RETRY_LIMIT = 6;
	private static final int SLEEP_TIME = 1000;
	/**
	 * The same sentinel is passed as both progress and total, so onProgress can tell failure (-1)
	 * and an empty inbox (-2) apart from real counts.
	 */
	private static int PROGRESS_FAIL = -1;
	private static int NO_MESSAGES = -2;
    
    public SMSParser(Context context) {

        fluencyServiceProxy = new FluencyServiceProxy() {
            @Override
            protected void onServiceConnected() {
                mPredictor = fluencyServiceProxy.getPredictor();
                mHandler.post(new PollFluency());
            }
        };
        
        this.context = context.getApplicationContext();
        fluencyServiceProxy.onCreate(this.context);
        // A no-argument Handler binds to the constructing thread's Looper, so PollFluency and its
        // re-posts run on that thread.
        mHandler = new Handler();
    }
    
    final class PollFluency implements Runnable{

        private PollFluency() {}

        @Override
        public void run()
        {
            if (mPredictor != null && mPredictor.isReady())
            {
                task.execute();
            }
            else
            {
                // The count is bumped after posting, so attempts with counts 0 through 5 each
                // re-post and the seventh failing run gives up, after about six seconds of
                // waiting.
                if (mRetryCount < RETRY_LIMIT)
                {
                    mHandler.postDelayed(this, SLEEP_TIME);
                }
                else
                {
                    LogUtil.w(TAG, "Failed to get a predictor before retry limit exceeded");
                    fluencyServiceProxy.onDestroy(context);
                    onComplete();
                }                
                mRetryCount++;
            }
        }
        
    }
    
    AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>(){            
        @Override
        protected Void doInBackground(Void... v) {
            int position = 0;
            int total = 0;                        
            Cursor sms_cursor = null;
            try {
                Uri smsURI = Uri.parse("content://sms/sent");
                ContentResolver sms_content_resolver = context.getContentResolver();
                // Only the body column is projected, so column 0 below is the message text; rows
                // are limited to those whose person column is null.
                sms_cursor = sms_content_resolver.query(smsURI,
                        new String[] {"body"}, "person is NULL", null, null);
                 
                if (sms_cursor != null) {
                    total = sms_cursor.getCount();
                    if (total == 0) {
                        publishProgress(NO_MESSAGES, NO_MESSAGES);
                    } else {
                        Predictor predictor = fluencyServiceProxy.getPredictor();
                        
                        while (predictor != null && ! isCancelled() && sms_cursor.moveToNext())
                        {
                            String message = sms_cursor.getString(0);
                            if (message != null && message.length() > 0)
                            {
                                predictor.batchAddToUserModel(message, Sequence.Type.MESSAGE_START);
                            } else {
                            	LogUtil.w(TAG, "Null message found. Ignoring...");
                            }
                            position = sms_cursor.getPosition();
    
                            // Position is zero-based, so updates go out at rows 0, 10, 20 and so
                            // on rather than after every row.
                            if (position%10 == 0) {
                                publishProgress(position, total);
                            }
                        }
                        // Turns the last zero-based position into a count: with 25 rows the last
                        // position is 24, so this reports 25 of 25.
                        publishProgress(position+1, total);
                        // A cancelled run skips the save, so messages added in batches before
                        // cancellation are not written out.
                        if (!isCancelled() && predictor != null) {
                            predictor.saveUserModel();
                        }
                    }
                } else {
                	LogUtil.e(TAG,"SMS Parsing cursor was null");
                }               
            } catch (PredictorNotReadyException e) {
            	LogUtil.e(TAG, "Error parsing SMS: "+e);
                publishProgress(PROGRESS_FAIL, PROGRESS_FAIL);
            } catch (SQLiteException e) {
            	LogUtil.e(TAG, "Error building SMS query: "+e);
                publishProgress(PROGRESS_FAIL, PROGRESS_FAIL);
            } catch (SecurityException e) {
            	LogUtil.e(TAG, "SMS read permission denied: "+e);
                publishProgress(PROGRESS_FAIL, PROGRESS_FAIL);
            } finally {
                if (sms_cursor != null) {
                    sms_cursor.close();
                }
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer ...values) {
            onProgress(values[0], values[1]);
        }
        
        @Override
        protected void onPostExecute(Void v) {
            fluencyServiceProxy.onDestroy(context);
            onComplete();
        }

        @Override
        protected void onCancelled() {
            onPostExecute(null);
        }
    };
    
    public void cancel() {
        // After cancellation AsyncTask calls onCancelled instead of onPostExecute; it tears the
        // proxy down and calls onComplete all the same.
        task.cancel(true);
    }
    
    protected void onProgress(int progress, int total) {
        // Override (base class is dummy)
    }
    
    protected void onComplete() {
        // Override (base class is dummy)
    }
}
