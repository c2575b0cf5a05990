package com.zenrilia.service;

import android.util.Log;

/**
 * Logging for the app's warnings and errors.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
