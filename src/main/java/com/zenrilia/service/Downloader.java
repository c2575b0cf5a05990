/*
 * Runs the subclass's onDownload on one background thread at a time, handing it a fresh
 * HttpDownload. Callers can cancel, wait for or query that run. The thread state is only touched
 * under the object's lock, while the success flag is left for the subclass to set.
 */
package com.zenrilia.service;

public abstract class Downloader {
    @SuppressWarnings("unused")
    private static final String TAG = "Downloader";

    private boolean mSuccess = false;
    private HttpDownload httpDownload;
    private Thread downloader;
    
    protected abstract void onDownload(HttpDownload httpDownload);
    
    public synchronized void download() {
        if (!isDownloadInProgress()) {
            httpDownload = new HttpDownload();
            downloader = new Thread(
                    new Runnable() {
                        public void run() {
                            onDownload(httpDownload);
                        }
                    }
                );
            downloader.start();
        }
    }

    public synchronized boolean isDownloadInProgress() {
        // A run whose HttpDownload was interrupted counts as finished even while its thread is
        // still alive, so download() can then start another.
        return downloader != null && downloader.isAlive() && !httpDownload.isInterrupted(); 
    }
    
    public synchronized void cancelDownload() {
        if (isDownloadInProgress()) {
            downloader.interrupt();
            httpDownload.interrupt();
        }
    }
    
    public synchronized void blockUntilComplete() {
        try {
            if (isDownloadInProgress()) {
                // The lock is held while joining, so other synchronized calls wait until the
                // thread ends.
                downloader.join();
            }
        } catch (InterruptedException e) { }
    }
    
    public boolean getSuccess() {
        return mSuccess;
    }
    
    public void setSuccess(boolean state) {
        mSuccess = state;
    }

}
