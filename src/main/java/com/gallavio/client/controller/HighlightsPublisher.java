/*
 * Wraps a list of highlight labels in a NewHighlightsBusMessage and posts it on the bus.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.bus.BusRegistry;

import java.util.List;

public class HighlightsPublisher {

    public void publishHighlights(List<Label> highlights) {
        BusRegistry.post(new NewHighlightsBusMessage(highlights));
    }
}
