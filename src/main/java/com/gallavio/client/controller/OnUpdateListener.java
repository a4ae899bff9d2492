/*
 * Callback with a single onRefresh notification, taking no arguments.
 */
package com.gallavio.client.controller;

public interface OnUpdateListener {

    void onRefresh();
}
