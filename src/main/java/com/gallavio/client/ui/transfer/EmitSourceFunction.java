/*
 * Function that ignores its input and returns the observable given at construction;
 * ThumbnailInfoSource uses it as a per-item timeout selector.
 */
package com.gallavio.client.ui.transfer;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public final class EmitSourceFunction implements Function {

    private final Observable source;

    public EmitSourceFunction(Observable source) {
        this.source = source;
    }

    @Override
    public final Object apply(Object value) throws Exception {
        return this.source;
    }
}
