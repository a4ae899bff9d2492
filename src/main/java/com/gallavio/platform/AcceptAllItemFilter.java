/*
 * An item filter that accepts every item location without looking at it.
 */
package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

public class AcceptAllItemFilter implements ItemFilter {
    @Override
    public boolean accepts(ItemLocation itemLocation) {
        return true;
    }
}
