/*
 * Builds an animation from the photos of a story passed in the launching intent. loadPhotoUris
 * acquires the app-wide services and keeps up to 30 photos sorted by release date. onCreate wraps
 * those photos in an AnimationRequest configured from the AnimationEditorOptions in the intent
 * bundle and hands both to an activity-scoped view model. The save button asks the view model to
 * render, and the rendered file path is returned to the caller through setResultData. onDestroy
 * releases what was acquired, using libraryOpened to know how far acquisition got.
 */
package com.altarel.IMP.ui.application;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.animation.AnimationEditorViewModel;
import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.AnimationRequest;
import com.altarel.IMP.animation.fragments.BitmapLoadingFailedDialog;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.RtLogger;
import com.altarel.widget.FadingProgressBar;

import app.curation.SignatureCache;
import app.curation.TransferManager;
import bd.com.robi.mydrive.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnimationEditorActivity extends AppCompatActivity
{

    /**
     * Extra key under which setResultData stores the rendered file path, or an empty string on
     * cancel.
     */
    public static final String RESULT_ANIMATION = "ResultAnimation";
    public static final String ANIMATION_EDITOR_BUNDLE = "AnimationEditorBundle";
    public static final String ANIMATION_EDITOR_OPTIONS = "AnimationEditorOptions";
    /**
     * Both limits are applied in loadPhotoUris to the photos only. Skipped non-photo items count
     * toward neither limit.
     */
    public static final int MIN_PHOTOS_IN_ANIMATION = 2;
    public static final int MAX_PHOTOS_IN_ANIMATION = 30;

    private AnimationEditorViewModel animationViewModel;
    private View saveButton;
    private FadingProgressBar progressBar;
    /**
     * Set only after MediaLibrary.acquire succeeds, so that onDestroy releases only the services
     * that were actually acquired.
     */
    private boolean libraryOpened;

    /**
     * Orders items by ascending release date, so when a story has more than 30 photos the earliest
     * 30 are kept.
     */
    protected Comparator<MediaItem> releaseDateComparator = new Comparator<MediaItem>()
    {
        @Override
        public int compare(MediaItem item, MediaItem other)
        {
            return item.getReleaseDate().compareTo(other.getReleaseDate());
        }
    };

    private void finishWithCancel()
    {
        // An empty filename plus code 0 (RESULT_CANCELED) tells the caller that no animation was
        // produced.
        setResultData(0, "");
        finish();
    }

    // Returns null when the media library cannot be opened after a downgrade.
    private List<Uri> loadPhotoUris()
    {
        NotificationCenter.acquire();
        AppSession.getInstance().setActivity(this);

        try
        {
            MediaLibrary.acquire(this);
        }
        catch (SQLitePersistentStoreDowngradeException e)
        {
            AlertDialogController.showAlertFromResources(R.string.db_open_downgrade_error_title,
                    R.string.db_open_downgrade_error_message, R.string.ok,
                    (viewController, result) -> finish());
            // Returning null makes onCreate stop before it builds a request. The alert's callback
            // then finishes the activity.
            return null;
        }
        // Everything acquired from here on is released in onDestroy, and only when this flag is
        // true.
        libraryOpened = true;
        NetworkMonitor.acquire(this);
        ImageManager.acquire(this);
        DeviceManager.start(this);
        AssetCacheManager.init(this);
        File cacheRootDir = AppConfigProvider.getAppConfig().getCacheDirectory(this, true);
        if(cacheRootDir != null)
        {
            SignatureCache.getInstance().setRootDir(cacheRootDir);
        }
        DeviceManager.getInstance().setDiscovering(true);
        TransferManager.initialize(this);
        TransferManager.getInstance().init();

        StoryProxy story = (StoryProxy) getIntent().getSerializableExtra("Story");
        RealTimesGroup group = RealTimesGroup.fromStoryProxy(story);
        List<MediaItem> items = group.getItems();
        Collections.sort(items, releaseDateComparator);
        List<Uri> photoUris = new ArrayList<>();

        // Example: sorted items photo, video, photo give 2 URIs, and the video is only logged.
        // With 35 photos, the loop breaks once 30 URIs are collected.
        for(MediaItem item : items)
        {
            if(photoUris.size() >= MAX_PHOTOS_IN_ANIMATION)
            {
                RtLogger.error("AnimationEditor", "Max 30 allowed in animation");
                break;
            }
            if(item.isPhoto())
            {
                photoUris.add(Uri.parse(item.getAssetURL().toString()));
            }
            else
            {
                RtLogger.error("AnimationEditor", "Invalid media item type (" + item.getMediaType() + ") for " + item.getAssetURL());
            }
        }
        // With fewer than 2 photos the alert finishes the activity, yet the list is still
        // returned, so onCreate goes on building a request from it.
        if(photoUris.size() < MIN_PHOTOS_IN_ANIMATION)
        {
            RtLogger.error("AnimationEditor", "Not enough photos to create animation. Need at least two photos!");

            AlertDialogController.showAlertFromResources(R.string.rt_animation_editor,
                    R.string.rt_animation_not_enough_photos, R.string.ok,
                    (viewController, result) -> finish());
        }
        return photoUris;
    }
    private void handleBackNavigation()
    {
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        // navigateUp returns false at the start destination, so backing out of the first screen
        // cancels the whole editor.
        boolean result = navController.navigateUp();

        if(!result)
        {
            finishWithCancel();
        }
    }

    private void setupBottomNavigation()
    {
        BottomNavigationView bottomNavigationView =  findViewById(R.id.animation_bottom_navigation);
        // An empty reselect listener makes tapping the already-selected tab do nothing instead of
        // navigating to it again.
        bottomNavigationView.setOnNavigationItemReselectedListener(item -> { });

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(bottomNavigationView, navHostFragment.getNavController());
    }

    @Override
    public void onBackPressed()
    {
        handleBackNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation);
        Intent callerIntent = getIntent();
        // The caller must supply this bundle with the options parcel, and the options are read
        // before any photos are loaded.
        Bundle extras = callerIntent.getBundleExtra(ANIMATION_EDITOR_BUNDLE);
        AnimationEditorOptions options = extras.getParcelable(ANIMATION_EDITOR_OPTIONS);
        animationViewModel = new ViewModelProvider(this).get(AnimationEditorViewModel.class);

        List<Uri> photoUris = loadPhotoUris();
        if(photoUris == null)
        {
            return;
        }
        AnimationRequest request = new AnimationRequest(photoUris);

        request.setAnimationSize(options.getAnimationSize());
        request.setFrameRate(options.getDefaultFrameRate());
        // A repeat count is applied only for video export. For other types the request keeps its
        // own default.
        if(options.getExportType() == AnimationExportType.VIDEO)
        {
            request.setRepeatCount(options.getVideoRepeatCount());
        }

        animationViewModel.setAnimationRequest(request);
        animationViewModel.setOptions(options);

        progressBar = findViewById(R.id.progress_view);
        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> handleBackNavigation());

        saveButton = findViewById(R.id.save_animation_button);

        // The saving state drives the progress bar and the save button's enabled flag through
        // setLoading.
        animationViewModel.getSavingState().observe(this, animating -> setLoading(animating));

        saveButton.setOnClickListener(new View.OnClickListener() {

            private void onSaveFinished(File renderedFile, Throwable error)
            {
                // The result is set and the activity finished through
                // ViewUtils.runIfActivityAlive, because the render callback can arrive after the
                // user has left the screen.
                ViewUtils.runIfActivityAlive(AnimationEditorActivity.this, new Runnable() {
                    public void run() {
                        if (error == null) {
                            // Scanning the new file lets the media store index it before the
                            // caller gets the path with code -1 (RESULT_OK).
                            MediaScannerConnection.scanFile(AnimationEditorActivity.this, new String[]{renderedFile.toString()}, null, null);
                            setResultData(-1, renderedFile.toString());
                        } else {
                            setResultData(RESULT_CANCELED, renderedFile.toString());
                        }
                        finish();
                    }
                });
            }

            @Override
            public void onClick(View view)
            {
                // The view model is marked as saving before rendering starts, so the save button
                // cannot start a second render in the meantime.
                animationViewModel.setSaving(true);
                animationViewModel.saveAnimation((compositeFile, error)-> onSaveFinished(compositeFile, error));
            }
        });

        setupBottomNavigation();

        animationViewModel.getBitmapLoadingFailed().observe(this, failed -> showLoadingFailure(failed));

        CloudStickersManager.acquire(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // When the library failed to open, only NotificationCenter had been acquired, so it alone
        // is released.
        if(!libraryOpened)
        {
            NotificationCenter.release();
            return;
        }
        CloudStickersManager.release();

        NotificationCenter.release();
        MediaLibrary.release();
        NetworkMonitor.release();
        ImageManager.release();
        DeviceManager.release();
        AssetCacheManager.release();
        TransferManager.release();
    }

    private void showLoadingFailure(Boolean failed)
    {
        if(failed)
        {
            BitmapLoadingFailedDialog dialog = new BitmapLoadingFailedDialog();
            dialog.show(getSupportFragmentManager(), "AnimationError");
        }
    }

    private void setLoading(Boolean animating)
    {
        // The button stays disabled for the whole time the saving state is true.
        saveButton.setEnabled(!animating);
        if(animating)
        {
            progressBar.show();
        }
        else
        {
            progressBar.hide();
        }
    }

    private void setResultData(int resultCode, String filename)
    {
        // The code is sent both as the activity result and as a "resultCode" extra, next to the
        // file path.
        Intent returnIntent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        returnIntent.putExtra("resultCode", resultCode);
        returnIntent.putExtra(RESULT_ANIMATION, filename);
        setResult(resultCode, returnIntent);
    }
}
