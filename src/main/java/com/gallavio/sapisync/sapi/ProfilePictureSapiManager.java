/*
 * Downloads profile pictures as raw bytes from the server's "profile/photo" endpoint via a
 * SapiHandler, for the account, a family member or a label member. Each method issues a GET with
 * the "photodownload" key plus its query parameters and checks the bytes with
 * SapiErrorResponse.isErrorResponse. It logs any parsed error and returns null for error replies
 * or exceptions. Callers therefore receive null instead of an exception on failure.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.util.AppLogger;

import java.util.Vector;

public class ProfilePictureSapiManager implements ProfilePictureService {
    private SapiHandler handler;

    public ProfilePictureSapiManager(SapiHandler aHandler) {
        handler = aHandler;
    }

    /**
     * Builds a handler from the configuration of the Controller singleton and that configuration's
     * credentials provider.
     */
    public static ProfilePictureService create() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();

        SapiHandler aHandler = new SapiHandler(configuration, configuration.createCredentialsProvider());

        return new ProfilePictureSapiManager(aHandler);
    }

    @Override
    public byte[] getAccountPicture() {
        final String TAG_LOG = "ProfilePictureSapiManager";
        try {
            String uri = "profile/photo";
            String rtnKey = "photodownload";
            String httpMethod = "GET";
            byte[] response = handler.queryRaw(uri, rtnKey, null, httpMethod);

            byte[] returnValue;
            // Error replies also arrive as bytes, so they must be told apart from image data
            // before being returned.
            if (SapiErrorResponse.isErrorResponse(response)) {
                AppLogger.error(TAG_LOG, () -> "Error getting account picture profile");
                logErrorResponse(response);
                returnValue = null;
            } else {
                AppLogger.debug(TAG_LOG, () -> "Getting account picture profile went ok!");
                returnValue = response;
            }

            return returnValue;
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error getting account picture profile", e);
            return null;
        }
    }

    @Override
    public byte[] getFamilyMemberPicture(String memberId) {
        final String TAG_LOG = "ProfilePictureSapiManager";
        try {
            String uri = "profile/photo";
            String rtnKey = "photodownload";
            Vector<String> parms = new Vector<String>();
            // Parameters are plain key=value strings with memberId inserted as is, e.g.
            // "familymember=42".
            parms.addElement(String.format("%s=%s", "familymember", memberId));
            String httpMethod = "GET";
            byte[] response = handler.queryRaw(uri, rtnKey, parms, httpMethod);

            byte[] returnValue;
            if (SapiErrorResponse.isErrorResponse(response)) {
                AppLogger.error(TAG_LOG, () -> "Error getting family member picture profile");
                logErrorResponse(response);
                returnValue = null;
            } else {
                int responseLen = response.length;
                // Unlike the other two methods, this one maps an empty non-error body to null.
                if (responseLen == 0) {
                    returnValue = null;
                } else {
                    returnValue = response;
                }
            }

            return returnValue;
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Unable to get family member profile picture from server", e);
            return null;
        }
    }

    @Override
    public byte[] getLabelMemberPicture(String labelId, String memberId) {
        final String TAG_LOG = "ProfilePictureSapiManager";
        try {
            String uri = "profile/photo";
            String rtnKey = "photodownload";
            Vector<String> parms = new Vector<String>();
            parms.addElement(String.format("%s=%s", "labelid", labelId));
            // Both ids are sent, label first, as labelid=... and labelmember=....
            parms.addElement(String.format("%s=%s", "labelmember", memberId));
            String httpMethod = "GET";
            byte[] response = handler.queryRaw(uri, rtnKey, parms, httpMethod);

            byte[] returnValue;
            if (SapiErrorResponse.isErrorResponse(response)) {
                AppLogger.error(TAG_LOG, () -> "Error getting account picture profile for label member");
                logErrorResponse(response);
                returnValue = null;
            } else {
                returnValue = response;
            }

            return returnValue;
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error getting account picture profile for label member", e);
            return null;
        }
    }

    /**
     * Logs the parsed error only when fromBytes returns a non-null object, passing its toString as
     * a method reference.
     */
    private void logErrorResponse(byte[] response) {
        final String TAG_LOG = "ProfilePictureSapiManager";
        SapiErrorResponse errorResponse = SapiErrorResponse.fromBytes(response);
        if (errorResponse != null) {
            AppLogger.error(TAG_LOG, errorResponse::toString);
        }
    }
}
