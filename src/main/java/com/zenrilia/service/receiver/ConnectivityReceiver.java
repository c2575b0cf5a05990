package com.zenrilia.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the connectivity broadcasts and tells the listeners when a connection is available.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static final List<ConnectivityListener> sListeners = new CopyOnWriteArrayList<ConnectivityListener>();

    public static void addListener(ConnectivityListener listener) {
        sListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            for (ConnectivityListener listener : sListeners) {
                listener.handleConnectionAvailable();
            }
        }
    }
}
