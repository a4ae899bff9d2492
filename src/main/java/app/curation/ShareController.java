/*
 * Builds Android share intents for media files and opens the system chooser. share sends one item
 * as video through a content URI from the app's FileProvider. When story sharing is enabled in the
 * app config, it also attaches a bundle holding the item's proxy. shareAll turns a set of entities
 * into content URIs, chooses single or multiple send by the number of URIs, and sets the MIME type
 * from the mix of photos and videos.
 */
package app.curation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;
import java.util.Set;

public final class ShareController {

    public static void share(MediaEntity me, RealTimesGroup rtg, String rtgTitle, Activity sourceContext) {
        // The authority is the package name plus ".RTFileProvider"; getUriForFile throws
        // IllegalArgumentException when the file lies outside the paths that provider exposes.
        String fileProviderAuthority = sourceContext.getPackageName() + ".RTFileProvider";
        Uri uri = FileProvider.getUriForFile(sourceContext, fileProviderAuthority,
                ((MediaItem) me).getAssetURL().toFile());
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (AppConfigProvider.getAppConfig().isStorySharingEnabled()) {
            attachStory((MediaItem) me, rtg, rtgTitle, sendIntent);
        }
        sendIntent.setTypeAndNormalize("video/*");
        sourceContext.startActivity(
                Intent.createChooser(sendIntent, sourceContext.getString(R.string.share_to)));
    }

    public static void shareAll(Set<MediaEntity> items, Activity sourceContext) {
        Intent sendIntent = buildShareIntent(items, sourceContext);
        sourceContext.startActivity(
                Intent.createChooser(sendIntent, sourceContext.getString(R.string.share_to)));
    }

    private static void attachStory(MediaItem me, RealTimesGroup rtg, String rtgTitle, Intent sendIntent) {
        final MediaItemProxy mediaItemProxy = me.toProxy();

        final ArrayList<MediaItemProxy> items = new ArrayList<MediaItemProxy>(1);
        items.add(mediaItemProxy);

        final Bundle bundle = new Bundle();
        // The list goes into a Bundle stored under the same key as the intent extra, so a receiver
        // reads the bundle first and then the list inside it.
        bundle.putSerializable("SharedStory", items);

        sendIntent.putExtra("SharedStory", bundle);
    }

    private static Intent buildShareIntent(final Set<MediaEntity> itemsToShare, Activity sourceContext) {
        boolean isVideo = false;
        boolean isPhoto = false;
        // A null or empty set is rejected before any URI is built.
        if (itemsToShare == null || itemsToShare.size() == 0)
            throw new IllegalArgumentException("ShareController: itemsToShare - null or empty");

        final ArrayList<Uri> fileUris = new ArrayList<Uri>();
        for (MediaEntity me : itemsToShare) {
            // Entities that are neither photo nor video are skipped, so fileUris may hold fewer
            // entries than itemsToShare.
            if (me.isPhoto() || me.isVideo()) {
                final Uri uri = FileProvider.getUriForFile(sourceContext,
                        sourceContext.getPackageName() + ".RTFileProvider", ((MediaItem) me).getAssetURL().toFile());
                fileUris.add(uri);
                isVideo |= me.isVideo();
                isPhoto |= me.isPhoto();
            }
        }

        final Intent sendIntent = new Intent();
        // Exactly one URI uses ACTION_SEND; any other count, including zero when no entity is a
        // photo or video, uses ACTION_SEND_MULTIPLE with the list.
        if (fileUris.size() == 1) {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
        } else {
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        }

        String shareMimeType = (isPhoto && isVideo)
                               ? "image/*,video/*"
                               : isPhoto ? "image/*" : "video/*";
        sendIntent.setTypeAndNormalize(shareMimeType);

        return sendIntent;
    }
}
