/*
 * Marker subtype of ScreenContext that adds no members of its own.
 */
package com.gallavio.client.ui;

public interface ActivityScreenContext extends ScreenContext {
}
