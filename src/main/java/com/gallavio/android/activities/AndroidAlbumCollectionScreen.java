/*
 * Shows a label's items as a mosaic thumbnail grid beneath a collapsing header holding the label
 * name, an items-and-share line and cover art. onCreate wires the views, attaches a labels
 * observer presenter, fills the header and installs an app bar offset listener. That listener
 * swaps the title between the expanded header and the toolbar as the user scrolls. The cover
 * bitmap is fetched off the main thread, with its id taken from the intent, and onRefreshed
 * rewrites the items-and-share line. A montage button plays a montage and can carry a tooltip.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import bd.com.robi.mydrive.R;

import com.gallavio.android.JITTipsController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsObserverController;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.controller.ScreenPresenter;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.AlbumCoverProvider;
import com.gallavio.client.ui.RefreshScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.di.ServiceFactory;

import io.reactivex.disposables.CompositeDisposable;

import it.sephiroth.android.library.tooltip.Tooltip;

public class AndroidAlbumCollectionScreen extends ThumbnailsGridActivity implements RefreshScreen {

    private Toolbar toolbar;
    private ImageView coverImage;
    private AppBarLayout appBar;
    private RelativeLayout detailsLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ScreenPresenter presenterHolder;

    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    /**
     * Created in initRenderer and read by loadCoverArtAsync, so initRenderer must run before
     * refreshHeader.
     */
    private AlbumCoverProvider coverRenderer;

    @Override
    protected void initRenderer() {
        super.initRenderer();
        coverRenderer = ServiceFactory.createAlbumCoverProvider();
    }

    /**
     * Starts true, so the first offset callback that reports the collapsed state changes nothing,
     * and refreshHeader puts the name into the collapsing toolbar.
     */
    private boolean titleCollapsed = true;
    /**
     * Records the last fade started by animateDetailsVisibility, so the details fade in only when
     * they are not already shown.
     */
    private boolean detailsVisible = false;



    private CompositeDisposable disposables = new CompositeDisposable();

    private MontagePlayerController labelController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before refreshHeader, which starts the cover load that needs coverRenderer.
        initRenderer();

        toolbar = this.findViewById(R.id.toolbar);
        coverImage = this.findViewById(R.id.cover_img_holder);
        appBar = this.findViewById(R.id.appbar);
        detailsLayout = this.findViewById(R.id.cover_album_details);
        collapsingToolbar = this.findViewById(R.id.collapsing_toolbar);

        // The presenter gets this screen as its view and is destroyed in onDestroy.
        presenterHolder = LabelsObserverController.create();
        presenterHolder.attachView(this);

        refreshHeader();
        setupAppBarListener();

        labelController = new MontagePlayerController(this);
        collapsingToolbar.findViewById(R.id.cover_items_play_montage).setOnClickListener(v -> {
            playMontage();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the presenter and releases the montage controller created in onCreate.
        presenterHolder.destroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        labelController.release();
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Hidden while the action mode bar is shown and made visible again when it ends; INVISIBLE
        // keeps its space in the layout.
        toolbar.setVisibility(View.INVISIBLE);
    }

    private long getAlbumCoverId() {
        Bundle params = getIntent().getExtras();

        // getLong yields 0 when the cover id key is absent.
        return params.getLong("EXTRA_ALBUM_COVER_ID");
    }

    @Override
    public void showMontageTooltip(boolean visible) {

        // The tooltip id 998 must match the one used to build the tooltip below, or remove finds
        // nothing.
        if (!visible) {
            Tooltip.remove(this, 998);
            return;
        }

        String tipText = Controller.getInstance().getCoreServices().lookup("try_montages_popup_message");

        View montageButton = collapsingToolbar.findViewById(R.id.cover_items_play_montage);

        // The tip is shown only while the button is on screen, since setMontageButtonVisible may
        // have hidden it.
        if (montageButton != null && montageButton.getVisibility() == View.VISIBLE) {
            Tooltip.Builder builder = JITTipsController.buildTooltipWithStyle(montageButton, tipText,
                    998);
            builder.build();
            Tooltip.make(this, builder).show();
        }
    }

    @Override
    public void onRefreshed() {
        // The label is looked up on the calling thread; only the text is set on the UI thread.
        Label source = new Labels().getLabelByGuid(getLabelGuid());

        runOnUiThread(() ->{
            String itemAndShare = source.getLabelItemsAndState(Controller.getInstance().getCoreServices());
            TextView textView1 = findViewById(R.id.cover_txt_items_share);
            textView1.setText(itemAndShare);
        });
    }

    private void loadCoverArtAsync() {
        AsyncTask<Void, Void, Drawable> task = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                // Runs on a background thread, using the cover id from the intent and the key from
                // getCoverKey.
                Bitmap bitmap = coverRenderer.getBitmap(getAlbumCoverId(), getCoverKey());
                return new BitmapDrawable(getApplicationContext().getResources(), bitmap);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    coverImage.setImageDrawable(drawable);
                }
            }
        };
        task.execute();
    }

    private void setupAppBarListener() {
        // verticalOffset is 0 when the app bar is fully expanded and falls to -totalScrollRange
        // when it is fully collapsed. The title collapses once the bar has scrolled more than its
        // range minus one toolbar height. With a range of 600 and a toolbar of 150, an offset of
        // -300 keeps the expanded header and -500 collapses it.
        appBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            int totalScrollRange = appBarLayout.getTotalScrollRange();
            int toolbarHeight = toolbar.getHeight();
            int collapsingHeight = totalScrollRange - toolbarHeight;

            if (verticalOffset > -collapsingHeight) {
                boolean shouldHideDetails = false;
                setTitleCollapsed(shouldHideDetails);

                boolean shouldShowDetails =
                        verticalOffset == 0 && !detailsVisible;
                // The details fade back in only on reaching the very top, and only if they are not
                // already shown.
                if (shouldShowDetails) {
                    animateDetailsVisibility(true);
                }
            } else {
                setTitleCollapsed(true);
            }
        });
    }

    private void updateToolbarTitle() {
        if (toolbar != null) {
            toolbar.setTitle(getLabelName());
        }
    }

    private void animateDetailsVisibility(boolean visible) {
        AlphaAnimation alpha = visible
                ? new AlphaAnimation(0.0F, 1.0F)
                : new AlphaAnimation(1.0F, 0.0F);
        detailsVisible = visible;

        alpha.setDuration(600);
        // Keeps the end alpha after the 600 ms animation; otherwise the details would snap back to
        // their starting opacity.
        alpha.setFillAfter(true);
        detailsLayout.startAnimation(alpha);
    }

    private void setTitleCollapsed(boolean collapsed) {
        // titleCollapsed holds the last collapsed state passed in. The early
        // return skips repeated offset callbacks.
        if (collapsed == titleCollapsed) return;

        // When collapsed, the name moves to the toolbar and the header details fade out. When
        // expanded, both titles are blanked so only the header text shows the name.
        if (collapsed) {
            updateToolbarTitle();
            animateDetailsVisibility(false);
            collapsingToolbar.setTitle(toolbar.getTitle());
        } else {
            toolbar.setTitle("");
            collapsingToolbar.setTitle(" ");
        }

        titleCollapsed = collapsed;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
    }

    @Override
    public void setMontageButtonVisible(boolean visible) {
        // Visibility changes are posted to the button's queue so they run on the UI thread.
        if (visible) {
            View button = collapsingToolbar.findViewById(R.id.cover_items_play_montage);
            button.post(() -> button.setVisibility(View.VISIBLE));
        } else {
            View button = collapsingToolbar.findViewById(R.id.cover_items_play_montage);
            button.post(() -> button.setVisibility(View.GONE));
        }
    }

    protected void refreshHeader() {
        Label source = new Labels().getLabelByGuid(getLabelGuid());

        // Fills the name and items-and-share views on the UI thread and mirrors the name into the
        // collapsing toolbar only while the title is collapsed. It then starts the cover load.
        runOnUiThread(() -> {
            TextView titleTextView = findViewById(R.id.cover_txt_album_name);
            titleTextView.setText(getLabelName());
            TextView textView1 = findViewById(R.id.cover_txt_items_share);
            String itemAndShare = source.getLabelItemsAndState(Controller.getInstance().getCoreServices());
            textView1.setText(itemAndShare);

            if (titleCollapsed) {
                collapsingToolbar.setTitle(getLabelName());
            }
            loadCoverArtAsync();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.actalbumsourcefilteredview;
    }
}
