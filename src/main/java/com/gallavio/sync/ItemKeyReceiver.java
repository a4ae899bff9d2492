package com.gallavio.sync;

import java.util.List;

/**
 * A source that can be told which item keys the next sync is about.
 */
public interface ItemKeyReceiver {

    void setItemKeys(List<String> keys);
}
