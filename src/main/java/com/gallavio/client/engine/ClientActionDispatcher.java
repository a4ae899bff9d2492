package com.gallavio.client.engine;

import java.net.URI;

/**
 * Generic dispatcher which get a client action from a parser and propagates it
 * to the right handler creating it by the factory.
 */
public class ClientActionDispatcher {

    /**
     * Parses an URI returning a ClientAction
     */
    public interface ClientActionParser {

        /**
         * Parses the URI and returns it as a client action.
         * @param uri The command
         * @return A client action
         */
        public ClientAction parse(URI uri);
    }

    /**
     * Factory to create the handler for the given client action
     */
    public interface ClientActionHandlerFactory {

        /**
         * Instantiates and returns an handler for a given client action.
         * @param event The client action
         * @return The handler for the command
         */
        public ClientActionHandler createHandler(ClientAction event);
    }

    /**
     * Handles the client action as soon as the event is parsed
     */
    public interface ClientActionHandler {
        public void handle(URI uri);
    }

    private ClientActionHandlerFactory factory;
    private ClientActionParser parser;

    public ClientActionDispatcher(ClientActionParser parser, ClientActionHandlerFactory factory) {
        this.factory = factory;
        this.parser = parser;
    }

    /**
     * Handle an incoming URI.
     * @param uri
     */
    public void dispatch(URI uri) {
        // Parsing and handling get the same URI: the parser picks the action and the handler reads
        // its parameters from the URI.
        ClientAction event = parser.parse(uri);
        // A new handler is created for every dispatch, so handlers keep no state between URIs.
        ClientActionHandler handler = factory.createHandler(event);
        handler.handle(uri);
    }
}
