/*
 * Screen lifecycle contract with start and stop callbacks, a payload accessor and destruction.
 */
package com.gallavio.client.ui;

public interface LifecycleScreen {
    void onStart2();
    void onStop2();
	Object getPayload();
	void destroy();
}
