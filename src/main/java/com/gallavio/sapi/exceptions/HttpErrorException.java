/*
 * IOException carrying an HTTP status, the response headers and a server-side error code string
 * taken from the body. The status and the internal code together identify specific server
 * conditions through the two boolean predicates. The shorter constructors default the internal
 * code to the empty string and the headers to null.
 */
package com.gallavio.sapi.exceptions;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class HttpErrorException extends IOException {

    private static final int HTTP_405 = 405;
    private static final String INTERNAL_ERROR_MANDATORY_EMAIL_NOT_SET = "PRO-1158";
    private static final String INTERNAL_ERROR_MANDATORY_TERMS_AND_CONDITION_NOT_ACCEPTED = "PRO-1137";

    private static final long serialVersionUID = 1L;
    private final int httpErrorCode;
    private final Map<String, List<String>> headers;
    private final String internalErrorCode;

    public HttpErrorException(final int code, Map<String, List<String>> headers, String internalErrorCode) {
        // The message carries only the status, e.g. "HttpError 500".
        super("HttpError " + code);
        this.httpErrorCode = code;
        this.headers = headers;
        this.internalErrorCode = internalErrorCode;
    }

    private boolean checkError(final int code, final String internalErrorCode) {
        // equals is called on the constant argument, so a null stored internal code simply yields
        // false.
        return httpErrorCode == code &&
                internalErrorCode.equals(this.internalErrorCode);
    }

    public int getCode() {
        return httpErrorCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getInternalErrorCode() {
        return internalErrorCode;
    }

    public boolean isMandatoryEMailNotSetError() {
        return checkError(HTTP_405, INTERNAL_ERROR_MANDATORY_EMAIL_NOT_SET);
    }

    public boolean isMandatoryTermsAndConditionNotAcceptedError() {
        return checkError(HTTP_405, INTERNAL_ERROR_MANDATORY_TERMS_AND_CONDITION_NOT_ACCEPTED);
    }

    public HttpErrorException(final int code, Map<String, List<String>> headers) {
        // An empty internal code matches neither predicate.
        this(code, headers, "");
    }

    public HttpErrorException(final int code) {
        this(code, null);
    }
}
