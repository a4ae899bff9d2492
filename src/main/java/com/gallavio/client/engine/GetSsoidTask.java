/*
 * Fetches the user's SSO id with one GET query on profile/ssoid and reports the outcome to a
 * ValueSink. On success the sink gets int 0, then the expiration time as a long, then the ssoid
 * string. On a null reply, an error object, a reply lacking data.sso.ssoid, or any exception, it
 * gets int 1 and a null string. The handler built in the constructor can be replaced through
 * setSapiHandler before requestSsoid runs.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ValueSink;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetSsoidTask {

    private SapiHandler sapiHandler = null;
    private ValueSink listener;
    
    public GetSsoidTask(ValueSink listener, Configuration configuration) {
	this.listener = listener;
        // The default handler is built from the configuration and its credentials provider.
        setSapiHandler(new SapiHandler(configuration, configuration.createCredentialsProvider()));
    }
    
    /**
     * Failure is signalled by int 1 and a null string; the long value is not set.
     */
    private void notifyFailure() {
        listener.setIntValue(1);
        listener.setStringValue(null);
    }
    
    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }
    
    public void requestSsoid() {
        try {
            // Only the path, the name get and the GET method are given; every other argument is
            // null.
            JSONObject output =
                    sapiHandler.query("profile/ssoid", "get", (Vector) null, (Hashtable) null, (JSONObject) null, "GET");
            if (output == null) {
                Log.error("GetSSOIDTask", "Failed to get SSOID: null response");
                notifyFailure();
                return;
            }
            
            if (Log.isLoggable(3)) {
                Log.trace("GetSSOIDTask", "SSOID response received");
            }

            // An error object takes priority: when both error and data are present, only this
            // branch runs.
            if (output.has("error")) {
                JSONObject errorObject = output.getJSONObject("error");
                
                if (Log.isLoggable(0)) {
                    Log.error("GetSSOIDTask", "Failed to get SSOID " + errorObject.getString("code") + ":" +
                            errorObject.getString("message"));
                }
                notifyFailure();
                
            } else if (output.has("data")) {
                JSONObject data = output.getJSONObject("data");
                if (!data.has("sso")) {
                    if (Log.isLoggable(0)) {
                        Log.error("GetSSOIDTask", "Failed to get SSOID: response not formatted according rules");
                    }
                    notifyFailure();
                    return;
                }
                JSONObject sso = data.getJSONObject("sso");
                if (!sso.has("ssoid")) {
                    if (Log.isLoggable(0)) {
                        Log.error("GetSSOIDTask", "Failed to get SSOID: response not formatted according rules");
                    }
                    notifyFailure();
                    return;
                }
                
                // The int 0 is sent before the other fields are read; if expirationtime is missing
                // or not a number, getLong throws JSONException and the catch then sends 1 and
                // null.
                listener.setIntValue(0);
                listener.setLongValue(sso.getLong("expirationtime"));
                listener.setStringValue(sso.getString("ssoid"));
                
            } else {
                if (Log.isLoggable(0)) {
                    Log.error("GetSSOIDTask", "Failed to get SSOID: response not handled");
                }
                notifyFailure();
            }
        } catch (IOException ioe) {
            if (Log.isLoggable(0)) {
                Log.error("GetSSOIDTask", "Failed to get SSOID", ioe);
            }
            notifyFailure();
        } catch (JSONException jsonEx) {
            if (Log.isLoggable(0)) {
                Log.error("GetSSOIDTask", "Failed to parsing JSON while getting SSOID", jsonEx);
            }
            notifyFailure();
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error("GetSSOIDTask", "Failed to get SSOID", e);
            }
            notifyFailure();
        }
    }
}
