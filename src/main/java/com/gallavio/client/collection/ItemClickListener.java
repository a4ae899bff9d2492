package com.gallavio.client.collection;

/**
 * The implementation of this interface will be notified of the item click events
 * that happen outside of selection mode.
 */
public interface ItemClickListener {

    /**
     * Called only when a click happens outside selection mode; see SelectionHelper.handleClick.
     */
    public void onItemClicked(int index);
}
