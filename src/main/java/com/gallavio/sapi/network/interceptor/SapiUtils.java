/*
 * Static helpers for the interceptor: form-style URL encoding of query values, blank checks,
 * lenient JSON parsing of response bytes, and conversion of a failed response into an
 * HttpErrorException.
 */
package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.exceptions.HttpErrorException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONObject;

public class SapiUtils {

    /**
     * Leaves only ASCII letters and digits as they are, turns a space into '+', and writes every
     * other char as its UTF-8 bytes, each as % plus two hex digits. For example, '/' becomes %2f,
     * and 'é' becomes %c3%a9. Returns null for null input.
     */
    public static String urlEncode(final String input)
    {
        if (input != null) {
            final StringBuilder resultStr = new StringBuilder();
            try {
                for (int i = 0; i < input.length(); i++) {
                    final char ch = input.charAt(i);
                    if ((ch >= '0' && ch <= '9')
                            || (ch >= 'A' && ch <= 'Z')
                            || (ch >= 'a' && ch <= 'z')) {
                        resultStr.append(ch);
                    } else if (ch == ' ') {
                        resultStr.append("+");
                    } else {
                        // A character outside the Basic Multilingual Plane spans two chars.
                        // Reading the full code point and skipping the low surrogate encodes it
                        // once, e.g. U+1F600 becomes %f0%9f%98%80.
                        final int codePoint = input.codePointAt(i);
                        i += Character.charCount(codePoint) - 1;
                        for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
                            resultStr.append("%");
                            // Pads single-digit bytes, e.g. a tab (0x09) becomes %09 rather than
                            // %9; toHexString yields lowercase digits.
                            if ((b & 0xFF) <= 0x000F) {
                                resultStr.append("0");
                            }
                            resultStr.append(Integer.toHexString(b & 0xFF));
                        }
                    }
                }
            } catch (Exception e) {
                // On any failure, the text encoded so far is returned instead of an exception.
                return resultStr.toString();
            }
            return resultStr.toString();
        }
        return null;
    }

    public static  boolean isNotBlank(final String str) {
        return !isBlank(str);
    }

    public static boolean isBlank(final String s) {
        if (s == null) return true;
        // trim strips all chars up to U+0020, so whitespace-only strings such as "  \t" count as
        // blank.
        return (s.trim().equals(""));
    }

    /**
     * Returns null for a null body, or when the bytes read as UTF-8 are not a JSON object, e.g. a
     * JSON array or an HTML error page.
     */
    static JSONObject parseJson(final byte[] responseBody) {
        try {
            if (responseBody != null) {
                String json = new String(responseBody, StandardCharsets.UTF_8);
                return new JSONObject(json);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns null for a successful response. Otherwise the internal code is error.code from a
     * JSON body, or the empty string when the body has no error object.
     */
    public static HttpErrorException buildHttpError(Response response, byte[] responseBody) {
        if (response.isSuccessful()) return null;
        final JSONObject root = parseJson(responseBody);

        final String errorCode;
        if (root != null && root.has("error")) {
            final JSONObject error = root.optJSONObject("error");
            errorCode = error != null ? error.optString("code") : "";
        } else {
            errorCode = "";
        }
        final Map<String, List<String>> headers;
        final Headers responseHeaders = response.headers();
        if (responseHeaders != null) {
            headers = responseHeaders.toMultimap();
        } else {
            headers = null;
        }
        return new HttpErrorException(response.code(), headers, errorCode);
    }
}
