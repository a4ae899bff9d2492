/*
 * Item task message for downloads that also carries an optional full name, which is set after
 * construction.
 */
package com.gallavio.client.engine;

public class DownloadTaskMessage extends ItemTaskMessage {

    private String fullName;

    public DownloadTaskMessage(int type, ItemTask item) {
        super(type, item);
    }

    public void setFullName(String name) {
        fullName = name;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public String toString() {
        // Appends the name to the parent's text, printing "null" when setFullName was never
        // called.
        return super.toString() + " fullname " + fullName;
    }
}
