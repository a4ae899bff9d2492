/*
 * Cast session the controller helper drives; onCreate attaches it to a context before adding its
 * listener.
 */
package com.gallavio.android.castdialog;

import android.content.Context;

import com.gallavio.client.controller.Cast;

public interface CastSession {
    public void addListener(Cast.CastListener listener);

    public void removeListener(Cast.CastListener listener);

    public boolean isConnected();

    public void disconnect();

    int getState();

    void attach(Context context);

    int getRouteId();
}
