/*
 * Lets an adapter describe the item at a list position.
 */
package com.gallavio.android.activities.browse;

public interface SectionSource {

    interface ItemInfo {
        @Override
        String toString();
    }

    ItemInfo findItemInfo(int position);
}
