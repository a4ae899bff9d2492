/*
 * Adapts a RecyclerView adapter to ItemIdList, reading ids and the count from the adapter on every
 * call, so it always reflects the adapter's current contents.
 */
package com.gallavio.android.controller;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.source.ItemIdList;

public class RecyclerViewItemSource implements ItemIdList {
    private final RecyclerView.Adapter adapter;

    public RecyclerViewItemSource(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Long getId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getCount() {
        return adapter.getItemCount();
    }
}
