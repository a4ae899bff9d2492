/*
 * Lets a presenter take a RefreshScreen and be torn down through destroy.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.RefreshScreen;

public interface ScreenPresenter {

    void attachView(RefreshScreen newView);

    void destroy();

}
