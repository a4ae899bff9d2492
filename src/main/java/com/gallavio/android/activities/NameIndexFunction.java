package com.gallavio.android.activities;

import com.gallavio.functional.SerializableFunction;

/**
 * Page title of the item picker that stays the same name whatever the number of selected items.
 * It is serializable so it can travel in the picker's configuration.
 */
public final class NameIndexFunction implements SerializableFunction<Integer, String> {

    private final String name;

    public NameIndexFunction(String name) {
        this.name = name;
    }

    @Override
    public String apply(Integer selectedItems) {
        return name;
    }
}
