/*
 * Picks a random favorite picture and sets it as the lock-screen wallpaper. loadRandomPicture asks
 * the picture client for favorites, builds one picture's URL from the media server URL, and loads
 * it as a Bitmap through the image loader. It returns null when the data is incomplete or the list
 * is empty. setWallpaper then applies a bitmap. Because loading uses blockingGet, the calling
 * thread waits until the image arrives.
 */
package app.lockscreen;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.media.model.MetadataResponse;
import com.gallavio.media.model.PictureMetadata;
import com.gallavio.media.sapi.FavoritePicturesClient;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public class LockScreenUpdater {

    private Context context;
    private ImageLoader subscriptionSource;      
    private FavoritePicturesClient pictureClient;
        
    public LockScreenUpdater(Context context, 
                             FavoritePicturesClient pictureClient,
                             ImageLoader subscriptionSource) {
        this.context = context;
        this.subscriptionSource = subscriptionSource;
        this.pictureClient = pictureClient;
    }
 
    public void setWallpaper(Bitmap bitmap) {
        try {
            // From API 24, setBitmap with FLAG_LOCK changes only the lock screen; the null crop
            // keeps the whole image and true allows backup. Older versions have only the
            // single-argument call, which replaces the system wallpaper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                WallpaperManager.getInstance(this.context)
                    .setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
            } else {
                WallpaperManager.getInstance(this.context).setBitmap(bitmap);
            }
        } catch (IOException e) {
            // An IOException is logged with an empty message and swallowed, so callers get no
            // failure signal.
            AppLogger.error("LockScreenUpdater", () -> "", e);
        }
    }

    public Bitmap loadRandomPicture() {
        MetadataResponse response = this.pictureClient.getFavoritePictures();

        // The picture list and the server URL must both be non-null; otherwise an error is logged
        // and null is returned.
        if (response.getPicture()      != null && 
            response.getMediaServerUrl() != null) {
            String url = pickRandomPictureUrl(response);

            // An empty string is what pickRandomPictureUrl returns for an empty picture list.
            if (url.isEmpty()) {
                AppLogger.debug("LockScreenUpdater", () -> "Empty random favorite picture url");
                return null;
            }

            // The cast assumes the loader emits a Bitmap.
            return (Bitmap) this.subscriptionSource.load(url, ImageLoadOptions.create()).blockingGet();
        }

        AppLogger.error("LockScreenUpdater", () -> "null mediaserverurl or pictures");

        return null;
    }

    private String pickRandomPictureUrl(MetadataResponse response) {
        List<PictureMetadata> pictures = response.getPicture();

        if (pictures.isEmpty()) {
            return "";
        }

        SecureRandom     random = new SecureRandom();

        // Plain concatenation with no separator added: the server URL followed by the chosen view
        // URL. nextInt(size) gives an index in [0, size).
        return response.getMediaServerUrl() + pictures.get(random.nextInt(pictures.size())).getViewurl();
    }
}
