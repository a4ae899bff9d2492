/*
 * Bus message carrying a refresh code and, optionally, the source context it applies to; forced
 * starts as false.
 */
package com.gallavio.client.engine;

import app.db.SourceContext;

import com.gallavio.util.bus.BusMessage;

public class RefreshMessage extends BusMessage {

    private int code;
    private SourceContext source;
    private boolean forced = false;

    public RefreshMessage(SourceContext source, int code) {
        this.code = code;
        this.source = source;
    }

    /**
     * With this constructor the source stays null, so receivers must handle a missing context.
     */
    public RefreshMessage(int code) {
        this.code = code;
    }

    public RefreshMessage withCode(int code) {
        return this;
    }

    public RefreshMessage withForced(boolean forced) {
        return this;
    }

    public int getCode() {
        return code;
    }

    public SourceContext getSource() {
        return source;
    }

    public boolean isForced() {
        return forced;
    }
}
