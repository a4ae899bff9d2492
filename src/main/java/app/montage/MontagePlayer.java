/*
 * Builds and plays RealTimes stories from a label's items or from an ad-hoc selection of item ids,
 * bound to an activity or fragment through a StoryHost. Selection callbacks start an AsyncTask
 * that loads media items in the background behind a delayed progress dialog. On the main thread
 * the task then validates the result and hands it to playStory2. playStory2 assembles the SDK
 * options, adding soundtrack, postroll and watermark entries only when the app defines their
 * resources, and then creates a player. The player is stored so onActivityResult can reach it.
 * When playback completes, the first saved video is passed to MovieSaver.
 */
package app.montage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubCallback;
import com.gallavio.client.controller.SdkKeyParts;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.SdkOptionsUtil;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryPlayerResponse;
import com.altarel.realtimes.StoryUtil;

import app.db.SourceContext;
import app.media.curation.LocalMediaItemSource;
import app.media.curation.MediaItemFilter;
import app.media.curation.MediaItemSource;
import app.media.curation.RemoteMediaItemSource;
import app.media.curation.StoryBuilder;
import app.messages.MessageResolver;
import app.movie.MovieSaver;
import app.remote.DefaultRemoteItemsProvider;
import app.remote.LabelItemProvider;
import app.story.ActivityStoryHost;
import app.story.FragmentStoryHost;
import app.story.StoryHost;

import app.crypto.KeyCipher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Launches movie looks
 */
public class MontagePlayer implements FamilyHubCallback {

    /**
     * Creates a movie look player bound to an activity
     *
     * @param activity The source activity
     * @return The callback instance
     */
    public static FamilyHubCallback createForActivity(Activity activity) {
        return new MontagePlayer(activity);
    }

    /**
     * Creates a movie look player bound to a fragment
     *
     * @param fragment The source fragment
     * @return The callback instance
     */
    public static FamilyHubCallback createForFragment(Fragment fragment) {
        return new MontagePlayer(fragment);
    }

    private MontagePlayer(Activity activity) {
        // The host supplies the context, activity, cache directory and player factory used by
        // every other method.
        host = new ActivityStoryHost(activity);
    }


    private MontagePlayer(Fragment fragment) {
        host = new FragmentStoryHost(fragment);
    }

    /**
     * Returns true unconditionally; no SDK or device check is made here.
     */
    public static boolean isAvailable() {
        return true;
    }

    @Override
    public void onLabelSelected(Label label) {
        // Null labels are ignored. Otherwise loading runs off the main thread, and playback starts
        // from the task's onPostExecute.
        if (label == null) {
            return;
        }
        new LabelStoryTask(label).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only once playStory2 has created a player; before that this does
        // nothing.
        player.ifPresent(p -> p.onActivityResult(requestCode, resultCode, data));
    }

    @Override
    public boolean onItemsSelected(List<Long> itemIds, SourceContext source) {
        // Only selections of 2 to 100 items, inclusive, are accepted. For example, 101 ids shows
        // the too-many toast and 1 id shows the too-few toast, and neither starts a task. True
        // means loading has started, not that playback will succeed.
        if (itemIds.size() > 100) {
            showTooManyItemsToast();
            return false;
        }
        if (itemIds.size() < 2) {
            showTooFewItemsToast();
            return false;
        }
        new AdHocMovieTask(itemIds, source).execute();
        return true;
    }

    /**
     * Initialize the RealTimes SDK
     *
     * @param context Android context to use
     */
    public static void initSdk(Context context, SdkKeyParts parts) {
        try {
            // The logger is installed before initialize, so any log output from initialization
            // also goes through MontageLogger.
            RealTimesSDK.initLog(new MontageLogger());
            // All three parts are Base64 text. The key and iv decrypt the data bytes, and the
            // plaintext becomes the SDK key string in the platform default charset.
            byte[] key = Base64.decode(parts.key, Base64.DEFAULT);
            byte[] iv = Base64.decode(parts.iv, Base64.DEFAULT);
            byte[] cipherText = Base64.decode(parts.data, Base64.DEFAULT);
            byte[] data = KeyCipher.decrypt(key, iv, cipherText);
            String sdkKey = new String(data);
            RealTimesSDK.initialize(context, sdkKey);
        } catch (Exception e) {
            // Any failure while decoding, decrypting or initializing reaches the caller as
            // IllegalArgumentException, with the cause attached.
            throw new IllegalArgumentException("Invalid RT SDK key", e);
        }
    }

    /**
     * Saves a shared movie look
     *
     * @param intent The intent containing the movie to save
     * @return True if the intent is meant for the movie look and was consumed
     */
    public static boolean playSharedStory(Intent intent) {
        try {
            // Returns false both when the intent holds no shared story video and when anything
            // here throws. The saver is given no host.
            MediaItem item = StoryUtil.getSharedStoryVideo(intent);
            if (item != null) {
                new MovieSaver().saveMovie(item, OptionalValue.empty());
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    private void playLabelItems(List<MediaItem> items, String title) {
        // Label items become a titled story; ad-hoc selections use createAdHocStory instead.
        playStory2(StoryBuilder.createStory(items, title));
    }

    private void playAdHocItems(List<MediaItem> items, String title) {
        playStory2(StoryBuilder.createAdHocStory(items, title));
    }

    /**
     * Returns an item loader
     */
    private MediaItemSource createLoader() {
        // Both providers share the same kind of source context, but each sourceContext() call
        // queries the content store again.
        return new LocalMediaItemSource(
                new LabelItemProvider(sourceContext()),
                new DefaultRemoteItemsProvider(sourceContext()));
    }

    /**
     * Returns an item loader specific to loading shared items
     */
    private MediaItemSource createSharedLoader() {
        // Shared labels are loaded through the remote provider alone, without the label provider.
        return new RemoteMediaItemSource(new DefaultRemoteItemsProvider(sourceContext()));
    }

    private SourceContext sourceContext() {
        return Controller.getInstance().getContentStore().getSourceContext(2048);
    }

    private void playStory2(Story story) {
        // The analytics event is logged before the player is created, so it is recorded even when
        // playback fails.
        AnalyticsRegistry.monitor.logEvent(Event.MONTAGE_PLAY);
        HashMap<String, Object> options = new HashMap<>();
        options.put("option_native_sharing", true);
        // Saved videos and story media both go to the host's cache directory.
        options.put("option_saved_videos_directory", getCacheDirectory());
        options.put("option_story_media_directory", getCacheDirectory());
        options.put("option_generate_thumbnail", true);
        options.put("option_exit_story_editor_after_save", true);
        options.put("option_show_toast_after_story_save", false);
        options.put("option_embed_thumbnail", true);

        // Each helper adds its keys only when all of its resources resolve; otherwise those keys
        // are left out of the options.
        addSoundtrackOptions(options);
        addPostrollOptions(options);
        addWatermarkOptions(options);

        try {
            // Each play replaces the stored player, so onActivityResult reaches only the most
            // recent one. If playStory throws, the field still holds the newly created player.
            player = OptionalValue.of(host.createPlayer(new SavedStoryHandler()));
            player.get().playStory(story, options, 1233);
        } catch (Exception e) {
            AppLogger.error(
                    MontagePlayer.TAG, () -> "Failed to play Story", e);
            showPlayError();
        }
    }

    /**
     * AsyncTask used to load the items of a label
     */
    private class LabelStoryTask extends ItemTask {
        final Label label;

        public LabelStoryTask(Label label) {
            this.label = label;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // Origin is compared as a string: a label whose origin equals Labels.Origin.SHARED's
            // text loads through the remote-only loader.
            if (Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                return createSharedLoader().getMediaItems(label);
            } else {
                return createLoader().getMediaItems(label);
            }
        }

        @Override
        protected void playItems(List<MediaItem> items) {
            playLabelItems(items, label.getName());
        }

        @Override
        protected boolean isResultValid(List<MediaItem> result) {
            // A null or empty load shows the preparing-failed toast, and nothing plays.
            if (result == null || result.isEmpty()) {
                String text = strings.lookup("get_content_preparing_failed_message");
                notifier.showLongToast(text);
                return false;
            }
            return validateItems(result);
        }
    }

    /**
     * AsyncTask used to load ad-hoc selected items
     */
    private class AdHocMovieTask extends ItemTask {
        final List<Long> itemIds;
        final SourceContext source;

        public AdHocMovieTask(List<Long> itemIds, SourceContext source) {
            this.itemIds = itemIds;
            this.source = source;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // Ids are resolved against the caller's source context, not the one returned by
            // sourceContext().
            return createLoader().getMediaItemsByIds(itemIds, source);
        }

        @Override
        protected void playItems(List<MediaItem> items) {
            playAdHocItems(items, strings.lookup("ad_hoc_movie_title_default"));
        }

        @Override
        protected boolean isResultValid(List<MediaItem> result) {
            // The result must contain exactly one item per requested id. For example, 5 ids that
            // load only 4 items show the still-uploading toast, and nothing plays.
            if (result == null || result.size() != itemIds.size()) {
                String text =
                    strings.lookup(
                        "common_the_items_you_selected_are_still_uploading_try_again_later");
                notifier.showLongToast(text);
                return false;
            }
            return validateItems(result);
        }
    }

    /**
     * Base class for items loading tasks
     */
    private abstract class ItemTask extends AsyncTask<Void, Integer, List<MediaItem>> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute; both run on the main thread,
         * around doInBackground.
         */
        DialogManager.ProgressHandle progressDialog;
        final ScreenNavigator notifier;
        final MessageResolver strings;

        public ItemTask() {
            // Resolved when the task is constructed, on the thread that calls execute.
            notifier = Controller.getInstance().getUiState();
            strings = Controller.getInstance().getCoreServices();
        }

        @Override
        protected void onPreExecute() {
            DialogManager dialogs = PlatformLocator.getScheduler();
            DialogManager.ProgressDialogParams params = new DialogManager.ProgressDialogParams();
            params.message = strings.lookup("get_content_preparing_message");
            params.delayMillis = 500L;
            progressDialog = dialogs.createProgressDialog(host.getContext(), params);
        }

        @Override
        protected void onPostExecute(List<MediaItem> result) {
            // The dialog is dismissed before validation, so the toasts and dialogs below are not
            // shown beneath it.
            progressDialog.dismiss();
            if (isResultValid(result)) {
                playItems(result);
            }
        }

        protected boolean validateItems(List<MediaItem> items) {
            // Returns true only when no item is invalid; otherwise it returns false and reacts on
            // its own. For example, 5 items with 2 invalid leave 3, which is at least 2, so a
            // dialog offers to play the 3 valid items. With 3 items and 2 invalid, only 1 remains,
            // so a toast is shown instead.
            List<MediaItem> invalid = MediaItemFilter.findInvalid(items);
            if (!invalid.isEmpty()) {
                if (items.size() - invalid.size() >= 2) {
                    PlatformLocator.getScheduler().showTwoButtonDialog(
                            (ScreenContext) host.getActivity(),
                            strings.lookup("movie_invalid_items_dialog_title"),
                            strings.lookup("movie_invalid_items_dialog_message"),
                            strings.lookup("movie_invalid_items_dialog_positive_choice"),
                            () -> {
                                // The items are copied so the loaded list is not changed.
                                // removeAll drops every element equal to any invalid item. The
                                // remaining items are played directly, without going through
                                // isResultValid again.
                                List<MediaItem> valid = new ArrayList<>(items);
                                valid.removeAll(invalid);
                                playItems(valid);
                            },
                            strings.lookup("movie_invalid_items_dialog_negative_choice"),
                            () -> {
                            });
                } else {
                    notifier.showLongToast(strings.lookup("movie_invalid_items_toast_message"));
                }
                return false;
            }
            return true;
        }


        /**
         * Each subclass chooses the story kind and title for the items it plays.
         */
        abstract protected void playItems(List<MediaItem> items);

        /**
         * Implementations show their own message when they reject a result, then defer to
         * validateItems.
         */
        abstract protected boolean isResultValid(List<MediaItem> result);
    }

    /**
     * Playback completion handler: performs movie saving
     */
    private class SavedStoryHandler implements StoryPlayer.PlaybackCompletionHandler {
        @Override
        public void onPlaybackCompleted(
                Story playedStory,
                boolean isSharing,
                StoryPlayerResponse storyPlayerResponse,
                Exception storyPlayerError) {
            // Nothing is saved when the response or its saved list is null or empty. Only the
            // first saved video is passed on, together with the host.
            if (storyPlayerResponse != null && storyPlayerResponse.getSavedStoryVideoItems() != null) {
                List<MediaItem> savedStories = storyPlayerResponse.getSavedStoryVideoItems();
                if (!savedStories.isEmpty()) {
                    MediaItem item = savedStories.get(0);
                    new MovieSaver().saveMovie(item, OptionalValue.of(host));
                }
            }
        }
    }

    /**
     * Returns the default storage used to play creations
     */
    private File getCacheDirectory() {
        return host.getContext().getCacheDir();
    }

    /**
     * Displays an error message
     */
    private void showPlayError() {
        MessageResolver messages = Controller.getInstance().getCoreServices();
        ScreenNavigator navigator = Controller.getInstance().getUiState();
        String message = messages.lookup("montage_play_error");
        navigator.showLongToast(message);
    }

    /**
     * Displays a message when too few items are selected
     */
    private void showTooFewItemsToast() {
        MessageResolver messages = Controller.getInstance().getCoreServices();
        ScreenNavigator navigator = Controller.getInstance().getUiState();
        // The variants 2 and 100 match the limits checked in onItemsSelected, so changing a limit
        // means changing both places.
        String message = messages.getMessageForVariant(
                "ad_hoc_movie_too_few_items_selected_toast", 2);
        navigator.showLongToast(message);
    }

    /**
     * Displays a message when too many items are selected
     */
    private void showTooManyItemsToast() {
        MessageResolver messages = Controller.getInstance().getCoreServices();
        ScreenNavigator navigator = Controller.getInstance().getUiState();
        String message = messages.getMessageForVariant(
                "ad_hoc_movie_too_many_items_selected_toast", 100);
        navigator.showLongToast(message);
    }

    /**
     * Creates the soundtrack building options
     */
    private void addSoundtrackOptions(HashMap<String, Object> options) {
        Context context = host.getContext();
        // Resources are looked up by name at runtime; getIdentifier returns 0 when a name is not
        // defined.
        int trackResource = context.getResources().getIdentifier(
            "realtimes_default_soundtrack_asset", "string", context.getPackageName());
        // The cover is resolved in two steps: this string resource holds the drawable's name,
        // which is then resolved to a drawable id.
        int artResource = context.getResources().getIdentifier(
            "realtimes_default_soundtrack_cover_drawable", "string", context.getPackageName());
        if (artResource > 0) {
            artResource = context.getResources().getIdentifier(
                    context.getString(artResource), "drawable", context.getPackageName());
        }
        int nameResource = context.getResources().getIdentifier(
            "realtimes_default_soundtrack_title", "string", context.getPackageName());
        int creditResource = context.getResources().getIdentifier(
            "realtimes_default_soundtrack_artist", "string", context.getPackageName());
        // The default audio track is added only when the track, cover, title and artist all
        // resolve to nonzero ids.
        if (trackResource > 0 && artResource > 0
                && nameResource > 0 && creditResource > 0) {
            options.put("option_default_audio_track",
                SdkOptionsUtil.defaultAudioConfiguration(
                    context.getString(trackResource),
                    artResource,
                    context.getString(nameResource),
                    context.getString(creditResource)));
        }
    }

    /**
     * Creates the postroll options
     */
    private void addPostrollOptions(HashMap<String, Object> options) {
        Context context = host.getContext();
        int postrollResource = context.getResources().getIdentifier(
            "realtimes_postroll_asset", "string", context.getPackageName());
        // Postroll is enabled only when the app defines the asset-name string.
        if (postrollResource > 0) {
            options.put("option_enable_story_postroll_video", true);
            options.put("option_story_postroll_video_asset_name",
                context.getString(postrollResource));
        }
    }

    /**
     * Creates the watermark options
     */
    private void addWatermarkOptions(HashMap<String, Object> options) {
        Context context = host.getContext();
        int assetResource = context.getResources().getIdentifier(
            "realtimes_watermark_asset", "string", context.getPackageName());
        int artResource = context.getResources().getIdentifier(
            "realtimes_watermark_drawable", "string", context.getPackageName());
        if (artResource > 0) {
            // As with the soundtrack cover, the string resource names the watermark drawable,
            // which is then resolved by type "drawable".
            artResource = context.getResources().getIdentifier(
                    context.getString(artResource), "drawable", context.getPackageName());
        }
        // The encoded watermark asset and the player drawable are added together or not at all.
        if (assetResource > 0 && artResource > 0) {
            options.put("option_encoded_watermark_asset_name",
                context.getString(assetResource));
            options.put("option_player_watermark_drawable_id", artResource);
        }
    }

    /**
     * Empty until the first playStory2 call; afterwards it holds the most recently created player.
     */
    private OptionalValue<StoryPlayer> player = OptionalValue.empty();
    private final StoryHost host;

    private static final String TAG = "MontagePlayer";
}
