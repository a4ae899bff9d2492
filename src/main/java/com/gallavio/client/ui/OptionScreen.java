/*
 * Marker interface for option screens that adds no methods to ScreenContext.
 */
package com.gallavio.client.ui;

public interface OptionScreen extends ScreenContext {

}
