/*
 * Declares a yes-or-no test of whether an item location is accepted.
 */
package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

public interface ItemFilter {
    boolean accepts(ItemLocation itemLocation);
}
