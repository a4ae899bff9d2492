/*
 * Narrows MediaPageView by redeclaring getContentMetadata with the same SourceContext return type.
 */
package com.gallavio.client.ui.view;

import app.db.SourceContext;

public interface ContentPageView extends MediaPageView {
    @Override
    SourceContext getContentMetadata();
}
