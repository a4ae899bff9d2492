/*
 * Something that can be told to wake and resume its work.
 */
package com.gallavio.client.controller;

public interface Wakeable {
    void wake();
}
