package com.gallavio.sapisync.source.util;

import java.io.OutputStream;

/**
 * Downloads a URL into a stream and reports start, progress and completion to the progress
 * listener set before.
 */
public class DownloadUtil extends HttpDownloader {

    /**
     * Progress of one download.
     */
    public interface ProgressListener {
        void onStarted(long totalBytes);

        void onProgress(long bytes);

        void onCompleted(long bytes);
    }

    private ProgressListener progressListener;
    private long received;

    public DownloadUtil() {
        setListener(bytes -> {
            received = bytes;
            if (progressListener != null) {
                progressListener.onProgress(bytes);
            }
        });
    }

    /**
     * The listener of the next downloads; null removes it.
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    public void download(String url, OutputStream out) throws DownloadException {
        received = 0;
        super.download(url, out);
        if (progressListener != null) {
            progressListener.onCompleted(received);
        }
    }

    @Override
    protected void onStarted(long totalBytes) {
        if (progressListener != null) {
            progressListener.onStarted(totalBytes);
        }
    }
}
