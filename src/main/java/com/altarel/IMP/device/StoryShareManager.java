/*
 * Holds the state of one session launched by an external SDK intent. parseSdkIntent, called
 * directly or through initFromIntent or handleIntent, must run first to store the options bundle
 * and the result callback that the later steps read. As the user saves, stories, videos and photos
 * are pushed onto lists newest first; videos are moved into the caller's directory along with
 * metadata and thumbnails. finishWithGroup, buildPhotosResultIntent and cancelAndFinish turn those
 * lists into the result Intent. resetInstance drops the singleton so the next session starts
 * empty.
 */
package com.altarel.IMP.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.StoryThumbnail;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.StoryGenerationType;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.sdksupport.ErrorMessages;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryShareManager
{
  /** Map key val for SDK version */
  private static final String SDK_VERSION_KEY = "SDK_VERSION";

  /**
   * The singleton StoryShareManager in this process
   */
  private static StoryShareManager instance;

  private PhotoCollageViewer.CollageDisplayContext collageDisplayContext;

  private StoryGenerationType generationType;

  /**
   * Casts the stored value to String, so a value of another type throws ClassCastException;
   * returns null when the key or the whole options map is absent.
   */
  public String getStringOption(String key)
  {
    Object obj = getOption(key);

    if (obj != null)
    {
      return (String) obj;
    }

    return null;
  }

  public PhotoCollageViewer.CollageDisplayContext getCollageDisplayContext()
  {
    return collageDisplayContext;
  }

  public StoryGenerationType getGenerationType()
  {
    return generationType;
  }

  public String getStoryId()
  {
    return storyId;
  }

  public StoryType getStoryType()
  {
    return storyType;
  }

  /**
   * Defines the interface by which we pass around a callback to send result and finish
   */
  public interface ResultCallback2
  {
    void sendResultToCallerAndFinish(int resultCode, Intent resultIntent);
  }

  /** Callback used to send back a result and finish. */
  private ResultCallback2 resultCallback;

  private String storyId;

  private StoryType storyType;

  private ArrayList<StoryProxy> savedStories;

  private ArrayList<MediaItemProxy> savedPhotos;

  private ArrayList<StoryProxy> albumStories;

  private ArrayList<MediaItemProxy> savedVideos;

  private RealTimesGroup group;

  /**
   * contains the options that the caller passed in the options Bundle of the Intent
   */
  private Map<String, Object> options;

  private IMPUtil.ParentPartnerId parentPartnerId;

  private StoryShareManager()
  {
  }

  public static synchronized void resetInstance()
  {
    instance = null;
  }

  public synchronized static StoryShareManager getInstance()
  {
    if (instance == null)
    {
      instance = new StoryShareManager();
    }
    return instance;
  }

  /**
   * Sends RESULT_CANCELED through the callback stored by parseSdkIntent; the code is read back
   * from an extra that was just set, so the default 8 never applies.
   */
  public void cancelAndFinish()
  {
    Intent resultIntent = new Intent();
    resultIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
    int resultCode = resultIntent.getIntExtra("resultCode", 8);
    resultCallback.sendResultToCallerAndFinish(resultCode, resultIntent);
  }

  /**
   * True only when setGroup stored a baseline and its theme differs from the given group's theme;
   * with no baseline the story counts as unmodified.
   */
  private boolean isStoryModified(RealTimesGroup group)
  {
    return this.group != null && !this.group.getTheme().isSameAs(group.getTheme());
  }

  public void setGroup(RealTimesGroup group)
  {
    this.group = new RealTimesGroup(group);
  }

  /**
   * Returns 7 when there is no Story extra. Otherwise it records the story id, maps the integer
   * type and generation type to enum constants by ordinal, and returns parseSdkIntent's result
   * (null on success). An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
   */
  public Integer initFromIntent(Intent intent, ResultCallback2 resultCallback)
  {
    StoryProxy originatingStory = (StoryProxy) intent.getSerializableExtra("Story");

    if (originatingStory == null) return 7;

    storyId = originatingStory.getIdentifier();
    storyType = StoryType.values()[originatingStory.getStoryType()];
    generationType = StoryGenerationType.values()[originatingStory.getGenerationType()];

    return parseSdkIntent(intent, resultCallback);
  }

  /**
   * Causes File f to be visible in the media scanner.
   * 
   * @param f
   *          - the File object pointing to the file that needs a scan
   */
  public static void scanMediaFile(File f)
  {
    // From KITKAT on, a single-file scan broadcast is sent; older releases get a media-mounted
    // broadcast for the whole external storage root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      intent.setData(Uri.fromFile(f));
      AppSession.getInstance().sendBroadcast(intent);
    }
    else
    {
      String externalLocation = "file://" + Environment.getExternalStorageDirectory();
      AppSession.getInstance().sendBroadcast(
          new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(externalLocation)));
    }
  }

  /**
   * Joins the partner id and the option_subscriber_id option with a semicolon. A missing option
   * gives the text null after the semicolon, and setParentPartnerId must have been called first.
   */
  public String getSubscriptionKey()
  {
    return getParentPartnerIdString() + ";" + getStringOption("option_subscriber_id");
  }

  /**
   * Process an intent received as an external invocation.
   */
  public Integer handleIntent(Intent intent, ResultCallback2 resultCallback)
  {
    return parseSdkIntent(intent, resultCallback);
  }

  /**
   * A file counts as scannable unless its directory holds a .nomedia marker, which the Android
   * media scanner honours.
   */
  private boolean isScannable(File f)
  {
    File parent = f.getParentFile();
    return (!(new File(parent, ".nomedia")).exists());
  }

  /**
   * The thumbnail step runs whether or not the move succeeded.
   */
  private void finishSavedVideo(MediaItem video, String assetPath, RealTimesGroup theme)

  {

    // if the move returns true, then we successfully moved the a media file, therefore we
    // write a json metadata file, if not we don't

    if (moveVideoToLibrary(video, assetPath))
    {
      writeMetadataJson(video);

    }
    applyThumbnail(video, theme);

  }

  /**
   * With a group, adds its proxy, built from the id and types recorded by initFromIntent, and
   * whether its theme differs from the setGroup baseline. It always sets RESULT_OK and attaches
   * each saved list only if it exists.
   */
  @SuppressWarnings("deprecation")
  private Intent buildStoryResultIntent(RealTimesGroup group)
  {
    Intent intent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
    if (group != null)
    {
      intent.putExtra("LastPlayedStory", group.toStoryProxy(this.storyId, this.storyType.ordinal(), this.generationType.ordinal()));
      intent.putExtra("StoryModifiedWithinRTPlayer", isStoryModified(group));
    }

    intent.putExtra("resultCode", Activity.RESULT_OK);

    if (savedStories != null)
    {
      intent.putExtra("SavedStories", savedStories);
    }

    if (albumStories != null)
    {
      intent.putExtra("AlbumStories", albumStories);
    }

    if (savedVideos != null)
    {
      intent.putExtra("SavedVideos", savedVideos);
    }
    return intent;
  }

  /**
   * Only Title comes from the video; the other three fields are fixed text.
   */
  private String buildMetadataJson(MediaItem savedVideo) throws JSONException
  {
    JSONObject metadataRoot = new JSONObject();

    metadataRoot.put("Title", savedVideo.getTitle());

    metadataRoot.put("Description", "RealTimes Story");

    metadataRoot.put("Comment", "Produced by RealNetworks");

    metadataRoot.put("Composer", "realtimes_android");

    return metadataRoot.toString();
  }

  public String getParentPartnerIdString()
  {
    return parentPartnerId.toString();
  }

  public void setParentPartnerId(IMPUtil.ParentPartnerId parentPartnerId)
  {
    this.parentPartnerId = parentPartnerId;
  }

  /**
   * Options come from the last successful parseSdkIntent; before that, every key returns null.
   */
  public Object getOption(String key)
  {
    if (options != null)
    {
      return options.get(key);
    }

    return null;
  }

  /**
   * check that the intent matches app expectations
   * 
   * @param resultCallback
   *          function to call when we're finished with the request
   * 
   * @return null if all's well, an error code otherwise
   */
  public Integer parseSdkIntent(Intent intent, ResultCallback2 resultCallback)
  {
    Uri uri = intent.getData();

    if (uri.getScheme().equals("realtimes") && uri.getSchemeSpecificPart().equals("//play/from_sdk"))
    {
      final String claimedSdkVersion = intent.getStringExtra(StoryShareManager.SDK_VERSION_KEY);
      if (ErrorMessages.emptySet.contains(claimedSdkVersion)) return 3;

      Bundle extras = intent.getBundleExtra("optionsBundle");
      if (extras == null) return 5;

      extras.getParcelableArrayList("option_collage_sticker_groups");

      collageDisplayContext = (PhotoCollageViewer.CollageDisplayContext) extras.getSerializable("option_collage_display_context");

      // A bundle without a display context falls back to COLLAGE.
      if (collageDisplayContext == null)
        collageDisplayContext = PhotoCollageViewer.CollageDisplayContext.COLLAGE;

      AppConfig config = AppConfigProvider.getAppConfig();

      Boolean autoPlay = (Boolean) extras.get("option_story_auto_play_mode");
      // Autoplay stays on unless the caller passes an explicit false.
      config.setAutoPlayEnabled(autoPlay == null || autoPlay);

      String watermark = extras.getString("option_encoded_watermark_asset_name");
      if (watermark != null)
      {
        config.setWatermarkAssetName(watermark);
      }

      // An absent key reads as 0, which means no drawable, so the watermark is enabled only for a
      // nonzero resource id.
      int watermarkIconRsrc = extras.getInt("option_player_watermark_drawable_id", 0);
      if (watermarkIconRsrc != 0)
      {
        config.setWatermarkDrawableId(watermarkIconRsrc);
        config.setWatermarkEnabled(true);
      }

      // copy every option from the bundle into our own map
      Map<String, Object> optionsMap = new HashMap<String, Object>();
      for (String key : extras.keySet())
      {
        optionsMap.put(key, extras.get(key));
      }
      // Replacing the whole map drops any options left from an earlier intent.
      options = optionsMap;

      // hold onto this callback to send result
      this.resultCallback = resultCallback;
      return null;
    }
    else
    {
      return 2;
    }
  }

  /**
   * Returns <dir>/rt_YYYY_MM_DD_<n>, where <dir> is the File stored under optionsKey and n comes
   * from IMPUtil.nextNumberedIndex; for example, index 3 gives rt_YYYY_MM_DD_3. The extension is
   * not appended here; getStoryFile adds it.
   */
  private String buildTimestampedPath(String optionsKey, String assetExtension)
  {
    File assetDirectory = (File) getOption(optionsKey);

    CharSequence t = DateFormat.format("'rt_'yyyy_MM_dd'_'", new Date());
    String base = t.toString();
    long index = IMPUtil.nextNumberedIndex(base, assetExtension, assetDirectory);

    String baseFileName = base + index;

    File videoPath = new File(assetDirectory, baseFileName);
    return videoPath.getAbsolutePath();
  }

  /**
   * The sidecar goes to option_story_media_directory under the video's base name with .json.
   * Failures are logged, not thrown, so a metadata problem never fails the save.
   */
  private void writeMetadataJson(MediaItem savedVideo)
  {
    File metadataFile = getMediaFile("option_story_media_directory", ".json", savedVideo);

    FileWriter out = null;
    boolean written = false;

    try
    {
      out = new FileWriter(metadataFile);
      out.write(buildMetadataJson(savedVideo));
      written = true;
    }
    catch (IOException e)
    {
      RtLogger.error("RP-Application", "IOException while trying to save savedVideo metadata " + e);
    }
    catch (JSONException e)
    {
      RtLogger.error("RP-Application", "JSONException while trying to save savedVideo metadata " + e);
    }
    finally
    {
      try
      {
        if (out != null)
        {
          out.close();
        }
      }
      catch (IOException e)
      {
      }

      // a partially written metadata file is not kept
      if (!written)
      {
        metadataFile.delete();
      }
    }
  }

  /**
   * Inserting at index 0 keeps the latest save at the head of the list returned to the caller.
   */
  private void addSavedStory(RealTimesGroup savedGroup)
  {
    if (savedStories == null)
    {
      savedStories = new ArrayList<StoryProxy>();
    }

    savedStories.add(0, savedGroup.toStoryProxy(this.storyId, this.storyType.ordinal(), this.generationType.ordinal()));
  }

  /**
   * The result goes through the editor activity passed in, not through the callback stored by
   * parseSdkIntent.
   */
  public void finishWithGroup(RealTimesGroup savedGroup, final StoryEditorActivity storyEditorActivity)
  {
    RtLogger.debug("RP-RealTimes", "Dismissing player");

    Intent resultIntent = buildStoryResultIntent(savedGroup);
    int resultCode = resultIntent.getIntExtra("resultCode", 8);
    storyEditorActivity.sendResultToCallerAndFinish(resultCode, resultIntent);
  }

  /**
   * Converts the proxy's asset URI to a file and asks for a scan only if the file exists and is
   * scannable; a NullPointerException here is ignored.
   */
  private void scanSavedMedia(MediaItemProxy mediaItem)
  {
    String pathStr = mediaItem.getAssetUri().toString();

    File f = new URL(pathStr).toFile();
    try
    {
      if (f.exists() && isScannable(f))
      {
        scanMediaFile(f);
      }
    }
    catch (NullPointerException e)
    {
    }
  }

  /**
   * Unlike the story result, the result code comes from the caller and only the saved photos are
   * attached.
   */
  public Intent buildPhotosResultIntent(int resultCode)
  {
    Intent intent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");

    intent.putExtra("resultCode", resultCode);

    if (savedPhotos != null)
    {
      intent.putExtra("SavedPhotos", savedPhotos);
    }

    return intent;
  }

  /**
   * On success (a new group and no exception) the save is recorded first; all three arguments are
   * then forwarded to the wrapped callback on the UI thread. With a null callback the save is
   * still recorded.
   */
  public MediaActionHandler.SaveCallback wrapCallback(final MediaActionHandler.SaveCallback callback)
  {
    return new MediaActionHandler.SaveCallback()
    {
      @Override
      public void onSaved(final RealTimesGroup oldGroup, final RealTimesGroup newGroup, final Exception e)
      {
        if (newGroup != null && e == null)
        {
          addSavedStory(newGroup);
        }

        if (callback != null)
        {
          AppSession.getInstance().runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              callback.onSaved(oldGroup, newGroup, e);
            }
          });
        }
      }
    };
  }

  /**
   * With a temp path the video is moved and finished first, so the proxy built afterwards carries
   * the new file name and URL; without one, the item is recorded unchanged.
   */
  public void addSavedVideo(MediaItem video, String tmpSavePath, RealTimesGroup theme)
  {
    if (tmpSavePath != null)
    {
      finishSavedVideo(video, tmpSavePath, theme);
    }

    if (savedVideos == null)
    {
      savedVideos = new ArrayList<MediaItemProxy>();
    }

    MediaItemProxy mediaItem = video.toProxy();
    savedVideos.add(0, mediaItem);

    scanSavedMedia(mediaItem);
  }

  public void addSavedPhoto(MediaItem photo)
  {
    if (savedPhotos == null)
    {
      savedPhotos = new ArrayList<MediaItemProxy>();
    }

    MediaItemProxy mediaItem = photo.toProxy();
    savedPhotos.add(0, mediaItem);
    scanSavedMedia(mediaItem);
  }

  /**
   * Copies the cached temp asset to a fresh file in option_saved_videos_directory. Only on success
   * does it delete the cached copy and point the video's file name and asset URL at the new file;
   * otherwise it returns false and leaves the video as it was.
   */
  private boolean moveVideoToLibrary(MediaItem video, String assetPath)
  {
    // get a file to write the result to
    File outFile = getStoryFile("option_saved_videos_directory", ".mp4");

    // get the temp asset from asset cache
    AssetCacheManager assetCacheManager = AssetCacheManager.getInstance();
    File tempAssetFile = assetCacheManager.getAssetIfExists(assetPath);

    // move the temp asset to the video lib
    boolean success = IMPUtil.copyFile(tempAssetFile.getAbsolutePath(), outFile.getAbsolutePath());

    if (success)
    {
      assetCacheManager.deleteAsset(assetPath);
      video.setFileName(outFile.getName());
      video.setAssetURL(URL.fromFile(outFile));
      return true;
    }

    return false;
  }

  /**
   * Runs only when option_generate_thumbnail is true and the group has a theme; a missing or
   * non-Boolean option counts as false. Artwork comes from the theme background, otherwise from
   * the video's current artwork. The rendered thumbnail is saved as <base name>.jpg in
   * option_story_media_directory and replaces the artwork URL, and any file-based artwork it
   * replaces is deleted.
   */
  private void applyThumbnail(MediaItem video, RealTimesGroup group)
  {
    boolean generateThumb = false;
    try
    {
      Object obj = getOption("option_generate_thumbnail");
      if (obj != null)
      {
        final Boolean val = (Boolean) obj;

        generateThumb = val.booleanValue();
      }
    }
    catch (Exception e)
    {
      generateThumb = false;
    }

    Theme theme = group.getTheme();

    // check options
    if (generateThumb && theme != null)
    {
      try
      {
        URL urlForArtwork = theme.getBackgroundUrl();
        if (urlForArtwork == null)
          urlForArtwork = video.getArtworkURL(); // fall back to thumbnail art

        if (urlForArtwork != null)
        {
          StoryThumbnail thumbGen = new StoryThumbnail(urlForArtwork, theme);
          if (thumbGen.renderBitmap() != null)
          {
            // write thumbnail to media directory
            File thumbnailFile = getMediaFile("option_story_media_directory", ".jpg", video);
            URL tnThumb = thumbGen.saveToFile(thumbnailFile);

            if (tnThumb != null)
            {
              URL artw = video.getArtworkURL();
              if (artw != null && artw.isFile())
              {
                // best effort delete that expresses our intent to not keep this file
                (new File(artw.getPath())).delete();
              }
              video.setArtworkURL(tnThumb);
            }
          }
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Names the file after the video's asset base name: rt_x_3.mp4 with .json gives
   * <dir>/rt_x_3.json, so sidecar files sit beside the saved video. The directory option must hold
   * a File.
   */
  private File getMediaFile(String directory, String extension, MediaItem video)
  {
    String baseName = video.getAssetURL().getFileNameWithoutExtension();

    File assetDirectory = (File) getOption(directory);

    StringBuilder sb = new StringBuilder(assetDirectory.getAbsolutePath() + "/");
    sb.append(baseName);
    sb.append(extension);

    return new File(sb.toString());
  }

  /**
   * Appends _ plus the story id as URL-safe, unwrapped Base64 of its UTF-8 bytes, then the
   * extension. For example, id ab (bytes 0x61 0x62) encodes to YWI=, giving
   * rt_YYYY_MM_DD_<n>_YWI=.mp4. URL-safe Base64 keeps + and / out of the file name.
   */
  private File getStoryFile(String directory, String assetExtension)
  {
    StringBuilder sb = new StringBuilder(buildTimestampedPath(directory, assetExtension));

    if (storyId != null)
    {
      String encodedId = Base64.encodeToString(storyId.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE);

      sb.append('_');
      sb.append(encodedId);

    }

    sb.append(assetExtension);

    return new File(sb.toString());
  }
}
