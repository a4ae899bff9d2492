/*
 * An event bus message that carries one Label, fixed at construction, to its subscribers.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.bus.BusMessage;

public class HighlightSavedMessage extends BusMessage {
    private Label label;
    public HighlightSavedMessage(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }
}
