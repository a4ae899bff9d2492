/*
 * Marker interface for dialog screens that declares nothing beyond ScreenContext.
 */
package com.gallavio.client.ui;

public interface DialogScreen extends ScreenContext {

}
