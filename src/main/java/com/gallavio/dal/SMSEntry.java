/*
 * Serializable plain record holding the fields of one SMS message as public mutable fields, with
 * no behaviour or validation.
 */
package com.gallavio.dal;

import java.io.Serializable;

public class SMSEntry implements Serializable {
    public long id;
    public String threadId;
    public String address;
    public String body;
    public long date;
    public int type;
    public boolean read;
    public long dateSent;
    public boolean seen;
    public int status;
    public String subject;
    public String serviceCenter;
    public int protocol;

}
