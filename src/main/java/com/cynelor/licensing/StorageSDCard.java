/*
 * Reads the trial licence file from the app's external storage. The file holds the trial's start
 * date in epoch milliseconds; getLicense returns null when there is no such file or it can't be
 * read. The licence is only read here, never written.
 */
package com.cynelor.licensing;

import android.content.Context;

import com.zenrilia.service.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class StorageSDCard {

    private static final String TAG = "StorageSDCard";

    private final File mFile;

    public StorageSDCard(Context context) {
        mFile = new File(context.getExternalFilesDir(null), "licence");
    }

    public FloatingLicense getLicense() {
        if (!mFile.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(mFile)) {
            return new FloatingLicense(new Date(Long.parseLong(IOUtils.toString(in, "UTF-8").trim())));
        } catch (IOException | NumberFormatException e) {
            LogUtil.w(TAG, "Could not read the licence file " + mFile + ": " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return mFile.getPath();
    }
}
