package com.gallavio.client.controller;

import android.graphics.drawable.Drawable;

import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureService;
import com.gallavio.util.AppLogger;

import app.core.common.labels.LabelOwner;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gives the profile picture of a member of a shared label. The picture is kept in the profile
 * pictures directory and is fetched from the server the first time it is asked for.
 */
public class LabelMemberProfilePictureManager {

    private final ProfilePictureService pictureService;

    LabelMemberProfilePictureManager(ProfilePictureService pictureService) {
        this.pictureService = pictureService;
    }

    public static LabelMemberProfilePictureManager create() {
        return new LabelMemberProfilePictureManager(ProfilePictureSapiManager.create());
    }

    /**
     * Completes empty when the member has no picture or it cannot be read; runs on the io
     * scheduler, because the picture may have to be downloaded.
     */
    public Maybe<Drawable> getPicture(String userId, LabelOwner member) {
        return Maybe.fromCallable(() -> loadPicture(userId, member))
                .subscribeOn(Schedulers.io());
    }

    private Drawable loadPicture(String userId, LabelOwner member) {
        String path = FamilyHelper.getProfilePicturePath(userId);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            byte[] picture = pictureService.getLabelMemberPicture(String.valueOf(member.getLabelId()), userId);
            if (picture == null || picture.length == 0) {
                return null;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(picture);
            } catch (IOException e) {
                AppLogger.error("LabelMemberProfilePictureManager", "Cannot save label member picture", e);
                return null;
            }
        }
        return Drawable.createFromPath(path);
    }
}
