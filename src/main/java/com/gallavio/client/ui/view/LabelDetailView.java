/*
 * Screen contract for a label's detail page. It exposes the Label, its id as a nullable Long and
 * its SourceContext, and it can finish itself.
 */
package com.gallavio.client.ui.view;

import app.db.SourceContext;

import com.gallavio.client.source.Label;
import com.gallavio.client.ui.ScreenContext;

public interface LabelDetailView extends ScreenContext {

    Label getLabel();

    SourceContext getContentMetadata();

    void finish();

    Long getLabelId();
}
