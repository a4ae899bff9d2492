/*
 * Forward-only sequence of Records, read with hasMoreElements and nextElement and released with
 * close.
 */
package com.gallavio.contacts.storage;

public interface RowEnumerator {

    public void close();
    public boolean hasMoreElements();
    public Record nextElement();

}
