/*
 * Sends a media-set save request to the server's "media/set" endpoint through a SapiHandler and
 * turns the JSON reply into a LabelLinkResult. Subclasses build the request body and call
 * postMediaSetRequest, which queries with POST and hands the reply to parseLandingPage. Handler
 * exceptions it catches and replies without a "success" key are logged and give null rather than
 * being thrown.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.util.AppLogger;

import app.shared.domain.label.LabelLinkResult;

import java.io.IOException;

public abstract class BaseMediaSetSapiManager implements MediaSetService {

    private static final String TAG = "BaseMediaSetSapiManager";

    private SapiHandler handler;

    public BaseMediaSetSapiManager(SapiHandler aHandler) {
        handler = aHandler;
    }

    /**
     * A reply counts as successful only when it is non-null and has a "success" key, whatever its
     * value; url and id each fall back to null when absent.
     */
    private LabelLinkResult parseLandingPage(JSONObject response) {
        if (response != null && response.has("success")) {
            String url = response.optString("url", null);
            String labelId = response.optString("id", null);

            return new LabelLinkResult(url, labelId);
        }
        AppLogger.error(TAG, () -> "Landing-page SAPI request failed");
        return null;
    }

    protected LabelLinkResult postMediaSetRequest(JSONObject jsonRequest) {
        try {
            String uri = "media/set";
            String callType = "save";

            // Exceptions other than the four caught below propagate to the caller.
            JSONObject response = handler.query(uri, callType, null, null, jsonRequest, "POST");
            return parseLandingPage(response);
        } catch (NotSupportedCallException e) {
            AppLogger.error(TAG, () -> "Server doesn't support the SAPI call", e);
        } catch (NotAuthorizedCallException e) {
            AppLogger.error(TAG, () -> "Server authentication failure, try to login again", e);
        } catch (JSONException e) {
            AppLogger.error(TAG, () -> "JSON error", e);
        } catch (IOException e) {
            AppLogger.error(TAG, () -> "I/O error", e);
        }

        return null;
    }

}
