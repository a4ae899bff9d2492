/*
 * Pager contract that steps backward or forward and exposes a MediaPageView.
 */
package com.gallavio.client.ui.view;

public interface PagerView {

    void onPrevious();

    void onNext();

    MediaPageView getPageView();
}
