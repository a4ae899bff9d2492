package com.gallavio.client.controller;

import java.util.List;

/**
 * Family hub actions on the given item ids.
 */
public interface ItemSelectionListener {

    void removeFromFamily(List<Long> item);
    void postToFamily(List<Long> items, int actionType);
    void importToMyAccount(List<Long> item);

}
