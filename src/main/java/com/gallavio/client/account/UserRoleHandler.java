/*
 * Fetches the list of user roles from the server's profile/role API and turns each array entry
 * into a UserRole. throwError converts an error response into a SapiException that carries the
 * server's code and message where they can be read.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class UserRoleHandler {
    private SapiHandler sapiHandler;
    
    public UserRoleHandler(Configuration configuration) {
        sapiHandler = createSapiHandler(configuration);
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    /**
     * An error response throws. A response with no data object gives an empty list.
     */
    public List<UserRole> fetchRoles() throws SapiException, IOException, JSONException {
        JSONObject items = sapiHandler.query("profile/role", "get", (Vector) null, (Hashtable) null, (JSONObject) null, "GET");
        List<UserRole> roles = new ArrayList<>();
        if (SapiErrorResponse.hasError(items)) {
            throwError(items);
        } else {
            JSONObject data = items.getJSONObject("data");
            if (data != null) {
                JSONArray rolesArray = data.getJSONArray("roles");
                for (int i = 0; i < rolesArray.length(); i++) {
                    UserRole role = UserRole.fromJson(rolesArray.getJSONObject(i));
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    /**
     * The defaults are replaced one field at a time as each is read, and the finally block throws
     * in every case. If the code can be read but the message cannot, the exception carries that
     * code with the default message. If the error object itself cannot be read, both defaults are
     * used and the raw response is logged.
     */
    private void throwError(JSONObject items) throws SapiException {
        String errorCode = "PRO-1000";
        String errorMessage = "Unknown error in profile handling";
        try {
            JSONObject error = items.getJSONObject("error");
            AppLogger.error("RoleHandler", "Error trying to get user role: " + error.toString());
            errorCode = error.getString("code");
            errorMessage = error.getString("message");
        } catch (Exception e) {
            AppLogger.error("RoleHandler", "An error occurred getting the user role, but response was unparsable (" + items + ")");
        } finally {
            SapiException sapiException = new SapiException(errorCode, errorMessage);
            throw sapiException;
        }
    }

}
