package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapi.net.ProgressRequestBody;
import com.gallavio.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import kotlin.Unit;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Performs SAPI calls: resource and action become the URL
 * {server host}/sapi/{resource}?action={action}, with the given parameters appended. The server address
 * is read from the configuration on every call, and requests go through the shared authenticated
 * client of SapiClientFactory, whose interceptors log in and add the credentials.
 */
public class SapiHandler {

    private static final String TAG_LOG = "SapiHandler";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Configuration configuration;
    private final AuthMethod authMethod;
    private ProgressListener progressListener;

    public SapiHandler(Configuration configuration, AuthMethod authMethod) {
        this.configuration = configuration;
        this.authMethod = authMethod;
    }

    /**
     * Listener notified while a request body is sent; null removes it.
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Sends the call with the JSON object as body and returns the JSON answer, or null when the
     * server answered with an empty body.
     *
     * @param params  query parameters as "name=value" strings, may be null
     * @param headers extra request headers, may be null
     * @param data    the request body, may be null
     * @param method  the HTTP method, "GET" or "POST"
     */
    public JSONObject query(String resource, String action, Vector<String> params, Hashtable<String, String> headers,
                            JSONObject data, String method) throws JSONException, IOException {
        RequestBody body = null;
        if (data != null) {
            body = RequestBody.create(JSON, data.toString().getBytes(StandardCharsets.UTF_8));
        }
        return toJson(execute(resource, action, params, headers, body, method));
    }

    /**
     * Like query, without body and headers, returning the answer as it is.
     */
    public byte[] queryRaw(String resource, String action, Vector<String> params, String method)
            throws JSONException, IOException {
        return execute(resource, action, params, null, null, method);
    }

    /**
     * Uploads the file as the multipart part named fieldName and returns the JSON answer.
     */
    public JSONObject uploadFile(String resource, String action, File file, String fieldName, String mimeType,
                                 String method) throws JSONException, IOException {
        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, file.getName(), fileBody)
                .build();
        return toJson(execute(resource, action, null, null, body, method));
    }

    private JSONObject toJson(byte[] response) throws JSONException {
        if (response == null || response.length == 0) {
            return null;
        }
        return new JSONObject(new String(response, StandardCharsets.UTF_8));
    }

    private byte[] execute(String resource, String action, Vector<String> params, Hashtable<String, String> headers,
                           RequestBody body, String method) throws IOException {
        String url = buildUrl(resource, action, params);
        AppLogger.debug(TAG_LOG, () -> "SAPI call " + method + " " + resource + " action " + action);

        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            Enumeration<String> keys = headers.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                builder.header(key, headers.get(key));
            }
        }

        if ("GET".equals(method)) {
            builder.get();
        } else {
            if (body == null) {
                body = RequestBody.create(null, new byte[0]);
            }
            builder.method(method, withProgress(body));
        }

        OkHttpClient client = getClient();
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("SAPI call " + resource + " answered with status " + response.code());
            }
            ResponseBody responseBody = response.body();
            return responseBody != null ? responseBody.bytes() : null;
        }
    }

    private RequestBody withProgress(RequestBody body) throws IOException {
        ProgressListener listener = progressListener;
        if (listener == null) {
            return body;
        }
        listener.onStart();
        listener.onTotalSize(body.contentLength());
        return new ProgressRequestBody(body, 0, bytes -> {
            listener.onProgress(bytes);
            return Unit.INSTANCE;
        });
    }

    private String buildUrl(String resource, String action, Vector<String> params) {
        // From the host of the server address, as the Retrofit services' absolute paths go.
        StringBuilder url = new StringBuilder(HttpUrl.get(configuration.getBrowserUrl()).resolve("/sapi/" + resource).toString());
        char separator = '?';
        if (action != null) {
            url.append(separator).append("action=").append(action);
            separator = '&';
        }
        if (params != null) {
            for (String param : params) {
                url.append(separator).append(param);
                separator = '&';
            }
        }
        return url.toString();
    }

    private OkHttpClient getClient() {
        return SapiClientFactory.getSapiClient(authMethod, configuration,
                Controller.getInstance().getCustomization(), configuration.getContext()).getClient();
    }

    /**
     * Progress of the body of a request.
     */
    public interface ProgressListener {
        void onStart();

        void onProgress(long bytes);

        void onTotalSize(long bytes);
    }

    /**
     * Implemented by tasks that run SAPI transfers.
     */
    public interface TaskListener {

        /**
         * An upload of totalSize bytes begins.
         */
        void onUploadStarted(long totalSize);

        /**
         * The bytes sent so far in the running upload.
         */
        void onUploadProgress(long bytesSent);

        void onUploadEnded();
    }

    /**
     * The item asked for does not exist on the server.
     */
    public static class ItemNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
