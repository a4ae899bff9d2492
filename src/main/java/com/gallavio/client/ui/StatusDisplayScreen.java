/*
 * Screen contract for per-item status, with text, unsecured count and visibility, secured state
 * and actions keyed by item id, plus the selected source.
 */
package com.gallavio.client.ui;

public interface StatusDisplayScreen extends ScreenContext {
    void setSelectedSource(String string);

    void setStatusText(int itemid, String text);

    void setUnsecuredCount(int itemid, int progressValue);

    void setUnsecuredVisible(int itemid, boolean enabled);

    void setSourceSecured(int itemid, boolean enabled);

    void setActions(int itemid, boolean enabled, boolean plan);

}
