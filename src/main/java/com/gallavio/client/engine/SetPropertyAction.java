/*
 * Copies one query parameter of an incoming URI into one global property, with both the parameter
 * key and the property chosen at construction.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * Set the value of a property into the controller's global properties.
 *
 */
public class SetPropertyAction implements ClientActionDispatcher.ClientActionHandler {

    private Controller.GlobalProperty property;
    private String key;

    public SetPropertyAction(Controller.GlobalProperty property, String key) {
        this.property = property;
        this.key = key;
    }

    @Override
    public void handle(URI uri) {
        Map<String, Vector<String>> params = StringUtils.parseQueryParams(uri.toString());
        Vector<String> values = params.get(key);
        // Only the first value of the parameter is used; a null first value leaves the property
        // unchanged.
        String value = values.get(0);
        if (value != null) {
            Controller.getGlobalProperties().put(property, value);
        }
    }
}
