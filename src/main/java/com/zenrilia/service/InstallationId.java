/*
 * Returns an id for the installation: on the first call it writes a random UUID to the file
 * installation_id, and on every later call it reads that file back.
 */
package com.zenrilia.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * One random id for each installation, kept in the app's files.
 */
public final class InstallationId {

    private static final String TAG = "InstallationId";

    private InstallationId() {
    }

    /**
     * The method is synchronized so two first calls can't both write different ids; it returns
     * null when the file can't be written or read.
     */
    public static synchronized String getId(Context context) {
        File file = new File(context.getFilesDir(), "installation_id");
        try {
            if (!file.exists()) {
                FileUtils.writeStringToFile(file, UUID.randomUUID().toString(), "UTF-8");
            }
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            LogUtil.e(TAG, "Could not keep the installation id: " + e);
            return null;
        }
    }
}
