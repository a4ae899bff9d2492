package com.gallavio.sapisync.source.util;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the content at a URL into a stream, from the start or from an offset, through the
 * authenticated client of the configured server. A running download can be cancelled from another
 * thread.
 */
public class HttpDownloader {

    private static final String TAG_LOG = "HttpDownloader";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Told about the bytes that arrive.
     */
    public interface DownloadListener {
        /**
         * @param bytes the bytes written so far, the resume offset included
         */
        void onBytesReceived(long bytes);
    }

    private DownloadListener listener;
    private volatile boolean cancelled = false;
    private volatile Call call;

    public HttpDownloader() {
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the whole content into the stream.
     */
    public void download(String url, OutputStream out) throws DownloadException {
        try (Response response = execute(url, 0)) {
            if (!response.isSuccessful()) {
                throw new DownloadException("Download failed with HTTP " + response.code(), 0, toDownloadCode(response.code()));
            }
            transfer(response.body(), out, 0);
        } catch (IOException e) {
            throw failure(e, 0);
        }
    }

    /**
     * Downloads the content from offset on and appends it to the stream. Throws ResumeException
     * when the server does not send the content from that offset, so the caller can start again.
     */
    public void resume(String url, OutputStream out, long offset) throws ResumeException, DownloadException {
        try (Response response = execute(url, offset)) {
            if (response.code() != 206) {
                throw new ResumeException("Server cannot resume the download, HTTP " + response.code(), response.code());
            }
            String range = response.header("Content-Range");
            if (range != null && !range.startsWith("bytes " + offset + "-")) {
                throw new ResumeException("Server resumed from an unexpected range: " + range);
            }
            transfer(response.body(), out, offset);
        } catch (IOException e) {
            throw failure(e, offset);
        }
    }

    /**
     * Stops the download in progress, which then fails with DownloadException.CODE_CANCELLED.
     */
    public void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Called with the length of the content once the server has answered, -1 when unknown.
     */
    protected void onStarted(long totalBytes) {
    }

    private Response execute(String url, long offset) throws IOException, DownloadException {
        if (cancelled) {
            throw new DownloadException("Download cancelled", offset, DownloadException.CODE_CANCELLED);
        }
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new DownloadException("Invalid url: " + url, offset, DownloadException.CODE_INVALID_URL);
        }
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        Call newCall = getClient().newCall(builder.build());
        call = newCall;
        return newCall.execute();
    }

    private void transfer(ResponseBody body, OutputStream out, long offset) throws IOException, DownloadException {
        if (body == null) {
            throw new DownloadException("Empty response", offset, DownloadException.CODE_UNKNOWN);
        }
        long contentLength = body.contentLength();
        onStarted(contentLength >= 0 ? offset + contentLength : -1);
        long written = offset;
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = body.byteStream();
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (cancelled) {
                throw new DownloadException("Download cancelled", written, DownloadException.CODE_CANCELLED);
            }
            out.write(buffer, 0, n);
            written += n;
            if (listener != null) {
                listener.onBytesReceived(written);
            }
        }
        out.flush();
    }

    private DownloadException failure(IOException e, long partialLength) {
        AppLogger.error(TAG_LOG, "Download failed", e);
        int code = cancelled ? DownloadException.CODE_CANCELLED : DownloadException.CODE_UNKNOWN;
        DownloadException exception = new DownloadException(e.toString(), partialLength, code);
        exception.initCause(e);
        return exception;
    }

    private static int toDownloadCode(int httpCode) {
        switch (httpCode) {
            case 400:
                return DownloadException.CODE_BAD_REQUEST;
            case 403:
                return DownloadException.CODE_FORBIDDEN;
            case 404:
                return DownloadException.CODE_NOT_FOUND;
            default:
                return DownloadException.CODE_UNKNOWN;
        }
    }

    private static OkHttpClient getClient() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        return SapiClientFactory.getSapiClient(configuration.createCredentialsProvider(), configuration,
                controller.getCustomization(), configuration.getContext()).getClient();
    }
}
