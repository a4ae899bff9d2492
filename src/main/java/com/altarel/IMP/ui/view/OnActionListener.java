package com.altarel.IMP.ui.view;

/**
 * A view that can cancel its pending image loading.
 */
public interface OnActionListener {
	/**
	 * Cancels the view's pending image requests.
	 */
    void cancelImageLoading();
}
