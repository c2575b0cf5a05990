/*
 * Binds the app's FluencyServiceImpl and hands on its predictor and layout manager. Work passed
 * to runWhenConnected runs once the service is connected, at once if it already is.
 */
package com.zenrilia.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses implement onServiceConnected; a caller calls onCreate to bind and onDestroy to
 * unbind, passing the same context to both.
 */
public abstract class FluencyServiceProxy {

    private FluencyServiceImpl mService;
    private boolean mBound;
    private final List<Runnable> mPending = new ArrayList<Runnable>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the binder comes from FluencyServiceImpl.onBind in this same
            // process.
            mService = ((FluencyServiceImpl.LocalBinder) binder).getService();
            FluencyServiceProxy.this.onServiceConnected();
            // The queue is copied and cleared before anything runs, so a runnable can add to
            // mPending without disturbing this loop; queued work runs after mService is set, so it
            // can use the getters.
            List<Runnable> pending = new ArrayList<Runnable>(mPending);
            mPending.clear();
            for (Runnable r : pending) {
                r.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, work passed to runWhenConnected is queued again until the next
            // connection.
            mService = null;
        }
    };

    protected abstract void onServiceConnected();

    public void onCreate(Context context) {
        // mBound records whether binding started, so onDestroy only unbinds what was bound.
        mBound = context.bindService(new Intent(context, FluencyServiceImpl.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context context) {
        if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    public boolean isConnected() {
        return mService != null;
    }

    public void runWhenConnected(Runnable runnable) {
        if (mService != null) {
            runnable.run();
        } else {
            mPending.add(runnable);
        }
    }

    public Predictor getPredictor() {
        return mService == null ? null : mService.getPredictor();
    }

    public LayoutManager getLayoutManager() {
        return mService.getLayoutManager();
    }
}
