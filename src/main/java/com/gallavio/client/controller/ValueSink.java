/*
 * Abstract receiver for a string, int or long value; each subclass decides how to use it.
 */
package com.gallavio.client.controller;

public abstract class ValueSink {

    public abstract void setStringValue(String value);

    public abstract void setIntValue(int value);

    public abstract void setLongValue(long value);

}
