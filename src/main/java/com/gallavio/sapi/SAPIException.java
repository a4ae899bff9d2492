/*
 * Checked exception carrying an error code, optional data and an array of parameter strings. Every
 * constructor funnels into the four-argument one, which starts parameters as an empty array. The
 * ErrorWrapper constructor then refills it from the wrapper's parameter maps. Equality depends on
 * the code alone.
 */
package com.gallavio.sapi;

import java.util.List;
import java.util.Map;

public class SAPIException extends Exception {

    public static final String UNKNOWN = "UNKNOWN";

    private final String code;
    private final String data;
    private String[] parameters;

    public SAPIException(String code, String message, String data) {
        this(code, message, data, null);
    }

    public SAPIException(String code, String message, Throwable cause) {
        this(code, message, null, cause);
    }

    public SAPIException(String code, String message) {
        this(code, message, null, null);
    }

    public SAPIException(String code, Throwable cause) {
        this(code, null, null, cause);
    }

    public SAPIException(String code, String message, String data, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.data = data;
        this.parameters = new String[0];
    }

    /**
     * Builds the message from the wrapper and sizes the array to the number of parameter maps,
     * storing the toString of each "param" value in order. A null parameter list leaves the empty
     * array.
     */
    public SAPIException(ErrorWrapper errorWrapper) {
        this(errorWrapper.getCode(), composeMessage(errorWrapper));
        List<Map<String, Object>> errParams = errorWrapper.getParameters();
        if (errParams != null) {
            this.parameters = new String[errParams.size()];
            int i = 0;
            for (Map<String, Object> errParam : errParams) {
                Object errParamValue = errParam.get("param");
                if (errParamValue != null) {
                    this.parameters[i] = errParamValue.toString();
                    i++;
                }
            }
        }
    }

    /**
     * With message "Bad token" and cause "expired" this yields: error 'Bad token' caused by
     * 'expired'. With no cause, the second clause is left off.
     */
    private static String composeMessage(ErrorWrapper errorWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append("error ");
        builder.append("'").append(errorWrapper.getMessage()).append("'");
        String cause = errorWrapper.getCause();
        if (cause != null) {
            builder.append(" caused by '").append(cause).append("'");
        }
        return builder.toString();
    }

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String[] getParameters() {
        return this.parameters;
    }

    /**
     * Rejecting null keeps getParameters from returning null. Returns this so the call can be
     * chained after a constructor.
     */
    public SAPIException withParameters(String[] parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("parameters can not be null");
        }
        this.parameters = parameters;
        return this;
    }

    /**
     * Two exceptions are equal when their codes match, whatever their messages, data or
     * parameters.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (!(object instanceof SAPIException)) {
            return false;
        }

        SAPIException other = (SAPIException) object;
        return this.getCode().equals(other.getCode());
    }

}
