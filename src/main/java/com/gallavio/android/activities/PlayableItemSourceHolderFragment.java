package com.gallavio.android.activities;

import android.view.View;

import app.db.SourceContext;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.ui.ScreenContext;

/**
 * Preview page of an item that is opened by playing it, such as a track, a video or a document:
 * opening it hands it to the player of its source. The info panel shows the item's details.
 */
public class PlayableItemSourceHolderFragment extends SourceHolderFragment {

    /**
     * The id of the item shown, or -1 when the page has none.
     */
    public long getItemId() {
        Long itemId = getItemIdArgument();
        return itemId != null ? itemId : -1;
    }

    /**
     * The source of the item shown.
     */
    protected SourceContext getAppSource() {
        return getPlugin();
    }

    /**
     * Opens the item with the player of its source.
     */
    protected void openItem() {
        SourceContext source = getAppSource();
        playWith(source.getPlayer(), new ItemLocation(getItemIdArgument(), source));
    }

    /**
     * Plays the item at the location with the player, when the player can.
     */
    protected void playWith(ItemPlayer player, ItemLocation location) {
        if (player != null && player.canPlay(location)) {
            player.handleScreen((ScreenContext) getActivity());
            player.start();
        }
    }

    /**
     * Fills the info panel with the item's details.
     */
    protected void refreshInfoPanel(View panel) {
        showItemDetails(panel);
    }

    /**
     * Records that the info panel was shown or hidden.
     */
    protected void setInfoPanelShown(boolean shown) {
        trackInfoPanel(shown);
    }
}
