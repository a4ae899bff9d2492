package com.gallavio.android.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import bd.com.robi.mydrive.R;

import app.montage.MontagePlayer;

import com.gallavio.client.collection.CollectionFactory;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.CollectionSource;
import com.gallavio.client.controller.MontagePopupListener;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.util.AppLogger;

/**
 * Screen showing the items of a label shared with the user, read from the server. The label comes
 * in EXTRA_LABEL_ID (its guid) and EXTRA_LABEL_NAME. The items are shown by a collection grid in
 * the screen's fragment container; subclasses pick the layout of the screen and of the grid.
 */
public abstract class ThumbnailsGridActivity extends ScreenBasicFragmentActivity implements MontagePopupListener {

    private static final String TAG = "ThumbnailsGridActivity";

    /**
     * How the grid shows the items.
     */
    protected abstract ThumbnailsGridView.LayoutType getLayoutType();

    /**
     * The layout of the screen, with a common_fragmentcontainer for the grid; 0 shows the grid
     * alone.
     */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * Prepares what the screen needs to draw the label's cover.
     */
    protected void initRenderer() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int containerId = android.R.id.content;
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
            containerId = R.id.common_fragmentcontainer;
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        showUpButton();
        setTitle(getLabelName());

        if (savedInstanceState == null) {
            try {
                CollectionSource collection = new CollectionFactory(LabelSapiManager.create())
                        .createLabelCollection(getLabelGuid(), true);
                long collectionId = CollectionRegistry.register(collection);
                CollectionFragmentBase grid = SharedLabelCollectionView.newInstance()
                        .setCollectionId(collectionId)
                        .setLayoutType(getLayoutType());
                replaceFragment(containerId, grid);
            } catch (Exception e) {
                AppLogger.error(TAG, () -> "Cannot open the shared label " + getLabelGuid(), e);
                finish();
            }
        }
    }

    /**
     * The guid of the label shown.
     */
    protected String getLabelGuid() {
        return getIntent().getStringExtra("EXTRA_LABEL_ID");
    }

    protected String getLabelName() {
        return getIntent().getStringExtra("EXTRA_LABEL_NAME");
    }

    /**
     * The key the label's cover is fetched with: a shared label's cover is asked for by its guid.
     */
    protected String getCoverKey() {
        return getLabelGuid();
    }

    /**
     * Plays the montage of the label's items.
     */
    protected void playMontage() {
        Label label = new Labels().getLabelByGuid(getLabelGuid());
        if (label != null) {
            MontagePlayer.createForActivity(this).onLabelSelected(label);
        }
    }

    /**
     * Shows or hides the button that plays the montage.
     */
    public void setMontageButtonVisible(boolean visible) {
    }

    /**
     * Shows or hides the tip that points at the montage button.
     */
    public void showMontageTooltip(boolean visible) {
    }

    @Override
    public void onMontageStatusChanged(boolean isEnabled) {
        setMontageButtonVisible(isEnabled);
    }

    @Override
    public void showMontagePopup(boolean shouldShow) {
        showMontageTooltip(shouldShow);
    }
}
