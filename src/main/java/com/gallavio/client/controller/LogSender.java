/*
 * Uploads a diagnostic log to the server's client-log endpoint on a background thread and reports
 * progress to an optional callback. send starts a new SendLogTask for each call. The task's run
 * notifies onStart and builds a text payload of device, battery, storage and crash details
 * followed by the log content. It then posts the payload with Basic authorization and device id
 * headers and maps the HTTP status to a result code for onComplete. Strings, configuration,
 * customization and storage info are taken from the Controller at construction and shared by every
 * task.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;
import app.core.encoding.Base642;
import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.http.HttpConnection;
import com.gallavio.http.HttpConnectionFactory;
import com.gallavio.platform.PlatformInfo;
import com.gallavio.platform.KeyValueStore;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LogContent;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

public class LogSender {
    
    private MessageResolver strings;
    private Configuration configuration;
    private Customization customization;
    private HttpConnectionFactory httpClient;
    private MediaStore2 storageInfo;
        
    public LogSender(Controller controller) {
        this.strings = controller.getCoreServices();
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.httpClient = HttpConnectionFactory.getInstance();
        this.storageInfo = controller.getPlatformHelper();
    }
    
    /**
     * Returns at once. The callback methods run on the new thread, not the caller's, and calls
     * made close together each start their own upload.
     */
    public void send(LogSender.SendLogCallback sendLogCallback) {
        new LogSender.SendLogTask(sendLogCallback).start();
    }

    private class SendLogTask extends Thread {

        /**
         * May be null; both notifications then only log.
         */
        private LogSender.SendLogCallback listener;

        public SendLogTask(LogSender.SendLogCallback listener) {
            this.listener = listener;
        }

        /**
         * Receives 0, -1 or -2, either from uploadLog's mapping or as -1 after any Throwable.
         */
        private void notifyResult(int result) {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("SendLogHandler", "Send log completed with status: "+result);
            }
            if (listener != null) {
                listener.onComplete(result);
            }
        }

        @Override
        public void run() {
            // Any failure, including errors while building the payload or connecting, is caught
            // here, so the callback still gets onComplete with -1 after onStart.
            try {
                notifyStart();
                int statusCode = uploadLog();
                notifyResult(statusCode);
            } catch (Throwable t) {
                AppLogger.error("SendLogHandler", () -> "Error sending the log", t);
                notifyResult(-1);
            }
        }

        private String getLogUrl() {            
            // Build the url of the client-log service
            String serverUrl = configuration.getBrowserUrl();
            // Only the part of the browser URL returned by StringUtils.getServerUrl is kept before
            // the path is appended.
            StringBuffer url = new StringBuffer();
            url.append(StringUtils.getServerUrl(serverUrl));
            url.append("/client-log");
            return url.toString();
        }

        /**
         * Builds a Basic header from "username:password" encoded in Base64. A blank username falls
         * back to the anonymous header.
         */
        private String buildAuthorization() {
            StringBuffer sb = new StringBuffer();
            String username = configuration.getUsername();
            AuthMethod creds = configuration.createCredentialsProvider();
            if (!StringUtils.isBlank(username)) {
                // <username>:<password>
                String password = null;
                // Only basic credentials supply a password. OAuth2 and unknown types leave it
                // unset, and unknown types also log an error.
                if (creds.isBasic()) {
                    password = creds.getCredentials().getPassword();
                } else if (creds.isOAuth2()) {
                    // OAuth2 is not handled, the password value is not set
                } else {
                    AppLogger.error("SendLogHandler", "Unknown credentials type: " + creds.getType());
                }
                StringBuffer buffer = new StringBuffer().append(username)
                        .append(":")
                        .append(password);
                // base64 the above
                byte[] inputb = buffer.toString().getBytes();

                // The bytes encoded here come from getBytes with the platform default charset, so
                // how non-ASCII names are encoded depends on the device.
                byte[] outputb = Base642.encode(inputb);
                String output = new String(outputb);

                sb.append("Basic ").append(output);
            } else {
                // "anonymous" authentication
                return buildAnonymousAuth();
            }

            return sb.toString();
        }

        /**
         * Encodes the fixed user "<unknown user>" with an empty password, giving the Basic value
         * for "<unknown user>:".
         */
        private String buildAnonymousAuth(){
            StringBuilder anonymousAuthHeader = new StringBuilder();
            anonymousAuthHeader.append("<unknown user>");
            anonymousAuthHeader.append(":").append("");

            byte[] credentials = anonymousAuthHeader.toString().getBytes();
            byte[] output = Base642.encode(credentials);
            String credOutput = new String(output);
            return "Basic " + credOutput;
        }

        /**
         * The payload is built before the connection is opened so its exact byte length is known
         * for the Content-Length and x-gallavio-file-size headers.
         */
        private int uploadLog() throws Exception {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("SendLogHandler", "Sending log");
            }
            LogPayload payload = buildLogPayload();
            String url = getLogUrl();
            String syncDeviceid = configuration.getOrCreateDeviceId();
            String contentLength = String.valueOf(payload.length);
            String authorization = buildAuthorization();
            HttpConnection conn = httpClient.newPostRequest(url);
            conn.setMethod("POST");
            conn.setHeader("Content-Type", "text/plain");
            conn.setHeader("Content-Length", contentLength);
            conn.setHeader("Authorization", authorization);
            conn.setHeader("Accept", "*/*");
            conn.setHeader("x-gallavio-file-size", contentLength);
            conn.setHeader("x-gallavio-syncdeviceid", syncDeviceid);
            // 'send' the log
            conn.writeBody(payload.stream, payload.length);
            int statusCode = conn.getResponseCode();
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("SendLogHandler", "Response code is: " + statusCode);
            }
            // Maps the status to the callback result: 200 gives 0, 404 or 501 give -2, and any
            // other code, for example 500 or 401, gives -1.
            if (statusCode == 200) {
                return 0;
            } else if (statusCode == 404 || statusCode == 501) { // 404 Not found || 501 not implemented
                return -2;
            } else {
                return -1;
            }
        }

        /**
         * Assembles a plain-text header of app name, device, OS, timezone, app version, username,
         * server URL, battery, storage and last crash report. It then attaches the log itself,
         * either from memory or from a file.
         */
        private LogPayload buildLogPayload() throws IOException {
            PlatformInfo platformInfo = configuration.getPlatformInfo();
            StringBuffer sb = new StringBuffer();
            sb.append(strings.lookup("app_name"));
            sb.append(" Log");
            sb.append("\n\nDevice model: ").append(platformInfo.getDeviceModel());
            sb.append("\nDevice manufacturer: ").append(platformInfo.getManufacturer());
            sb.append("\nOS version: ").append(platformInfo.getOsVersion());
            sb.append("\nTimezone: ").append(platformInfo.getTimezone());
            sb.append("\nApp version: ").append(customization.getVersion());
            sb.append("\nUsername: ").append(configuration.getUsername());
            sb.append("\nServer url: ").append(configuration.getBrowserUrl());

            // Battery details come from BatteryLevelController.getInstance, built with the
            // configuration's context and the customization's battery settings.
            BatteryLevelControllerI batteryLevelController = BatteryLevelController.getInstance(configuration.getContext(), customization.getBatterySettings());
            sb.append("\nBattery saver status: ").append(batteryLevelController.getBatterySaverStatus());
            sb.append("\nBattery status: ").append(batteryLevelController.getBatteryStatus());

            KeyValueStore fileSystem = PlatformLocator.getFileSystem();
            sb.append("\n\nSD Card available: ").append(fileSystem.isExternalStorageWritable());
            // The SD card path line is written only when a device name exists.
            if (fileSystem.getDeviceName() != null) {
                sb.append("\nSD Card path: ").append(fileSystem.getDeviceName());
            }
            Vector<String> filepaths =  storageInfo.getFilePaths();
            sb.append("\n\nAvailable storages:");
            // A null storage list leaves just its heading in the text; the same holds for the two
            // lists below.
            if (filepaths != null) {
                for (String path : filepaths) {
                    sb.append("\n");
                    sb.append(" - ").append(path);
                }
            }
            Vector<String> pathOnExtStorage = storageInfo.getAllPaths();
            sb.append("\n\nDCIM Buckets");
            if (pathOnExtStorage != null) {
                for (String path : pathOnExtStorage) {
                    sb.append("\n");
                    sb.append(" - ").append(path);
                }
            }
            Vector<String> directoryOnExtStorage = storageInfo.getDirectories();
            sb.append("\n\nDCIM directories");
            if (directoryOnExtStorage != null) {
                for (String directory : directoryOnExtStorage) {
                    sb.append("\n");
                    sb.append(" - ").append(directory);
                }
            }

            String lastCrashReport = configuration.getCurrentStatus();
            // A null status is written as "none".
            sb.append("\n\nLast crash report: ").append(lastCrashReport == null ? "none" : lastCrashReport);
            sb.append("\n\n");

            LogContent logContent = AppLogger.getLogContent();

            // A count of 0 means getContent holds a log file path rather than log text. The header
            // bytes are then streamed ahead of the file, and the length adds both: for example,
            // 1,200 header bytes plus a 50,000-byte file gives 51,200.
            if (logContent.getCount() == 0) {
                // We send the content of the log file instead of the content returned from LogContent
                File logFile = new File(logContent.getContent());
                FileInputStream fis = new FileInputStream(logFile);

                byte[] inputb = sb.toString().getBytes();
                InputStream headerBytesInputStream = new ByteArrayInputStream(inputb); // String
                // with headers
                long logContentSize = logFile.length() + inputb.length;
                return new LogPayload(new SequenceInputStream(headerBytesInputStream, fis),
                        logContentSize);
            } else {
                // Otherwise the in-memory log text is appended, and the whole payload is measured
                // in encoded bytes, not characters.
                sb.append(logContent.getContent());
                byte[] inputb = sb.toString().getBytes();
                long logContentLength = inputb.length;
                InputStream inputStream = new ByteArrayInputStream(inputb);
                return new LogPayload(inputStream, logContentLength);
            }
        }

        private void notifyStart() {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("SendLogHandler", "Send log started");
            }
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    /**
     * onStart comes before the upload begins. onComplete receives the mapped result code 0, -1 or
     * -2, not the raw HTTP status.
     */
    public interface SendLogCallback {
        void onStart();

        void onComplete(int statusCode);
    }

    /**
     * Pairs the body stream with its exact byte count, so the headers can be set before the body
     * is written.
     */
    private class LogPayload {
        public InputStream stream;
        public long length;

        public LogPayload(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }
    }

}
