package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import app.db.SourceContext;

/**
 * Builds the media set service for the items of one source. The service is built from the
 * controller's configuration and credentials at build time.
 */
public class MediaSetServiceFactory {

    private final SourceContext source;

    private MediaSetServiceFactory(SourceContext source) {
        this.source = source;
    }

    /**
     * The source names the items in the description of the sets.
     */
    public static MediaSetServiceFactory create(SourceContext source) {
        return new MediaSetServiceFactory(source);
    }

    public MediaSetService build() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        SapiHandler handler = new SapiHandler(configuration, configuration.createCredentialsProvider());
        return new MediaSetSapiManagerV19(handler, controller.getCoreServices(), configuration, source);
    }
}
