/*
 * Callbacks for label changes: a general change, and a label set or removed along with its display
 * value.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

public interface LabelListener {
    public void onChanged();
    public void onLabelSet(Label label, String displayLabelValue);
    public void onLabelRemoved(Label label, String displayLabelValue);
}
