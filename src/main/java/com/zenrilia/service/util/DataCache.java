/*
 * Keeps items in a file of the app's files, so they survive a restart, until they are taken out.
 */
package com.zenrilia.service.util;

import android.content.Context;

import com.zenrilia.service.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataCache<T extends Serializable> {

    private static final String TAG = "DataCache";

    private final File mFile;

    public DataCache(Context context, String name) {
        mFile = new File(context.getFilesDir(), name);
    }

    public synchronized void cache(T item) {
        ArrayList<T> items = read();
        items.add(item);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile))) {
            out.writeObject(items);
        } catch (IOException e) {
            LogUtil.e(TAG, "Could not write " + mFile + ": " + e);
        }
    }

    /** Takes out and returns every cached item, oldest first. */
    public synchronized List<T> removeCached() {
        ArrayList<T> items = read();
        mFile.delete();
        return items;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<T> read() {
        if (!mFile.exists()) {
            return new ArrayList<T>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mFile))) {
            return (ArrayList<T>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogUtil.e(TAG, "Could not read " + mFile + ": " + e);
            return new ArrayList<T>();
        }
    }
}
