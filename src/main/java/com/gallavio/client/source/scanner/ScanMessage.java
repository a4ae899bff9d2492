/*
 * Bus message carrying an int scan event type and the source it concerns. Both are set at
 * construction and can only be read afterwards.
 */
package com.gallavio.client.source.scanner;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.util.bus.BusMessage;

public class ScanMessage extends BusMessage {

    private int type;
    private BaseSyncSource source;

    public ScanMessage(int type, BaseSyncSource source) {
        this.type = type;
        this.source = source;
    }

    public int getType() {
        return type;
    }

    public BaseSyncSource getSource() {
        return source;
    }
}
