/*
 * Page contract combining lifecycle and back-press handling with access to the page's
 * SourceContext.
 */
package com.gallavio.client.ui.view;

import app.db.SourceContext;

import com.gallavio.client.ui.LifecycleScreen;

public interface MediaPageView extends LifecycleScreen, BackPressListener {
    SourceContext getContentMetadata();
}
