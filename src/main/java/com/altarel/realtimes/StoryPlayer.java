package com.altarel.realtimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**RealTimes SDK story player responsible for playing story videos.
 */
public class StoryPlayer {
  /** option key for saved videos directory. This directory contains video exports from the editor.
   */
  public static final String OPTION_SAVED_VIDEOS_DIRECTORY = "option_saved_videos_directory";
  /** option key for the account persistent id
   */
  public static final String OPTION_ACCOUNT_PERSISTENT_ID = "option_account_persistent_id";
  /**
   * option key for the subscriber email
   */
  public static final String OPTION_SUBSCRIBER_EMAIL = "option_subscriber_email";
  /**
   * option key for the subscriber id
   */
  public static final String OPTION_SUBSCRIBER_ID = "option_subscriber_id";
  /**
   * option key for embedding a thumbnail image in the story video
   */
  public static final String OPTION_STORY_EMBED_THUMBNAIL_IN_VIDEO = "option_embed_thumbnail";
  /**
   * option key for defining default audio track for Story creations
   */
  public static final String OPTION_DEFAULT_AUDIO_TRACK = "option_default_audio_track";
  /**
   * option key for generating a thumbnail image with each story video
   */
  public static final String OPTION_GENERATE_THUMBNAIL_FOR_VIDEO = "option_generate_thumbnail";
  /**
   * option key for showing toast after story is saved
   */
  public static final String OPTION_SHOW_TOAST_AFTER_STORY_SAVE = "option_show_toast_after_story_save";
  /**
   * option key for displaying sharing activity chooser
   */
  public static final String OPTION_NATIVE_SHARING = "option_native_sharing";
  /**
   * option key for the return intent; passed to the player as a Parcelable
   */
  public static final String OPTION_RETURN_INTENT = "option_return_intent";
  /**
   * option key for the story media directory
   */
  public static final String OPTION_STORY_MEDIA_DIRECTORY = "option_story_media_directory";
  /**
   * integer value corresponding to whether story player shows the edit scenes screen,
   * or goes right to playback
   */
  public static final String OPTION_STORY_AUTO_PLAY_MODE = "option_story_auto_play_mode";
  /**
   * boolean value to let us know whether the user wants to have the default post roll video added to their video playback
   */
  public static final String OPTION_ENABLE_STORY_POSTROLL_VIDEO = "option_enable_story_postroll_video";
  /**
   * name of the asset used to encode the watermark video
   */
  public static final String OPTION_STORY_ENCODE_WATERMARK_ASSET_NAME = "option_encoded_watermark_asset_name";
  /**
   * name of the video asset used as post roll video
   */
  public static final String OPTION_STORY_POSTROLL_VIDEO_ASSET_NAME = "option_story_postroll_video_asset_name";
  /**
   * flag that determines if we exit the editor once a video is saved
   */
  public static final String OPTION_EXIT_STORY_EDITOR_AFTER_SAVE = "option_exit_story_editor_after_save";
  /**
   * determines which title the Save button displays
   */
  public static final String OPTION_EDITOR_SAVE_BUTTON_TEXT_ID = "option_editor_save_button_text_id";
  /**
   * watermark positioning, drawable and layout for display in the player
  */
  public static final String OPTION_STORY_WATERMARK_POSITION = "option_player_watermark_position";
  public static final String OPTION_STORY_WATERMARK_DRAWABLE_ID = "option_player_watermark_drawable_id";
  public static final String OPTION_STORY_WATERMARK_LAYOUT_ID = "option_player_watermark_layout_id";
  /**
   * boolean value for enabling the custom action button in an application-embedded editor
   */
  public static final String OPTION_CUSTOM_ACTION_ENABLED = "option_custom_action_enabled";

  @SuppressWarnings("unused")
  static public final String OPTION_SHARED_STORY_FILENAME_REALTIMES = "option_shared_story_filename_realtimes";

  public static final String OPTION_COLLAGE_STICKER_GROUPS = "option_collage_sticker_groups";
  /**
   * Builds the explicit intent for StoryEditorActivity; the options travel as one bundle under
   * "optionsBundle".
   */
  private Intent createPlayerIntent(Story story, Map<String, Object> options) throws RealTimesException{
    Intent launchIntent = new Intent(context, StoryEditorActivity.class);
    launchIntent.setAction(Intent.ACTION_PICK);
    launchIntent.setData(Uri.parse("realtimes://play/from_sdk"));
    launchIntent.putExtra("Story", story.toStoryProxy());
    launchIntent.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);
    launchIntent.putExtra("SDK_STANDALONE", true);

    // Presence is recorded before the copy loop, because a provided key is copied as-is even if
    // its value is null.
    boolean hasSavedVideoDirectory = options.containsKey(OPTION_SAVED_VIDEOS_DIRECTORY);
    boolean hasStoryMediaDirectory = options.containsKey(OPTION_STORY_MEDIA_DIRECTORY);

    Bundle bundle = new Bundle();
    for (String key : options.keySet()) {
      // Only the return intent is stored as a Parcelable; every other option value must be
      // Serializable or this cast throws ClassCastException.
      if (key.equals(OPTION_RETURN_INTENT)) {
        bundle.putParcelable(key, (Parcelable)options.get(key));
      } else {
        bundle.putSerializable(key, (Serializable)options.get(key));
      }
    }

    // fill in default directories for options the application did not provide
    if (!(hasSavedVideoDirectory)) {
      Map<String,Object> tempOptions = new HashMap<String, Object>();
      File tempFile = IMPUtil.getAppDirectory("rtsdk/" + "saved_stories");
      tempOptions.put(OPTION_SAVED_VIDEOS_DIRECTORY, tempFile);
      // The last argument differs from the story media directory call below; ensureSharedDirectory
      // may replace the value in tempOptions, so the value is read back from the map afterwards.
      com.altarel.realtimes.sdksupport.SdkHelper.ensureSharedDirectory(tempOptions, OPTION_SAVED_VIDEOS_DIRECTORY, false);
      bundle.putSerializable(OPTION_SAVED_VIDEOS_DIRECTORY, (Serializable)tempOptions.get(OPTION_SAVED_VIDEOS_DIRECTORY));
    }

    if (!(hasStoryMediaDirectory)) {
      Map<String,Object> tempOptions = new HashMap<String, Object>();
      File tempFile = IMPUtil.getAppDirectory("rtsdk/" + "story_media");
      tempOptions.put(OPTION_STORY_MEDIA_DIRECTORY, tempFile);
      com.altarel.realtimes.sdksupport.SdkHelper.ensureSharedDirectory(tempOptions, OPTION_STORY_MEDIA_DIRECTORY, true);
      bundle.putSerializable(OPTION_STORY_MEDIA_DIRECTORY, (Serializable)tempOptions.get(OPTION_STORY_MEDIA_DIRECTORY));
    }

    launchIntent.putExtra("optionsBundle", bundle);
    return launchIntent;
  }

  private void validateStoryAndOptions(Story story, Map<String, Object> options) throws RealTimesException {
    if (story == null) {
      throw new IllegalArgumentException("Story can not be null");
    }

    // A second playStory before the result arrives is rejected, because one player keeps a single
    // request code and story.
    if (playing) {
      throw new IllegalStateException("Already playing");
    }

    com.altarel.realtimes.sdksupport.SdkHelper.validateOptions(options);
  }

  /**
   * Calculates and approximates duration of finished slideshow from the list of selected scenes
   * @param scenes scenes of the story
   * @return estimated duration, 0 if there are no scenes
   */
  public static long getDurationEstimate(List<Scene> scenes) {
    // Example: two selected scenes of 4000 and 3000 ms give 6500 + 3000 + 2000 = 11500 ms. The
    // 6500 base applies even if no scene is selected.
    long result = 0;
    if (scenes != null && !scenes.isEmpty()) {
      result = 6500;
      for (Scene scene : scenes) {
        if (scene.isSelected()) {
          result += scene.getDuration() - 1000;
        }
      }
    }
    return result;
  }

  public interface PlaybackCompletionHandler {
    /**
     * After this callback returns the PlaybackCompletionHandler will be assumed no longer valid and will no longer be called
     * @param playedStory - the story in the state it was in after it was played
     * @param isPlaybackSuccessful - whether the story was modified within the player
     * @param response - player response, null on error
     * @param exception - error that occurred, null on success
     */
    void onPlaybackCompleted(Story playedStory,boolean isPlaybackSuccessful,StoryPlayerResponse response,Exception exception);
  }

  private PlaybackCompletionHandler completionHandler;

  private Story currentStory;

  private int requestCode;

  private boolean playing;
  private Context context;

  private Fragment fragment = null;

  /**
   * Create story player for playing video stories.
   *
   * @param context - activity to run all the playback UI.
   * @param completionHandler - handler called when playback completes
   */
  public StoryPlayer(Activity context, PlaybackCompletionHandler completionHandler) {
    this.context = context;
    this.completionHandler = completionHandler;
  }

  /**
   * Create story player for playing video stories.
   *
   * @param context - activity to run all the playback UI.
   * @param option - ignored
   * @param completionHandler - handler called when playback completes
   * @deprecated
   */
  @Deprecated
  public StoryPlayer(Activity context, String option, PlaybackCompletionHandler completionHandler) {
    this(context, completionHandler);
  }


  /**
   * Create story player for playing video stories in a fragment
   *
   * @param fragment - fragment to run all the playback UI.
   * @param completionHandler - handler called when playback completes
   * @deprecated
   */
  @Deprecated
  public StoryPlayer(Fragment fragment, PlaybackCompletionHandler completionHandler) {
    this.context = fragment.getContext();
    this.completionHandler = completionHandler;
    this.fragment = fragment;
  }


  private void launchPlayer(Intent launchIntent) throws RealTimesException {

    try {
      // Launching from the fragment sends the result to the fragment's onActivityResult; otherwise
      // the context must be an Activity for the cast to succeed.
      if (fragment != null) {
          fragment.startActivityForResult(launchIntent, this.requestCode);
      } else {
          ((Activity)context).startActivityForResult(launchIntent, requestCode);
      }
    } catch (Throwable e) {
      // Any launch failure, including a failed cast, is wrapped so callers only need to handle
      // RealTimesException.
      RealTimesException re = new RealTimesException("Failed to start player");
      re.initCause(e);

      throw re;
    }
  }

  /**
   * Play story.
   * Starts the player activity; the result is delivered through {@link #onActivityResult(int, int, Intent)}.
   *
   * @param story - story to play
   * @param options - player options
   * @param requestCode - request code used to start the player activity
   * @throws RealTimesException
   */
  public void playStory(Story story, Map<String,Object> options,int requestCode) throws RealTimesException {
    RealTimesSDK.validateKey();

    if (completionHandler == null) {
      throw new RealTimesException("Playback completion handler must be set prior to calling playStory()");
    }

    validateStoryAndOptions(story,options);
    Intent launchIntent = createPlayerIntent(story,options);

    // point of no return
    playing = true;
    this.requestCode = requestCode;
    this.currentStory = story;
    RtLogger.info("RTSDK-Player", "SDK Version: " + VersionInfo.SDK_VERSION);
    RtLogger.info("RTSDK-Player", "playing story: " + story.toString());

    launchPlayer(launchIntent);
  }

  public boolean onActivityResult(int requestCode,int resultCode,Intent data) {
    boolean processed = false;

    // Results for other request codes, or results when nothing is playing, are left for the caller
    // by returning false.
    if (playing && this.requestCode == requestCode) {
      Exception exception = null;
      StoryPlayerResponse response = null;
      if (resultCode != Activity.RESULT_OK) {
        // A non-OK result code is mapped to a message; codes that have no entry get a generic
        // error.
        String errorMessage = com.altarel.realtimes.sdksupport.ErrorMessages.errorMessages.get(resultCode);
        if (errorMessage == null) {
          errorMessage = "RealTimes player returned unknown error";
        }
        exception = new RealTimesException(errorMessage);
      }

      if (exception == null) {
        try {
          response = new StoryPlayerResponse(data);
        } catch (Exception e) {
          exception = e;
        }
      }

      // The story is updated only when the response was parsed; if the update fails, the response
      // is dropped so the handler gets either a response or an exception.
      if (exception == null) {
        try {
          updateStoryFromResult(data);
        } catch (Exception e) {
          exception = e;
          response = null;
        }
      }

      try {
        boolean isPlaybackSuccessful = false;
        // This flag is read even on error, and it defaults to false when no data is returned.
        if (data != null) {
          isPlaybackSuccessful = data.getBooleanExtra("StoryModifiedWithinRTPlayer", isPlaybackSuccessful);
        }
        completionHandler.onPlaybackCompleted(currentStory, isPlaybackSuccessful, response, exception);
      } finally {
        completionHandler = null;
        this.requestCode = 0;
        playing = false;
        processed = true;
      }
    }

    return processed;
  }

  private void updateStoryFromResult(Intent data) throws RealTimesException {
    // Update story
    if (data != null && data.getExtras() != null) {
      // The key "LastPlayedStory" must match the extra that the player activity sets.
      StoryProxy storyProxy = (StoryProxy)data.getExtras().getSerializable("LastPlayedStory");
      Story story = Story.fromStoryProxy(storyProxy);

      if (currentStory == null) {
        currentStory = story;
      } else {
        currentStory.replaceStoryScenes(story.getStoryScenes());

        String title = story.getTitle();
        // customTitle is true only when the returned title is unchanged and the current title was
        // auto date based.
        boolean customTitle = title != null && title.equals(currentStory.getTitle()) && currentStory.isTitleAutoDateBased();

        // set the title, which will update the autoDateBased flag
        currentStory.setTitle(title, customTitle);
      }

      // A null theme in the result keeps the current story's theme.
      Theme theme = story.getTheme();
      if (theme != null) {
        currentStory.setTheme(theme);
      }
    }
  }

  public String getPlayerVersion() {
    return "3.0.7";
  }

  public static final String STORY_EDIT_SCENES_INTENT_ACTION = "com.altarel.sdk.STORY_EDIT_SCENES_INTENT_ACTION";

  public static final String STORY_EDIT_SCENES_INTENT_ACTION_RESULT = "com.altarel.sdk.story_edit_scenes_action_result";

  public static final String EXTRAS_KEY_EDITED_STORY = "extras_key_edited_story";

  /**
   * declares options necessary to configure the SDK player
   */
  public static final String[] MANDATORY_OPTIONS = { };

  /**
   * Watermark position, used as value of the OPTION_STORY_WATERMARK_POSITION key
   */
  public enum StoryWatermarkPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    BOTTOM_CENTER,
    TOP_CENTER
  };

}
