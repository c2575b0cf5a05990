/*
 * Posts items as form fields off the main thread. The URL's scheme and host are replaced by the
 * app's server URL setting (pref_server_url), so the reports go to the configured server. A post
 * that can't connect or gets a server error is a transient failure (onFailure); a refused request
 * (4xx) is permanent (onPermanentFailure).
 */
package com.zenrilia.service.report;

import com.cynelor.TouchTypeApplication;
import com.cynelor.preferences.TouchTypePreferences;
import com.zenrilia.service.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class AsyncHttpPostExecutor<T> {

    private static final String TAG = "AsyncHttpPostExecutor";

    private final String mPath;

    public AsyncHttpPostExecutor(String url) {
        mPath = URI.create(url).getRawPath();
    }

    protected abstract List<NameValuePair> asNameValuePairList(T item);

    protected void onSuccess(T item) {
    }

    protected void onFailure(T item) {
    }

    protected void onPermanentFailure(T item) {
    }

    public void handle(final T item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(item);
            }
        }, TAG).start();
    }

    private void post(T item) {
        int status;
        try {
            String url = TouchTypePreferences.getInstance(TouchTypeApplication.getInstance()).getServerUrl() + mPath;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(URLEncodedUtils.format(asNameValuePairList(item), "UTF-8").getBytes("UTF-8"));
                out.close();
                status = connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "Post to " + mPath + " failed: " + e);
            onFailure(item);
            return;
        }
        if (status / 100 == 2) {
            onSuccess(item);
        } else if (status / 100 == 4) {
            onPermanentFailure(item);
        } else {
            onFailure(item);
        }
    }
}
