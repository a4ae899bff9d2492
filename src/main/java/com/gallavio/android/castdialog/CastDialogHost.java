/*
 * Hooks a dialog supplies to the cast controller helper.
 */
package com.gallavio.android.castdialog;

public interface CastDialogHost {
    CastSession getSession();

    void setMediaState(int state);

    void refresh();

    /**
     * -1 means no icon: the helper clears its icon view and loads no art.
     */
    int getIconResource(int routeId);
}
