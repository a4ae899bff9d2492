/*
 * Pager screen contract that exposes its media grid view state and can show loading.
 */
package com.gallavio.client.ui;

import com.gallavio.client.ui.view.MediaGridView;
import com.gallavio.client.ui.view.PagerView;

public interface ViewScreen extends PagerView, ScreenContext {
    MediaGridView getViewState();

    void showLoading();

}
