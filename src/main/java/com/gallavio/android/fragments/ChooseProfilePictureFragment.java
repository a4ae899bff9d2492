/*
 * Shows the account's profile picture and lets the user replace it. The picture is loaded through
 * ProfileHelper when the view is created, and again whenever a ProfileUpdatedMessage arrives on
 * the event bus. Tapping it opens the picture screen with request code 11. The returned file path
 * is decoded, cropped to a square and shown locally, then uploaded on the io scheduler. An upload
 * failure shows an error message and reloads the picture from ProfileHelper, replacing the local
 * preview.
 */
package com.gallavio.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.account.AccountPictureHandler;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ChooseProfilePictureFragment extends Fragment implements BusSubscriber {
    private ImageView profileImageView;

    /**
     * On any load error the bundled square icon is used instead; the result is delivered on the
     * main thread because it goes straight into the ImageView.
     */
    private void loadProfilePicture() {
        new ProfileHelper().loadProfilePicture()
                .onErrorResumeNext(Maybe.just(getResources().getDrawable(R.drawable.gallavio_icon_square_white)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(profileImageView::setImageDrawable, DisposableUtils.LOG_ERROR);
    }

    /**
     * Posts the update to the UI thread so callers on other threads can use it; a null drawable
     * leaves the current picture in place.
     */
    private void showProfilePicture(Drawable drawable) {
        getActivity().runOnUiThread(() -> {
            if(drawable != null) {
                profileImageView.setImageDrawable(drawable);
            }
        });
    }

    /**
     * The chooser opens only when checkConnection passes, with its toast text taken from the
     * lookup key; request code 11 must match the check in onActivityResult.
     */
    public void launchPictureChooser() {
        if(Controller.getInstance().getUiState().checkConnection((ScreenContext) getActivity(),
                Controller.getInstance().getCoreServices().lookup("no_connection_toast"))) {

            startActivityForResult(new Intent(getActivity().getApplicationContext(), AndroidEditPictureAccountScreen.class), 11);
        }
    }

    public void setPictureFromPath(String pathName) {

        if (pathName != null && !pathName.isEmpty()) {
            if (pathName.startsWith("file://")) {
                pathName = pathName.substring(7);
            }

            File currPicFile = new File(pathName);

            if (currPicFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 requests full 32-bit colour for the decoded bitmap.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap picture = null;
                try {
                    picture = BitmapFactory.decodeStream(new FileInputStream(currPicFile), null, options);
                    // Cropping to the shorter side gives a square; a 400x300 image becomes
                    // 300x300. A null decode result skips the crop.
                    if (picture != null) {
                        int dimension = Math.min(picture.getWidth(), picture.getHeight());
                        picture = ThumbnailUtils.extractThumbnail(picture, dimension, dimension);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is only logged at debug level and the shown picture stays as
                    // it was.
                    AppLogger.debug("ChooseProfilePictureFragment", () -> "Error decode stream to bitmap.");
                }

                if (picture != null) {
                    applyBitmap(picture);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the result of the picture chooser is handled
        if (requestCode == 11 && data != null) {
            // The chosen picture's path is read from the extra named picture_selected_ok.
            String picturePath = data.getStringExtra("picture_selected_ok");
            if (picturePath != null && !picturePath.isEmpty()) {
                // The prefix is stripped here as well because the same path is used to build the
                // upload file below.
                if (picturePath.startsWith("file://")) {
                    picturePath = picturePath.substring(7);
                }

                // The preview is set before the upload starts, so the new picture shows at once
                // even if the upload later fails.
                setPictureFromPath(picturePath);

                try {
                    File imageFile = new File(picturePath);
                    if (imageFile.exists()) {
                        AccountPictureHandler accountPictureHandler =
                                new AccountPictureHandler(Controller.getInstance().getConfiguration());
                        // The upload runs off the main thread and its callbacks return to it,
                        // because the error path touches the UI.
                        accountPictureHandler.uploadPhotoAsync(imageFile)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () ->
                                        AppLogger
                                        .info("ChooseProfilePictureFragment",()->
                                                "Profile picture properly updated"),
                                        exception -> {
                                            AppLogger.error("ChooseProfilePictureFragment"
                                                    , () -> "Failed to update profile picture",
                                                    exception);
                                            Controller.getInstance()
                                                    .getUiState().showMessage(
                                                    (ScreenContext) getActivity(),
                                                    Controller.getInstance()
                                                            .getCoreServices()
                                                            .lookup("error_updating_profile_picture_error"));

                                            // Reloading replaces the local preview set above with
                                            // the picture ProfileHelper provides.
                                            loadProfilePicture();

                                        });
                        // The selection event is logged as soon as the upload is started, not when
                        // it succeeds.
                        AnalyticsRegistry.monitor.logEvent(Event.SELECT_PROFILE_PHOTO);
                    }
                } catch (final Exception e) {
                    // Any exception while building the file or starting the upload is logged and
                    // not rethrown.
                    AppLogger.error("ChooseProfilePictureFragment", () -> "Error decoding file "
                                    + e.getLocalizedMessage(),
                            e);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.frachooseprofilepicture, container, false);
        profileImageView = view.findViewById(R.id.account_imageview);
        loadProfilePicture();
        // Profile updates posted on the bus reach onBusMessage, which reloads the picture.
        EventBus.getInstance().subscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        // open the picture chooser when the picture is tapped
        profileImageView.setOnClickListener(v -> {
            launchPictureChooser();
        });
        return view;
    }

    private void applyBitmap(Bitmap picture) {
        showProfilePicture(new BitmapDrawable(getResources(), picture));
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Other message types are ignored.
        if(message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            loadProfilePicture();
        }
    }

    @Override
    public boolean isMainThreadRequired() {
        // Declares that bus messages must reach this subscriber on the main thread, since the
        // reload reads resources and updates the view.
        return true;
    }
}
