/*
 * Marker interface for alert screens, adding nothing to ScreenContext.
 */
package com.gallavio.client.ui;

public interface AlertScreen extends ScreenContext {

}
