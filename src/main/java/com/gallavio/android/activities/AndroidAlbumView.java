/*
 * Shows an editable album as a collapsing header, with name, date, items-and-share text and a
 * cover image, above the album's content, plus a montage button that plays a montage. onRefresh
 * loads the label and builds its items-and-share string on an io thread. onDataLoaded then binds
 * the header text, reapplies the title state and loads the cover on the main thread. The cover
 * comes from a thumbnails provider, and its preview or thumbnail file is decoded off the main
 * thread before being shown. An app bar offset listener swaps the name between header and toolbar
 * while scrolling, and a MONTAGE_AUTO_PLAY intent extra starts a montage once on resume.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import com.gallavio.client.controller.LabelActionsController;
import com.gallavio.client.controller.ListScreenController;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.controller.MontagePopupListener;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.RefreshListener;
import com.gallavio.platform.android.AndroidMediaUtils;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.ThumbnailSize;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.montage.MontagePlayer;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.tooltip.Tooltip;

public class AndroidAlbumView extends AndroidEditableLabelView
        implements RefreshListener, MontagePopupListener {

    private Toolbar toolbar;
    private ImageView coverImage;
    private AppBarLayout appBar;
    private RelativeLayout detailsLayout;
    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Cover id of the last load started, 0 before the first. loadCoverImage skips work when the
     * label still has this id. The id is stored before the item lookup, so a cover whose item is
     * not found is not retried until the id changes.
     */
    private long coverId = 0;

    /**
     * Holds the last value passed to updateTitleState as expanded.
     */
    private boolean titleExpanded = true;
    private boolean detailsVisible = false;

    private CompositeDisposable disposables = new CompositeDisposable();

    private MontagePlayerController labelController;

    /**
     * Passed both when building the montage tooltip and to Tooltip.remove, so hiding finds the
     * same tooltip that was shown.
     */
    private int montageTipTimeout = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = this.findViewById(R.id.toolbar);
        coverImage = this.findViewById(R.id.cover_img_holder);
        appBar = this.findViewById(R.id.appbar);
        detailsLayout = this.findViewById(R.id.cover_album_details);
        collapsingToolbar = this.findViewById(R.id.collapsing_toolbar);

        labelController = new MontagePlayerController(this);

        // Starts the asynchronous label load. loadCoverImage returns without work while label is
        // null, and onDataLoaded calls it again once the label is loaded.
        onRefresh();
        setupAppBarListener();
        loadCoverImage();
        collapsingToolbar.findViewById(R.id.cover_items_play_montage).setOnClickListener(v -> {
            onPlayMontageAction();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        labelController.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The extra is removed after playing so later resumes with the same intent do not start
        // the montage again.
        if (intent != null && intent.hasExtra("MONTAGE_AUTO_PLAY") && intent.getBooleanExtra("MONTAGE_AUTO_PLAY", false)) {
            onPlayMontageAction();
            intent.removeExtra("MONTAGE_AUTO_PLAY");
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // INVISIBLE keeps the toolbar's space while the action mode bar covers it.
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actalbumsourcefilteredview;
    }

    protected ListScreenController getPresenter() {
        // Calls the superclass's getLabelActions, not the override below, so the two methods do
        // not recurse. The cast holds only when that object is a ListScreenController, as
        // createAlbumPresenter returns.
        return (ListScreenController) super.getLabelActions();
    }

    @Override
    protected ListScreenController createAlbumPresenter() {
        // prepareScreen runs before the presenter is built from appInitializer, source and
        // labelId.
        prepareScreen();
        return new ListScreenController(appInitializer, this,
                source, labelId, MontagePlayer.createForActivity(this));
    }

    @Override
    protected LabelActionsController getLabelActions() {
        return getPresenter();
    }

    @Override
    public void showMontagePopup(boolean visible) {

        // Removal uses the same id that showMontageTip builds the tooltip with.
        if (!visible) {
            Tooltip.remove(this, montageTipTimeout);
            return;
        }
        View montageButton = findViewById(R.id.cover_items_play_montage);

        if (montageButton != null) {
            // Posting queues the visibility check behind any change already posted by
            // onMontageStatusChanged, so the tip appears only if the button ends up visible.
            montageButton.post(() -> {
                if (montageButton.getVisibility() == View.VISIBLE) {
                    showMontageTip(montageButton);
                }
            });
        }
    }

    private void bindHeaderText() {
        TextView titleTextView = findViewById(R.id.cover_txt_album_name);
        titleTextView.setText(getAlbumName());

        TextView textView = findViewById(R.id.cover_txt_album_date);
        textView.setText(this.getDateText());

        TextView textView1 = findViewById(R.id.cover_txt_items_share);
        textView1.setText(this.getItemsShareText());
    }

    private void setupAppBarListener() {
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int totalScrollRange = appBarLayout.getTotalScrollRange();
                int toolbarsHeight = toolbar.getHeight() * 2;
                // verticalOffset is 0 when fully expanded and -totalScrollRange when fully
                // collapsed, and here two toolbar heights are kept back. With a range of 700 and a
                // toolbar of 150, the limit is -400, so -350 keeps the header and -450 switches
                // the titles.
                int collapsingHeight = totalScrollRange - toolbarsHeight;

                if (verticalOffset > -collapsingHeight) {
                    boolean shouldHideDetails = false;
                    // setTitleCollapsed hands its argument to updateTitleState as expanded. So
                    // false here blanks both titles, and true past the limit puts the name in the
                    // toolbar and fades the details.
                    setTitleCollapsed(shouldHideDetails);

                    boolean shouldShowDetails =
                            verticalOffset == 0 && !detailsVisible;
                    if (shouldShowDetails) {
                        animateDetailsVisibility(true);
                    }
                } else {
                    setTitleCollapsed(true);
                }
            }
        });
    }

    private void onDataLoaded() {
        bindHeaderText();
        // force reapplies the current state even though it has not changed, so the titles pick up
        // the freshly loaded name.
        updateTitleState(titleExpanded, true);
        loadCoverImage();
    }

    private Completable buildLabelItemsCompletable() {
        return Completable.fromRunnable((Runnable) () -> {
            // There is nothing to build when the label could not be loaded.
            if (label == null) {
                return;
            }

            label.buildLabelItemAndShareString(source);
        });
    }

    private void showMontageTip(View montageButton) {
        String toolTipMessage = appInitializer.getCoreServices().lookup("try_montages_popup_message");
        Tooltip.make(this, JITTipsController.buildTooltipWithStyle(montageButton, toolTipMessage, montageTipTimeout)).show();
    }

    private void animateDetailsVisibility(boolean visible) {
        AlphaAnimation alpha = visible
                ? new AlphaAnimation(0.0F, 1.0F)
                : new AlphaAnimation(1.0F, 0.0F);
        detailsVisible = visible;

        alpha.setDuration(600);
        alpha.setFillAfter(true);
        detailsLayout.startAnimation(alpha);
    }

    private void setTitleCollapsed(boolean collapsed) {
        updateTitleState(collapsed, false);
    }

    private String getDateText() {
        if (label == null) {
            return "";
        }
        return label.getDateRepresentation();
    }

    private String getItemsShareText() {
        if (label == null) {
            return "";
        }
        return label.getLabelItemsAndState(Controller.getInstance().getCoreServices());
    }

    private String getAlbumName() {
        if (label == null) {
            return "";
        }

        return label.getName();
    }

    private void loadCoverImage() {
        if (label == null || coverId == label.getCoverId()) {
            return;
        }

        coverId = label.getCoverId();
        StorageRecord item = MediaMetadataUtils.findItem(coverId, source.getTable());

        if (item == null) {
            return;
        }

        ThumbnailsProvider imgProvider = new ThumbnailsProvider(
                source.getSapiSyncSource(),
                source.getFamilySource(), Controller.getInstance());
        // Requests a thumbnail sized to the image view's current width and height.
        ThumbnailSize size = new ThumbnailSize(coverImage.getWidth(), coverImage.getHeight());

        // Errors are only logged; on success the work continues in onThumbnailLoaded.
        imgProvider.getThumbnails(item, source, size)
                .subscribe(this::onThumbnailLoaded, DisposableUtils.LOG_ERROR);
    }

    private Completable loadLabelCompletable() {
        return Completable.fromRunnable((Runnable) () -> {
            // Runs on the io thread set in onRefresh and replaces label, which the later steps and
            // the text getters read.
            label = Controller.getInstance().getLabels().getLabelById(labelId);
        });
    }

    private void updateTitleState(boolean expanded, boolean force) {
        // Without force, a repeat of the current state is ignored, since the offset listener fires
        // on every scroll step.
        if (!force && expanded == titleExpanded) return;

        if (expanded) {
            animateDetailsVisibility(false);
            toolbar.setTitle(getAlbumName());
            collapsingToolbar.setTitle(getAlbumName());
        } else {
            toolbar.setTitle("");
            collapsingToolbar.setTitle(" ");
        }

        titleExpanded = expanded;
    }

    public void onThumbnailLoaded(ThumbnailsProvider.ThumbnailInfo thumbnailInfo) {
        // Prefer the preview image, fall back to the thumbnail
        Observable.fromCallable(() -> {
                   String previewPath = thumbnailInfo.previewPath;
                   if (previewPath == null) {
                       previewPath = thumbnailInfo.thumbnailPath;
                   }
                   return previewPath;
               })
               .map(path -> AndroidMediaUtils.decodeCroppedBitmap(path, 2.0f))
               .map(bitmap -> new BitmapDrawable(bitmap))
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(result -> {coverImage.setImageDrawable(result);
               }, DisposableUtils.LOG_ERROR);
    }



    @Override
    public void onRefresh() {
        // subscribeOn moves the label load and the string building to io, and observeOn then runs
        // onDataLoaded on the main thread. Any error skips onDataLoaded and is logged.
        loadLabelCompletable()
                .andThen(buildLabelItemsCompletable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromRunnable(this::onDataLoaded))
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }


    @Override
    public void onMontageStatusChanged(boolean visible) {
        // Posting lets this be called from any thread. When hidden, the button is set to GONE so
        // it takes no space.
        View montageButton = this.findViewById(R.id.cover_items_play_montage);

        if (montageButton != null) {
            montageButton.post(() -> montageButton.setVisibility(visible ? View.VISIBLE : View.GONE));
        }
    }
}
