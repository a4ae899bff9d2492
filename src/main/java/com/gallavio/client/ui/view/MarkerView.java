package com.gallavio.client.ui.view;

/**
 * Represents the view that marks items.
 */
public interface MarkerView {
}
