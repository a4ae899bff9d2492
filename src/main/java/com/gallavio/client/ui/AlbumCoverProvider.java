/*
 * Supplies a cover bitmap for a label. When the platform reports being online, it reads the item's
 * thumbnails metadata, downloads the chosen thumbnail and writes it as a JPEG to a per-label file.
 * When offline, it decodes that same file. Both paths go through getCoverFile, so a cover is
 * available offline only after an earlier online fetch for the same label id.
 */
package com.gallavio.client.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.sapi.SapiService;
import com.gallavio.util.AppLogger;
import com.gallavio.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;

public class AlbumCoverProvider  {

    private SapiService accountHolder;

    public AlbumCoverProvider(SapiService accountHolder) {
        this.accountHolder = accountHolder;
    }

    /**
     * Returns null when the metadata is missing, when no thumbnail URL is found, or when any
     * exception occurs. On success the downloaded bitmap is cached to disk before it is returned.
     */
    private Bitmap fetchRemoteBitmap(long labelId, String labelValue){
        try {
            JSONArray fields = new JSONArray();
            fields.append((Object) "thumbnails");

            final JSONObject thumbnailsMetadata = accountHolder.getItemMetadata(labelId, fields, labelValue);
            if (thumbnailsMetadata == null) {
                AppLogger.error("LabelRemoteBitmapsProvider", () -> "unable to get item metadata for remote label " + labelValue);
                return null;
            }

            String thumbnailUrl = null;
            if (thumbnailsMetadata.has("thumbnails")) {
                thumbnailUrl = selectThumbnailUrl(thumbnailsMetadata.getJSONArray("thumbnails"));
            }

            if(thumbnailUrl != null){
                final Bitmap bitmap = BitmapUtils.INSTANCE.downloadBitmap(thumbnailUrl);
                saveBitmap(bitmap, labelId);
                return bitmap;
            }
        } catch (Exception ex) {
            AppLogger.error("LabelRemoteBitmapsProvider","Failed to get album cover",ex);
        }
        return null;
    }

    /**
     * Returns null when no cover was ever saved for this label id.
     */
    private Bitmap loadCachedBitmap(long labelId) {
        final File coverFile = getCoverFile(labelId);

        if (coverFile.exists()) {
            return BitmapFactory.decodeFile(coverFile.getPath());
        } else {
            return null;
        }
    }

    /**
     * The online state alone picks the source, and the offline branch never touches the network.
     */
    public Bitmap getBitmap(long labelId, String labelValue){
        if (PlatformLocator.getResources().isOnline()) {
            return fetchRemoteBitmap(labelId, labelValue);
        } else {
            return loadCachedBitmap(labelId);
        }
    }

    /**
     * Writes a JPEG at quality 90, replacing any earlier cover for the label. Failures are printed
     * and otherwise ignored.
     */
    private void saveBitmap(Bitmap bmp, long labelId) {
        final File resultCoverFile = getCoverFile(labelId);

        FileOutputStream fos;

        try {
            fos = new FileOutputStream(resultCoverFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares only the first two variants by their numeric size string, with a missing size
     * counting as 0, and a tie goes to the first. Example: sizes 120 and 480 select the second
     * URL, while a single variant is always chosen.
     */
    private String selectThumbnailUrl(JSONArray thumbnailVariants) throws JSONException {
        String thumbnailUrl = null;
        if(thumbnailVariants != null && thumbnailVariants.length() > 0){
            if(Integer.valueOf(thumbnailVariants.getJSONObject(0).optString("size", "0"))
                    >= (thumbnailVariants.length() > 1 ? Integer.valueOf(thumbnailVariants.getJSONObject(1).optString("size", "0")) : 0)){
                thumbnailUrl = thumbnailVariants.getJSONObject(0).getString("url");
            } else {
                thumbnailUrl = thumbnailVariants.getJSONObject(1).getString("url");
            }
        }
        return thumbnailUrl;
    }

    /**
     * Files are keyed only by label id, so id 42 maps to COVER_42 in the platform helper's temp
     * location.
     */
    private File getCoverFile(long labelId) {
        final File externalStorageDirectory = Controller.getInstance().getPlatformHelper().getTempFile();
        return new File(externalStorageDirectory, getCoverFileName(labelId));
    }

    private String getCoverFileName(long labelId) {
        return String.format("COVER_%s", labelId);
    }

}
