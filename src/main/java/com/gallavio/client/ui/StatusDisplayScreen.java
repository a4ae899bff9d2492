package com.gallavio.client.ui;

/**
 * Screen showing an overall status plus per-item text, progress and state keyed by item id.
 */
public interface StatusDisplayScreen extends ScreenContext {
    void setStatus(String string);

    void setItemText(int itemid, String text);

    void setItemProgress(int itemid, int progressValue);

    void setItemEnabled(int itemid, boolean enabled);

    void setItemSelected(int itemid, boolean enabled);

    void setItemState(int itemid, boolean enabled, boolean plan);

}
