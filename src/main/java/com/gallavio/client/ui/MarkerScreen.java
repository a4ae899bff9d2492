/*
 * Marker interface extending ScreenContext without adding any methods of its own.
 */
package com.gallavio.client.ui;

public interface MarkerScreen extends ScreenContext {

}
