/*
 * One download run: fetches URLs over HTTP into files or strings until it is interrupted, after
 * which every fetch fails.
 */
package com.zenrilia.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class HttpDownload {

    /**
     * The flag is volatile because interrupt is called from a thread other than the one fetching;
     * once set, it is never cleared.
     */
    private volatile boolean mInterrupted = false;

    public void interrupt() {
        mInterrupted = true;
    }

    public boolean isInterrupted() {
        return mInterrupted;
    }

    /** Copies the body of url to target, creating its folder. */
    public void fetch(String url, File target) throws IOException {
        FileUtils.forceMkdir(target.getParentFile());
        // A failure partway through can leave a partial target file, so the caller must remove it;
        // LanguagePackManager fetches into a temporary folder for this reason.
        OutputStream out = new FileOutputStream(target);
        try {
            fetch(url, out);
        } finally {
            out.close();
        }
    }

    public String fetch(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(url, out);
        // The body is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    private void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails before the body is read, with the URL and the code
            // in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            // The flag is checked after each read of up to 8192 bytes and before that chunk is
            // written, so an interrupt stops the copy at the next chunk.
            for (int n; (n = in.read(buffer)) != -1;) {
                if (mInterrupted) {
                    throw new InterruptedIOException(url);
                }
                out.write(buffer, 0, n);
            }
        } finally {
            // disconnect runs on both success and failure, releasing the connection.
            connection.disconnect();
        }
    }
}
