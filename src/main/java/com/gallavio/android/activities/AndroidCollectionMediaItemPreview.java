/*
 * Previews a media item from a collection full screen, on top of CollectionPreviewActivity.
 * onCreate applies the layout-only system UI flags, hides the bottom toolbar and registers a
 * system UI visibility listener. Each visibility change sets uiVisible and shows or hides the
 * action bar to match. A single tap on the image calls toggleUi, which picks a flag set from
 * uiVisible.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;

public class AndroidCollectionMediaItemPreview extends CollectionPreviewActivity
        implements GallavioSubsamplingScaleImageView.SingleTapListener {

    private ActionMenuView toolbar;
    /**
     * True while the system bars are shown, as last reported by the listener; it starts as true.
     */
    private boolean uiVisible = true;

    private void showUi() {
        // Adds the fullscreen and hide-navigation flags to the layout flags, so the status and
        // navigation bars are hidden while content keeps its full-screen layout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void hideBottomToolbar() {
        // The toolbar field is assigned and used only here.
        toolbar = findViewById(R.id.bottomtoolbar);
        toolbar.setVisibility(View.GONE);
    }

    private void registerUiVisibilityListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // If system ui is visible, set uiVisible to true
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            uiVisible = true;
                        } else {
                            // If system ui is hidden, set uiVisible to false
                            uiVisible = false;
                        }
                        // Update action bar visibility
                        updateActionBar(uiVisible);
                    }
                });
    }

    private void hideUi() {
        // Only the layout flags are set, so the bars come back while content stays laid out full
        // screen and doesn't shift.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void toggleUi() {
        // With uiVisible true, showUi sets the hiding flags; with it false, hideUi brings the bars
        // back. The listener then flips uiVisible and the action bar.
        if (uiVisible) {
            showUi();
        } else {
            hideUi();
        }
    }

    private void updateActionBar(boolean visible) {
        if (visible) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onSingleTap() {
        toggleUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideUi();

        hideBottomToolbar();

        registerUiVisibilityListener();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actocollectionitempreview;
    }


}
