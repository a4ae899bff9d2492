/*
 * Uploads a new account picture to the server and keeps the account picture bytes in the local
 * configuration. The constructor creates one SapiHandler and passes it to a
 * ProfilePictureSapiManager, so uploads and downloads go through the same handler.
 * uploadPhotoAsync puts off the blocking upload until something subscribes, and refreshPhoto pulls
 * the server's copy. Both paths store bytes with setUserPicture and then call scheduleSave.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureService;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import io.reactivex.Completable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class AccountPictureHandler {
    private Configuration configuration;
    private SapiHandler sapiHandler;
    private ProfilePictureService accountApi;


    public AccountPictureHandler(Configuration configuration) {
        this.configuration = configuration;
        sapiHandler = createSapiHandler(configuration);
        accountApi = new ProfilePictureSapiManager(sapiHandler);
    }

    /**
     * Uploads the given picture and, on success, stores its bytes as the user picture.
     */
    private void uploadPhoto(File picture) throws Exception {
        try {
                // The file is sent in a POST as the form field input_photo_0 with type image/jpeg.
                // The local copy changes only after the response shows no error.
                JSONObject toBeUploaded = sapiHandler.uploadFile(
                        "profile/photo", "photosave",
                        picture,
                        "input_photo_0", "image/jpeg", "POST");
                if (!SapiErrorResponse.hasError(toBeUploaded)) {
                    InputStream dataFile = new FileInputStream(picture);
                    BufferedInputStream bufferedData = new BufferedInputStream(dataFile);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    while (bufferedData.available() > 0) {
                        byte b = (byte) bufferedData.read();
                        byteArrayOutputStream.write(b);
                    }
                    byte[] uploadedPhotoData = byteArrayOutputStream.toByteArray();
                    // The stored bytes are read back from the local file, not taken from the
                    // server response.
                    configuration.setUserPicture(uploadedPhotoData);
                    configuration.scheduleSave();
                }else {
                    AppLogger.error("AccountInformationHandler", ()-> "Error on sapi profile/photo action photosave, uploading new account picture profile");
                    throw new Exception("Error on sapi profile/photo action photosave");
                }
        } catch (NotSupportedCallException e) {
            AppLogger.error("AccountInformationHandler", () -> "Server doesn't support the SAPI call", e);
        }
    }

    /**
     * This is protected so a subclass can supply its own handler. The constructor calls it before
     * it builds the picture manager.
     */
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    /**
     * No scheduler is set, so the upload runs on the subscribing thread. The Exception thrown for
     * an error response reaches the subscriber through onError.
     */
    public Completable uploadPhotoAsync(File picture) {
        return Completable.fromAction(() -> uploadPhoto(picture));
    }

    /**
     * check server if a new photo has been updated
     */
    public void refreshPhoto() {
        byte[] photo = accountApi.getAccountPicture();
        // A null result leaves the stored picture alone. Any non-null array, even an empty one,
        // replaces it.
        if (photo != null) {
            if (photo.length == 0) {
                Arrays.fill(new byte[1], (byte) 1);
            }
            configuration.setUserPicture(photo);
            configuration.scheduleSave();
        }
    }

}
