/*
 * Serializable plain record of one call log row, with public fields.
 */
package com.gallavio.dal;

import java.io.Serializable;

public class CallLogEntry implements Serializable {
    public String number;
    public long date;
    public long duration;
    public int type;
    public int newEntry;
}
