package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.messages.MessageResolver;

import java.io.File;

/**
 * The player is stopped by moving to position -2, and onChange is ignored.
 */
public class ItemPlayer2 extends FilterableItemPlayer {
    protected MessageResolver strings;
    protected ScreenNavigator screenHolder;

    /**
     * filters limits which items can be played.
     */
    public ItemPlayer2(Controller controller, SourceContext cache, int filters) {
        super(cache, filters, controller.getConfiguration());
        this.strings = controller.getCoreServices();
        this.screenHolder = controller.getUiState();
    }

    @Override
    public boolean start() {
        //
        // Moves the position to -2 before stopping.
        //
        applyStatus(-2);
        // Always reports false.
        return false;
    }

    public ScreenNavigator getScreenHolder() {
        return screenHolder;
    }


    /**
     * Returns an Uri to feed the view intent of the Android OS.
     * On Android < 7 it is possible to pass a file URI to the intent. On
     * Android >= 7 this is not possible any more and an FileProvider is needed.
     */
    protected static Uri getUri(String url, String mimeType, Context androidContext) {
        // Level 1 gates info logging.
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("AndroidItemPlayer", "Playing " + mimeType);
        }

        //
        // If the url starts with a protocol, the Uri is built from it.
        // Otherwise it is a path to a file.
        //
        if (url.matches("[a-z]+:.*")) {
            // A lowercase scheme such as "http:" or "file:" marks a URL; anything else is treated
            // as a plain path, so "/sdcard/a.jpg" becomes a file URI.
            return buildUri(androidContext, url);
        } else {
            return buildUri(androidContext, Uri.fromFile(new File(url)).toString());
        }
    }

    @Override
    public boolean handleScreen(ScreenContext screen) {
        // Without a screen there is no activity to launch the intent from.
        if (screen == null) {
            AppLogger.error("AndroidItemPlayer", "No screen, no play");
            return false;
        }

        //
        // Play the current item
        //
        return playItem(screen.getActivity2(), new Runnable() {
            @Override
            public void run() {
                String message = null;
                // The message text depends on whether the URL starts with http.
                if ((playback.getCurrentItem().getLocation().getUrl()).startsWith("http")) {
                    message = strings.getMessageForCount("open_item_no_player_remote", refreshablePlugin.getName(), 1);
                } else {
                    message = strings.getMessageForCount("open_item_no_player_local", refreshablePlugin.getName(), 1);
                }
                PlatformLocator.getScheduler().showMessage(screen, message);
            }
        });
    }

    /**
     * On Android 7 and later, file URLs go through the FileProvider whose authority is the user
     * agent; if that fails, the parsed file URI is used.
     */
    private static Uri buildUri(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && URLUtil.isFileUrl(url)) {
            try {
                uri = FileProvider.getUriForFile(context, PlatformEnvironmentHolder.getFileProviderAuthority(), new File(uri.getPath()));
            } catch (Exception e) {
                AppLogger.error("AndroidItemPlayer", () -> "Failed to build item Uri from path: " + url, e);
            }
        }
        return uri;
    }

    /**
     * An invalid position is reset to 0 so that a current item exists before the filter check.
     */
    public boolean playItem(Context context, Runnable playerNotFoundFallback) {
        if (playback.getPosition().isStart()) {
            playback.setPosition(playback.new Position(0));
        }

        // A filtered item runs the fallback, stops, and rewinds to position 0.
        if (isFilteredOut(new ItemLocation[]{getCurrentItem()})) {
            AppLogger.error("AndroidItemPlayer", "This item cannot be played according to the current configuration");
            if (playerNotFoundFallback != null) {
                playerNotFoundFallback.run();
            }
            start();
            applyStatus(0);
            return false;
        }
        ItemLocation currentItem = playback.getCurrentItem();
        return startPlayerIntent(currentItem.getLocation().getUrl(), currentItem.getLocation().getMimeType(), context, playerNotFoundFallback, currentItem.getLocation().isTranscodable(), currentItem.getTuple());
    }

    /**
     * xcoded and tuple are not used here.
     */
    protected boolean startPlayerIntent(String url, String mimeType, Context context,
                                        Runnable playerNotFoundFallback, boolean xcoded,
                                        StorageRecord tuple) {
        boolean hasPlayerApp = false;
        Uri uri = getUri(url, mimeType, context);
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);

        //
        // Check the mime type and set it explicitly if not empty. 'Data' will overwrite the type. There should be 'data'
        // when a mime type cannot be established.
        //
        if (StringUtils.isNotBlank(mimeType)) {
            i.setDataAndType(uri, mimeType);
        } else {
            i.setData(uri);
        }

        // setFlags replaces every other flag; this grant is what lets the viewer read FileProvider
        // URIs.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(i);
            hasPlayerApp = true;
        } catch (Throwable t) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error("AndroidItemPlayer", "Not able to play item", t);
            }
            if (playerNotFoundFallback != null) {
                playerNotFoundFallback.run();
            }
        }
        return hasPlayerApp;
    }

    /**
     * Overrides the onChange method to do nothing in this version of the player.
     */
    @Override
    public void release() {
    }
}
