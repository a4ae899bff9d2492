/*
 * Receives selection changes, either as the whole new selection or as one or more item ids toggled
 * on or off.
 */
package com.gallavio.client.controller;

import java.util.ArrayList;
import java.util.List;

public interface SelectionListener {
    void onSelectionChanged(ArrayList<Integer> newSelection);
    void onItemToggled(boolean selected, Integer itemId);
    void onItemsToggled(boolean selected, List<Integer> itemIds);
}
