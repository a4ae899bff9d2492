/*
 * Abstract Runnable base that adds getName and leaves run to subclasses.
 */
package com.gallavio.client.controller;

public abstract class RunnableStub implements Runnable {

    public String getName() {
        throw null;
    }
}
