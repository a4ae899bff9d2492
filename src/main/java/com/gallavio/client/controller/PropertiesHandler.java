/*
 * Reads and writes profile properties through the profile/properties SAPI endpoint with POST
 * requests. In both directions the body has the form {"data": {"properties": [...]}}. A read lists
 * the requested entries, or sends no body when the list is null, and gets back objects holding a
 * name and a value. A write sends name and value objects built from the caller's map. Each call
 * builds a new SapiHandler from the controller's configuration and its credentials provider.
 * getProperties turns most failures into a null result, setProperties logs and rethrows, and
 * setPropertiesAsync puts off the write until subscription and adds no logging.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Class responsible for updating properties using the SAPI calls.
 */
public class PropertiesHandler {

    private Controller controller;

    public PropertiesHandler(Controller controller) {
        this.controller = controller;
    }

    /**
     * Gets the properties of requested services by making a getProperties
     * SAPI call.
     *
     * @return the response returned by the server. Null on I/O, JSON or
     * unsupported call errors.
     */
    public HashMap<String, String> getProperties(Vector services) throws Exception {
        SapiHandler sapiHandler;
        // The map is filled as server entries are read, so the generic catch below can return what
        // was collected before a failure.
        HashMap<String, String> properties = new HashMap<String, String>();
        try {
            sapiHandler = createSapiHandler();

            JSONObject servicesJson;
            JSONObject data;
            JSONObject data_r;
            // When services is null, no request body is sent and the server's own default applies.
            if (services!=null) {

                // Building the request json
                servicesJson = new JSONObject();
                data = new JSONObject();
                JSONArray jsonNameValueArray = new JSONArray();

                for (int i = 0; i < services.size(); ++i) {
                    jsonNameValueArray.append(services.get(i));
                }

                data.put("properties", jsonNameValueArray);
                servicesJson.put("data", data);
            } else servicesJson = null;

            // Reading the properties from the server
            JSONObject resp = sapiHandler.query("profile/properties", "get", null, null, servicesJson, "POST");
            data_r = resp.getJSONObject("data");
            JSONArray jsonProperties = data_r.getJSONArray("properties");

            // Let's get the properties returned by the server
            for (int i = 0; i < jsonProperties.length(); i++) {
                JSONObject jsonProperty = jsonProperties.getJSONObject(i);
                // An entry is kept only when it has both a name and a value; a partial entry is
                // skipped without error.
                String name = jsonProperty.has("name") ? jsonProperty.getString("name") : null;
                String value = jsonProperty.has("value") ? jsonProperty.getString("value") : null;
                if (name != null && value !=null) {
                    properties.put(name, value);
                }
            }

            // The error check runs after the entries are copied, so the exception from
            // throwSapiError falls to the catches below. Unless it matches one of the earlier
            // types, the generic catch returns the entries read so far.
            if (SapiErrorResponse.hasError(data_r)) {
                throwSapiError(data_r);
            }

        } catch (NotSupportedCallException ex) {
            AppLogger.error("PropertiesHandler", () -> "Server doesn't support the SAPI call", ex);
            return null;
        } catch (IOException ex) {
            AppLogger.error("PropertiesHandler", () -> "I/O error", ex);
            return null;
        } catch (JSONException ex) {
            AppLogger.error("PropertiesHandler", () -> "JSON error", ex);
            return null;
        } catch (Exception ex) {
            AppLogger.error("PropertiesHandler", () -> "Failed", ex);
            // Unlike the catches above, this returns the partial map rather than null, for example
            // an empty map when the first property entry cannot be read.
            return properties;
        }

        return properties;
    }

    /**
     * Sets the properties provided using a setProperties SAPI call.
     */
    public void setProperties(HashMap<String, String> properties) throws Exception {
        try {

            doSetProperties(properties);

        } catch (NotSupportedCallException ex) {
            AppLogger.error("PropertiesHandler", () -> "Server doesn't support the SAPI call", ex);
            // Each branch only adds a log line and rethrows the same exception, so callers see the
            // original type.
            throw ex;
        } catch (IOException ex) {
            AppLogger.error("PropertiesHandler", () -> "I/O error", ex);
            throw ex;
        } catch (JSONException ex) {
            AppLogger.error("PropertiesHandler", () -> "JSON error", ex);
            throw ex;
        } catch (Exception ex) {
            AppLogger.error("PropertiesHandler", () -> "Failed", ex);
            throw ex;
        }
    }

    protected void doSetProperties(HashMap<String, String> properties)
            throws JSONException, IOException, SapiException {
        SapiHandler sapiHandler = createSapiHandler();


        // Building the request json
        JSONArray jsonProperties = new JSONArray();
        // The caller's map is left as it is, so a failed call can be sent again with it.
        Iterator<Map.Entry<String, String>> i = properties.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry<String, String> entry = i.next();
            JSONObject jsonProperty =  new JSONObject();
            jsonProperty.put("name", (Object) entry.getKey());
            jsonProperty.put("value", (Object) entry.getValue());
            jsonProperties.append(jsonProperty);
        }

        JSONObject data = new JSONObject();
        data.put("properties", jsonProperties);

        JSONObject commandData = new JSONObject();
        commandData.put("data", data);

        // Updating the properties server side

        JSONObject resp = sapiHandler.query("profile/properties", "set", null, null, commandData, "POST");
        // Failure is decided only by the error flag in the response; nothing else in the response
        // is read.
        if (SapiErrorResponse.hasError(resp)) {
            throwSapiError(resp);
        }
    }

    protected SapiHandler createSapiHandler() {
        Configuration config = controller.getConfiguration();
        String sapiUrl = config.getSapiUrl();
        SapiHandler sapiHandler = new SapiHandler(config, config.createCredentialsProvider());
        return sapiHandler;
    }

    /**
     * Async variant of setting properties.
     */
    public io.reactivex.Completable setPropertiesAsync(final HashMap<String, String> properties) {
        // Nothing is sent until subscription. Each subscription builds a new handler and sends the
        // request again, and any failure goes to the subscriber's error path.
        return io.reactivex.Completable.fromAction(
                () -> {
                    doSetProperties(properties);
                });
    }

    //----------------------------------------------------------- Private methods

    private void throwSapiError(JSONObject resp) throws SapiException {
        AppLogger.error("PropertiesHandler", "Error in sapi call");
        // The response content is not used here; every server error reaches callers as the same
        // SapiException.Unknown.
        SapiException.Unknown sapiEx = new SapiException.Unknown();
        throw sapiEx;
    }
}
