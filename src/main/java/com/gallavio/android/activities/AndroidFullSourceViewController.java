package com.gallavio.android.activities;

import com.gallavio.android.controller.FullSourceViewController;
import com.gallavio.android.media2.FolderRowThumbnailView;
import com.gallavio.android.media2.FolderThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.FolderItemView;
import com.gallavio.client.ui.view.MediaGridView;

/**
 * The controller of a full source view as the app uses it by default: the items of the view's
 * source in the source's own order, with multi-selection and the full menu of item actions.
 */
public class AndroidFullSourceViewController extends FullSourceViewController {

    private final MediaGridView gridView;

    public AndroidFullSourceViewController(MediaGridView screen, Controller controller) {
        super(screen, controller);
        this.gridView = screen;
    }

    /**
     * A folder row in the list layout, a folder tile in the others.
     */
    @Override
    public FolderItemView getFolderView() {
        FullSourceView page = (FullSourceView) gridView;
        return ThumbnailsGridView.LayoutType.List.equals(page.getLayoutType())
                ? new FolderRowThumbnailView(page.getActivity())
                : new FolderThumbnailView(page.getActivity());
    }

    /**
     * As on family pages: deselecting the last item leaves multi-select mode.
     */
    @Override
    public boolean isPlaying() {
        return true;
    }
}
