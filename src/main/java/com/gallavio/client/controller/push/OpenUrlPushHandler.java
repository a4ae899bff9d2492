/*
 * Opens a URL carried by a push in the browser. createFromParams reads the "url" parameter and
 * passes it to create, and run later hands it to the controller's UI state.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import java.util.Map;

public class OpenUrlPushHandler implements PushHandler {

    private final String url;

    private OpenUrlPushHandler(String url) {
        AppLogger.info("OpenUrlPushHandler", () -> "creating open url push handler with url " + url);
        this.url = url;
    }

    public static Runnable createFromParams(Map<String, ? extends Object> params) {
        // A missing "url" key yields a handler with a null url; a non-String value fails here with
        // ClassCastException.
        return OpenUrlPushHandler.create((String) params.get("url"));
    }

    @Override
    public void run() {
        // The URL is opened in a browser through the UI state.
        Controller.getInstance().getUiState().openInBrowser(url);
    }

    public static Runnable create(String url) {
        return new OpenUrlPushHandler(url);
    }
}
