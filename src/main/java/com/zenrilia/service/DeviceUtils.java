/*
 * Answers whether the device has telephony hardware by asking the package manager for that system
 * feature.
 */
package com.zenrilia.service;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device can do.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isTelephonySupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
