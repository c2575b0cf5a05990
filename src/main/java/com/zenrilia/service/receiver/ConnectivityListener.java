package com.zenrilia.service.receiver;

/**
 * Told by ConnectivityReceiver when the device is connected again.
 */
public interface ConnectivityListener {

    void handleConnectionAvailable();
}
