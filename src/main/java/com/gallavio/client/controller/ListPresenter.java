/*
 * Lets a presenter take a RefreshableView and be torn down through destroy.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.view.RefreshableView;

public interface ListPresenter {

    void attachView(RefreshableView newView);

    void destroy();

}
