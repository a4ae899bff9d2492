package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

import java.net.URI;

/**
 *
 * Default action to add to controller's property when the dispatcher
 * cannot process an incoming command
 *
 */
public class UnsupportedCommandAction implements
        ClientActionDispatcher.ClientActionHandler {

    @Override
    public void handle(URI uri) {
        // Records only a flag; nothing about the command itself is kept.
        Controller.getGlobalProperties().put(Controller.GlobalProperty.UNSUPPORTED_COMMAND, Boolean.toString(true));
    }
}
