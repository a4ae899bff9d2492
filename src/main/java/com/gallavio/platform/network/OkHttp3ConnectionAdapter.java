package com.gallavio.platform.network;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.http.HttpConnection;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiClientProvider;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.util.AppLogger;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.gallavio.sapi.client.ApiClient;

/**
 * HttpConnection implementation backed by OkHttp3.
 */
public class OkHttp3ConnectionAdapter implements HttpConnection {

    /**
     * The same adapter is meant to be reused across requests: close() clears the headers and
     * stream, and the URL, method and status persist until they are overwritten.
     */
    private final ApiClient connection;
    private Headers responseHeaders;
    private String url;
    private Map<String, String> headers;
    private String method = "GET";
    private int statusCode;

    private Call call;

    private volatile boolean cancelled = false;

    /**
     * Response stream.
     */
    private InputStream inputStream;
    private String statusMessage;

    private ResponseBody responseBody;

    private long contentLength = -1L;

    /**
     * Creates a new OkHttp3ConnectionAdapter.
     */
    private OkHttp3ConnectionAdapter(ApiClient conn) {
        connection = conn;
    }

    /**
     * Create a connection object that uses the OkHttp client library
     * @return a connection to service
     */
    public static HttpConnection create(Context context, Configuration configuration, Customization customization) {
        ApiClient apiClient = SapiClientFactory.getSapiClient(configuration.createCredentialsProvider(),
                configuration, customization, context);
        return new OkHttp3ConnectionAdapter(apiClient);
    }

    public static HttpConnection createForSapi(Configuration configuration, Customization customization) {
        ApiClient sapiClient = SapiClientProvider.getSapiClient(configuration, customization);
        return new OkHttp3ConnectionAdapter(sapiClient);
    }

    @Override
    public void reset() {
        // reset cancels only once per request. The flag is cleared in executeRequest's finally
        // block and in close().
        if (cancelled) {
            // already cancelled;
            return;
        }

        // Setting the flag before any call exists makes the next executeRequest fail with
        // SocketException, so this also cancels a request that has not started.
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }


    /**
     * Clean up at the end of the connection.
     *
     * Clears the request headers and closes the response stream and body,
     * freeing the related resources.
     */
    @Override
    public void close() throws IOException {
        AppLogger.debug("OkHttp3ConnectionAdapter", () -> "enter close");

        if (headers != null) {
            headers.clear();
            headers = null;
        }

        cancelled = false;
        call = null;

        // The stream is closed before the body that produced it. Both are nulled so that a second
        // close() does nothing.
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

        if (responseBody != null) {
            responseBody.close();
            responseBody = null;
            AppLogger.debug("OkHttp3ConnectionAdapter", () -> "responseBody.close() called");
        }
    }

    /**
     * Clears the session store of the client
     */
    @Override
    public void disconnect() {
        // This clears the session store of the ApiClient, which createForSapi may share with other
        // adapters.
        connection.getSessionStore().clear();
    }

    /**
     * Gets the status code from an HTTP response message.
     * For example, returns 200 if "HTTP/1.0 200 OK".
     * 
     * The response stream can be kept opened to fetch data using
     * getInputStream.
     *
     * @return - the HTTP Status-Code, or 0 if no response was received
     */
    @Override
    public int getResponseCode() {
        return statusCode;
    }

    /**
     * Performs the request without a body.
     *
     * @exception IOException if an I/O exception occurs.
     */
    @Override
    public void execute() throws IOException {
        writeBody(null, 0L);
    }
    
    /**
     * Returns the HTTP response message, if any, returned along with the HTTP response code
     * from the server. Null if no response code was returned.
     * 
     * @return The HTTP response message
     */
    @Override
    public String getResponseMessage() {
        return statusMessage;
    }

    public boolean isReady() {
        return connection.isSessionActive();
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    public static HttpConnection createSapi(Configuration configuration, Customization customization) {
        ApiClient sapiClient = SapiClientProvider.getSapiClient(configuration, customization);
        return new OkHttp3ConnectionAdapter(sapiClient);
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }
    
    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    public boolean setStrictMode(boolean strictMode) {
        return connection.setSessionActive(strictMode);
    }

    /**
     * Writes and sends the body provided. Might be null.
     *
     * @param stream the body to be written. Might be null.
     *
     * @param length length of the data to send.
     */
    @Override
    public void writeBody(InputStream stream, long length) throws IOException {

        String contentType = headers != null ? headers.get("Content-Type") : null;
        if (contentType == null) {
            // The content type defaults to binary/octet-stream when no Content-Type header was
            // set. It is used only for a POST with a stream.
            contentType = "binary/octet-stream";
        }

        Request.Builder requestBuilder ;

        // The method match is exact and case-sensitive. Any method other than POST is sent as a
        // plain GET-style request without a body.
        if ("POST".equals(method)) {
            if (stream != null) {
                RequestBody body = createStreamBody(MediaType.parse(contentType), stream, length);
                requestBuilder = new Request.Builder()
                        .url(url)
                        .post(body);
            } else {
                // empty body for a POST without content
                RequestBody body = RequestBody.create(null, new byte[0]);
                requestBuilder = new Request.Builder()
                        .url(url)
                        .post(body);
            }
        }
        else {
            requestBuilder = new Request.Builder()
                    .url(url);
        }

        executeRequest(requestBuilder);
    }

    private void executeRequest(Request.Builder requestBuilder) throws IOException {

        if (cancelled) {
            throw new SocketException("Download cancelled by outside");
        }

        // The response headers from the previous request are dropped before the next one runs.
        // statusCode and statusMessage keep their old values if the call fails.
        responseHeaders = null;
        if(headers != null) {
            for (String headerName: headers.keySet()) {
                String headerValue = headers.get(headerName);
                // Content-Length is left out because OkHttp derives it from the RequestBody, and a
                // caller-supplied value could contradict it.
                if (!"Content-Length".equals(headerName)) {     // Content-Length is not forwarded
                    requestBuilder.addHeader(headerName, headerValue);
                }
            }
        }

        try {
            AppLogger.trace("OkHttp3ConnectionAdapter", () -> "Executing request");

            call = connection.getClient().newCall(requestBuilder.build());
            Response response = FirebasePerfOkHttpClient.execute(call);

            if (response != null) {
                responseHeaders = response.headers();
                statusCode = response.code();
                statusMessage = response.message();

                responseBody = response.body();
                if (responseBody != null) {
                    inputStream = responseBody.byteStream();
                    contentLength = responseBody.contentLength();
                }
            }
        }
        catch (InterruptedIOException e) {
            AppLogger.debug("OkHttp3ConnectionAdapter", () -> "Request interrupted due to InterruptedIOException: " + e.getMessage());
            throw e;
        }
        catch (IOException e) {
            // A HttpErrorException with code 308 is still rethrown, but it is not logged as an
            // error.
            if (!(e instanceof HttpErrorException) || ((HttpErrorException)e).getCode() != 308) {
                // a 308 response is not logged
                AppLogger.error("OkHttp3ConnectionAdapter", () -> "IO Exception while executing request, propagating it", e);
            }
            throw e;
        }
        catch (Exception e) {
            AppLogger.debug("OkHttp3ConnectionAdapter", () -> "Exception while executing request, wrapping it into IO exception", e);
            // Non-IO exceptions are converted so that callers only have to handle IOException. The
            // original stack trace is lost.
            throw new IOException(e.toString());
        }
        finally {
            // The cancel flag is cleared after every attempt, so a reset() applies only to the
            // request in flight.
            cancelled = false;
        }
    }

    private static RequestBody createStreamBody(
            final MediaType contentType,
            final InputStream stream,
            final long length
    ) {
        return new RequestBody() {

            private int readCount = 0; // DEBUG

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // A negative length means unknown: -1 is returned, which OkHttp sends as a chunked
                // body (available() counts only the bytes readable without blocking, not the total).
                if (length >= 0L) {
                    return length;
                }
                return -1L;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    readCount++;

                    // DEBUG
                    if (readCount > 1) {
                        AppLogger.info("OkHttp3ConnectionAdapter", () -> "SAPI STREAM IS GOING TO BE READ MORE TIMES: " + readCount);
                    }

                    // OkHttp may call writeTo again, for example on a retry. Resetting on such a
                    // later call lets a stream that supports marks be re-sent from its mark, while
                    // other streams continue from wherever they stopped.
                    if (readCount > 1 && stream.markSupported()) {
                        stream.reset();
                    }
                    source = Okio.source(stream);
                    sink.writeAll(source);
                }
                finally {
                    // Closing the source also closes the caller's stream, so a later retry of a
                    // stream without mark support has nothing to read.
                    Util.closeQuietly(source);
                }
            }
        };
    }

    /**
     * Sets request headers prior to execution.
     */
    @Override
    public void setHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }
    
    /**
     * Return the content length provided by the server for this response.
     */
    @Override
    public long getContentLength() {
        return contentLength;
    }
    
    /**
     * Gets a header from response.
     * @param headerName the name of the response header to read.
     */
    @Override
    public String getHeader(String headerName) {
        if (responseHeaders != null) {
            return responseHeaders.get(headerName);
        }
        return null;
    }

    @Override
    public void uploadFile(File file, long length, String name, String contentType) throws IOException {
        // A null file makes this return silently without sending anything. The length argument is
        // not used.
        if (file != null) {
            // The field name and file name go into the header without escaping, so quotes in
            // either would break it.
            Headers headers = Headers.of(
                    "Content-Disposition",
                    "form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"");

            RequestBody body = RequestBody.create(MediaType.parse(contentType), file);

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(headers, body)
                    .build();

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(requestBody);

            executeRequest(requestBuilder);
        }
    }
}
