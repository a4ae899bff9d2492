/*
 * Marker interface for preview screens, with no methods beyond ScreenContext.
 */
package com.gallavio.client.ui;

public interface PreviewScreen extends ScreenContext {

}
