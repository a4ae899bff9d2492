package com.altarel.IMP.ui.view;

/**
 * Listener for a custom action.
 */
public interface OnActionListener {
	/**
	 * Called when the action needs to be done.
	 */
    void onAction();
}
