/*
 * Holds the code, message, cause and parameter names from a SAPI "error" object, and builds them
 * from raw response bytes. isErrorResponse and fromBytes both decode the bytes as UTF-8 JSON.
 * isErrorResponse only checks for a top-level "error" key, while fromBytes hands the parsed object
 * to fromJson, which reads each field on its own and leaves any missing one null. Parsing failures
 * become false or null rather than exceptions.
 */
package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class SapiErrorResponse {
    /**
     *
     * "error": {
     *   "code": "code string",
     *   "message": "message string",
     *   "cause": "error cause",
     *   "parameters": ["key": "error parameters"],
     * }
    */

    /**
     * Error code, can be null
     */
    private String code;

    /**
     * Error parameters, can be null
     */
    private List<String> parameters;

    /**
     * Can be null
     */
    private String cause;

    /**
     * Can be null
     */
    private String message;

    public SapiErrorResponse() {

    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public String getCause() {
        return cause;
    }


    public SapiException toSapiException() {
        // The parameters are not passed to the exception; only the code, message and cause are.
        return new SapiException(getCode(), getMessage(), getCause(), "");
    }

    @Override
    public String toString() {
        // Null fields are printed as the text "null".
        return String.format("error code: %s, message: %s, cause: %s", getCode(), getMessage(), getCause());
    }

    public SapiErrorResponse(String code, String message, String cause) {
        setCode(code);
        setMessage(message);
        setCause(cause);
    }

    public SapiErrorResponse(String code, String message) {
        // The two- and one-argument constructors chain to this one and leave the missing fields
        // null.
        this(code, message, null);
    }

    public SapiErrorResponse(String code) {
        this(code, null, null);
    }

    public static SapiErrorResponse fromBytes(byte[] data) {
        SapiErrorResponse res = null;

        try {
            JSONObject json = parseJson(data);

            // Any failure, such as non-UTF-8 bytes or text that is not a JSON object, gives null.
            // Valid JSON without an "error" key gives an object with all fields null.
            res = fromJson(json);
        } catch(Exception e) {
            // Let's return null in this case...
        }

        return res;
    }

    public static boolean isErrorResponse(byte[] data) {
        boolean errorResponse = false;

        // Null or empty data returns false without parsing.
        if(data != null && data.length != 0) {
            try {
                JSONObject json = parseJson(data);

                errorResponse = hasError(json);
            } catch(Exception e) {
                // Send just false
            }
        } else {
            errorResponse = false;
        }

        return errorResponse;
    }

    public static SapiErrorResponse fromJson(JSONObject json) {

        /**
         *
         * "error": {
         *   "code": "code string",
         *   "message": "message string",
         *   "cause": "error cause",
         *   "parameters": ["key": "error parameters"],
         * }
         *
         */

        if(json == null) {
            // Unlike the byte-level helpers, a null object here is an error rather than a null or
            // false result.
            throw new IllegalArgumentException("SAPI response cannot be null");
        }

        JSONObject errorObject = null;
        // The response object is created even when there is no "error" key, so fromJson never
        // returns null.
        SapiErrorResponse res = new SapiErrorResponse();

        if(json.has("error")) {
            try {
                errorObject = json.getJSONObject("error");
            } catch (JSONException e) {
                errorObject = null;
            }

            // Code
            try {
                // Each field has its own try block, so a missing code does not stop the message,
                // cause or parameters from being read.
                res.setCode(errorObject.getString("code"));
            } catch (JSONException e) {
            }

            // Message
            try {
                res.setMessage(errorObject.getString("message"));
            } catch (JSONException e) {
            }

            // Cause
            try {
                res.setCause(errorObject.getString("cause"));
            } catch (JSONException e) {
            }

            // Parameters - it sends a list of param:value, but only param is read here
            try {
                // Each entry must be an object with a "param" key. Example:
                // [{"param":"a"},{"param":"b"}] gives ["a","b"]. If any entry fails, the loop
                // stops and the parameters stay null.
                JSONArray paramsJsonArray = errorObject.getJSONArray("parameters");

                List<String> parameters = new ArrayList<String>();

                for (int i=0; i<paramsJsonArray.length(); ++i) {
                    String param = paramsJsonArray.getJSONObject(i).getString("param");

                    parameters.add(param);
                }

                res.setParameters(parameters);
            } catch (JSONException e) {
            }

        }

        // This log is written on every call, even when there is no "error" key; the supplier
        // builds the text only if the logger asks for it.
        AppLogger.error("SapiResultError", () -> new StringBuffer("Error in SAPI response")
                .append("\r\n")
                .append("code: ").append(res.getCode())
                .append("\r\n")
                .append("cause: ").append(res.getCause())
                .append("\r\n")
                .append("message: ").append(res.getMessage())
                .append("\r\n")
                .toString());

        return res;
    }

    public static boolean hasError(JSONObject json) {
        // Only the presence of the key is checked, not its content.
        if(json == null) {
            return false;
        } else {
            return json.has("error");
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    private static JSONObject parseJson(byte[] data) throws Exception {
        // The throws Exception clause covers both the UTF-8 decoding exception and the
        // JSONException for text that is not a JSON object.
        String dataString = new String(data, "UTF-8");

        return new JSONObject(dataString);
    }
}
