package com.gallavio.client.controller;

import java.util.List;

/**
 * Callbacks carrying the ids of the selected items; actionType qualifies the action.
 */
public interface ItemSelectionListener {

    void onItemsAction(List<Long> item);
    void onItemsActionType(List<Long> items, int actionType);
    void onItemsRemoved(List<Long> item);

}
