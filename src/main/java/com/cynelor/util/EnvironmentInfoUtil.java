package com.cynelor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Details of the installed app.
 */
public final class EnvironmentInfoUtil {

    private EnvironmentInfoUtil() {
    }

    /** This app's package info; it is always installed, so the lookup does not fail. */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
