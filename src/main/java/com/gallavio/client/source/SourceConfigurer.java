/*
 * Contract for code that configures sync sources in a registry.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;

import app.db.SourceRegistry;

public interface SourceConfigurer {

    void configure(SourceRegistry registry, Controller controller);

}
