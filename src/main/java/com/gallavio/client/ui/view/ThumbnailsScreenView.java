/*
 * Screen contract for a thumbnail page. It combines the content page, marker, flush, resume and
 * progress roles, and it exposes grid and list views, a column count setter and its activity name.
 */
package com.gallavio.client.ui.view;

import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.analytics.monitor.Flushable;
import com.gallavio.client.ui.ProgressCallback;
import com.gallavio.client.ui.ResumableScreen;
import com.gallavio.client.ui.ThumbnailsGridView;

public interface ThumbnailsScreenView extends ContentPageView, MarkerView, Flushable, ResumableScreen, ProgressCallback {

    ThumbnailsGridView getGridView();

    void setColumnCount(int columnCount);

    ThumbnailsGridView getListView();

    ActivityName getActivityName();
}
