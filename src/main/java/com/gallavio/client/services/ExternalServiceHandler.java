/*
 * Sends the remote calls behind external services: listing them, fetching one, revoking an
 * authorization, saving an authorization token and activating an import. Every call goes through
 * sendRequest, which builds a new SapiHandler from the controller's configuration and runs one
 * query. Apart from a blank-name check, the fetches turn every failure into a plain IOException.
 * The write calls map transport and JSON errors to SapiException kinds, and rethrow a reply body
 * that reports an error as a SapiException with the server's code. LabelChangeMessage is a bus
 * message carrying one changed flag.
 */
package com.gallavio.client.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  External services handler API. Performs the remote calls for external services, whereas
 *  ExternalServiceStore performs local and cached data manipulation for external services.
 */
public class ExternalServiceHandler  {
    /**
     * Read once from the controller at construction. It supplies the platform info for the
     * devicetype parameter and the settings and credentials for each SapiHandler.
     */
    private Configuration configuration;
    public ExternalServiceHandler(Controller controller) {
        this.configuration = controller.getConfiguration();
    }

    /**
     * Assigns a label to a source.
     */
    public void removeShare(Label label, final BaseSyncSource syncSource) {
        // Delegates to the platform label operations and identifies the source only by its id.
        PlatformLocator.getLabelOperations().removeLabelShare(label, syncSource.getId());
    }



    /**
     * Fetches all services from the server.
     * @return Vector<ServiceInfo>
     */
    public Vector<ServiceInfo> fetchServices() throws IOException {
        Vector<ServiceInfo> services = new Vector<ServiceInfo>();
        try {

            Vector<String> params = new Vector<>();
            // Desktop platforms send devicetype=desktop; every other platform sends
            // devicetype=mobile.
            final String deviceType = configuration.getPlatformInfo().isDesktop() ? "desktop" : "mobile";
            params.addElement("devicetype=" + deviceType);
            JSONObject obj = sendRequest("externalservice", "get", params, null, null, "GET");
            JSONObject data = obj.getJSONObject("data");
            // A response without a data object yields an empty list rather than an error.
            if (data != null) {

                JSONArray jsonServices = data.getJSONArray("services");

                for (int i=0;i<jsonServices.length();i++) {
                    services.add(ServiceMapper.fromJson(jsonServices.getJSONObject(i)));
                }
            }
            return services;
        } catch (Throwable e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to retrieve services", e);
            throw new IOException("Failed to retrieve services");
        }
    }

    public ServiceInfo fetchService (final String serviceName) throws IOException {
        // This check sits before the try, so a blank name surfaces as IllegalArgumentException
        // instead of being wrapped in IOException.
        if (StringUtils.isBlank(serviceName))
            throw new IllegalArgumentException("Service name mus tno be null nor empty");
        try {
            Vector<String> params = new Vector<>();
            JSONObject obj = null;
            final String deviceType = configuration.getPlatformInfo().isDesktop() ? "desktop" : "mobile";
            params.addElement("servicename=" + serviceName);
            params.addElement("devicetype=" + deviceType);
            // This uses the same resource and command as fetchServices. With the extra servicename
            // parameter, the reply is read as one service object directly under data, not as a
            // services array.
            obj = sendRequest("externalservice", "get", params, null, null, "GET");

            JSONObject data = obj.getJSONObject("data");
            // This IOException is caught by the Throwable handler below, logged a second time and
            // replaced by a new IOException with the same message.
            if (data == null) {
                AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to retrieve service");
                throw new IOException("Failed to retrieve service");
            }
            return ServiceMapper.fromJson(data);
        } catch (Throwable e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to retrieve service", e);
            throw new IOException("Failed to retrieve service");
        }
    }

    public void revokeService(ServiceInfo service) throws SapiException {
        AppLogger.info(ExternalServiceHandler.class.getSimpleName(), () -> "Revoking service authorization");
        try {
            String cmd = "revoke";
            // The service key becomes part of the resource path; for example, key demo gives
            // externalservice/demo with command revoke.
            String resource = "externalservice/" + service.getServiceKey();
            JSONObject obj = sendRequest(resource, cmd, null, null, null, "POST");
            // A reply can arrive normally yet report an error in its body. That error is rethrown
            // with the server's code and message. No catch below takes SapiException, so it
            // reaches the caller unchanged.
            if (SapiErrorResponse.hasError(obj)) {
                SapiErrorResponse err = SapiErrorResponse.fromJson(obj);
                throw new SapiException(err.getCode(), err.getMessage(), err.getCause());
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to revoke service authorization", e);
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to revoke service authorization", e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to revoke service authorization", e);
            throw new SapiException.Unknown();
        }
    }

    /**
     * Single entry point for all remote calls; it is protected so subclasses can override it
     * together with getSapiHandler. Null params, headers or data arguments are passed straight to
     * the handler.
     */
    protected JSONObject sendRequest(final String resource, final String command, Vector<String> params, Hashtable headers,
                                   JSONObject data, final String verb) throws JSONException, IOException {
        return getSapiHandler().query(resource, command, params, headers, data, verb);
    }

    protected SapiHandler getSapiHandler() {
        // Creates a new handler and credentials provider on every call, so no handler instance is
        // reused between requests.
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    /**
     * Updates the authorization token for a service
     */
    public void updateToken(final JSONObject data) throws SapiException {
        AppLogger.info(ExternalServiceHandler.class.getSimpleName(), () -> "Updating service token");
        try {
            final String resource = "externalservice/authorization";
            String cmd = "save";
            JSONObject container = new JSONObject();
            // The caller's object is sent as the value of a data key, for example {"data": {...}}.
            container.put("data", data);
            AppLogger.trace(ExternalServiceHandler.class.getSimpleName(), () -> "Update request: " + container.toString());
            JSONObject obj = sendRequest(resource, cmd, null, null, container, "POST");
            if (SapiErrorResponse.hasError(obj)) {
                SapiErrorResponse err = SapiErrorResponse.fromJson(obj);
                throw new SapiException(err.getCode(), err.getMessage(), err.getCause());
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed update item name", e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed update item name", e);
            throw new SapiException.Unknown();
        }
    }

    public void activateImport(ServiceInfo service) throws SapiException, IOException {
        AppLogger.info(ExternalServiceHandler.class.getSimpleName(), () -> "Activating import for service " + service.getServiceKey());
        try {
            // Both the key and an import suffix go into the path; for example, key demo gives
            // externalservice/demo/import with command activate.
            final String resource = "externalservice/" + service.getServiceKey() + "/import";
            String cmd = "activate";
            JSONObject obj = sendRequest(resource, cmd, null, null, null, "POST");
            if (SapiErrorResponse.hasError(obj)) {
                SapiErrorResponse err = SapiErrorResponse.fromJson(obj);
                throw new SapiException(err.getCode(), err.getMessage(), err.getCause());
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();

        } catch (PaymentRequiredException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to activate import for service " + service.getServiceKey(),e);
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to activate import for service " + service.getServiceKey(),e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            AppLogger.error(ExternalServiceHandler.class.getSimpleName(), () -> "Failed to activate import for service " + service.getServiceKey(),e);
            throw new SapiException.Unknown();
        }catch (SapiException e) {
            // The || short-circuits, so the extra fetch runs only for EXT-SRV-1015. That fetch can
            // throw the IOException this method declares.
            if(!e.getCode().equals("EXT-SRV-1015") || !fetchService(service.getServiceKey()).getAuthority().equals("importing")){
                throw e;
            } else{
                AppLogger.error(ExternalServiceHandler.class.getSimpleName(),() -> "Server response says it is already importing. Do not propagate the exception" ,e);
            }
        }
    }


    /**
     * Bus message whose only payload is whether labels changed; the flag is fixed at construction.
     */
    public static class LabelChangeMessage extends BusMessage {
        private boolean changed;
        public LabelChangeMessage(boolean changed) {
            this.changed = changed;
        }

        public boolean getChanged() {
            return  changed;
        }
    }
}
