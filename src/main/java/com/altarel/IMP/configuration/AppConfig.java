package com.altarel.IMP.configuration;

import android.app.Activity;
import android.content.Context;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.StoryShareManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bd.com.robi.mydrive.R;

/**
 * The settings of the media, story and editor components for the partner that the SDK key names.
 * Folders live in the application's own storage; server addresses come from the string resources
 * of the build. Options passed in by the calling app (auto play, watermark) are kept here for the
 * session.
 */
public class AppConfig
{
	private static final String NO_AUDIO_GPID = "asset://audio?p=no_audio.m4a";

	private final IMPUtil.ParentPartnerId partner;

	private int maxPhotoWidth = 2048;
	private int maxPhotoHeight = 2048;

	private boolean autoPlayEnabled = true;
	private String watermarkAssetName;
	private int watermarkDrawableId;
	private boolean watermarkEnabled = IMPUtil.isWatermarkEnabled();

	public AppConfig(IMPUtil.ParentPartnerId partner)
	{
		this.partner = partner;
	}

	/**
	 * The subscriber that the calling app named; only that subscriber's cards and stories are
	 * shown.
	 */
	public static String getSubscriberId()
	{
		return PreferenceStore.getString("SDK_Caller.subscriber.id", null);
	}

	// ------------------------------------------------------------------------
	// | Partner

	public String getPartnerName()
	{
		return partner != null ? partner.name() : null;
	}

	public String getProductName()
	{
		return getPartnerName();
	}

	/**
	 * The user identifier that events are logged under: the id of this installation.
	 */
	public String getUserGuid()
	{
		return IMPUtil.getDeviceId();
	}

	/**
	 * The carrier partners reach their media through the carrier cloud device.
	 */
	public boolean isVerizonDeviceEnabled()
	{
		return partner == IMPUtil.ParentPartnerId.Verizon || partner == IMPUtil.ParentPartnerId.VZMessaging;
	}

	public boolean isSandboxMode()
	{
		return false;
	}

	public boolean isEventMode()
	{
		return false;
	}

	public boolean isGalleryEnabled()
	{
		return partner == IMPUtil.ParentPartnerId.Gallavio;
	}

	public boolean isCloudSyncEnabled()
	{
		return true;
	}

	public boolean isAnalyticsEnabled()
	{
		return true;
	}

	public boolean isPostrollCustomActionEnabled()
	{
		return false;
	}

	public int getPostrollCustomActionId()
	{
		return R.string.rt_custom_action_yes;
	}

	// ------------------------------------------------------------------------
	// | Server addresses

	public String getCloudBaseUrl()
	{
		return resourceString(R.string.rt_cloud_base_url);
	}

	public String getFeaturedTracksBaseUrl()
	{
		return resourceString(R.string.rt_featured_tracks_base_url);
	}

	public String getStickersServiceUrl()
	{
		return resourceString(R.string.rt_stickers_service_url);
	}

	public String getStickersUrl()
	{
		return resourceString(R.string.rt_stickers_url);
	}

	private static String resourceString(int id)
	{
		return com.altarel.IMP.ui.application.AppSession.getInstance().getResources().getString(id);
	}

	/**
	 * Web URLs are served through the generic remote device, which hands them to the image and
	 * media loaders as they are.
	 */
	public void applyExternalUrls(MediaItem mediaItem, URL assetUrl, URL thumbnailUrl)
	{
		mediaItem.setDeviceID("GENERIC_REMOTE_DEV");
		mediaItem.setAssetURL(GenericRemoteDevice.toGenericDeviceUrl(assetUrl));
		if (thumbnailUrl != null)
			mediaItem.setArtworkURL(GenericRemoteDevice.toGenericDeviceUrl(thumbnailUrl));
	}

	// ------------------------------------------------------------------------
	// | Folders

	private static File directory(File parent, String name, boolean create)
	{
		File dir = new File(parent, name);
		if (create && !dir.exists())
			dir.mkdirs();
		return (create || dir.exists()) ? dir : null;
	}

	private static File filesDir(Context context)
	{
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	private static Context appContext()
	{
		return com.altarel.IMP.ui.application.AppSession.getInstance().getApplicationContext();
	}

	public File getCacheDirectory(Context context, boolean create)
	{
		return directory(context.getCacheDir(), "rt_assets", create);
	}

	public File getCurationCacheDirectory(Context context, boolean create)
	{
		return directory(context.getFilesDir(), "rt_curation", create);
	}

	public File getImageCacheDir(Context context, boolean create)
	{
		return directory(context.getCacheDir(), "rt_images", create);
	}

	public File getThumbnailDirectory(Context context, boolean create)
	{
		return directory(context.getCacheDir(), "rt_thumbnails", create);
	}

	public File getPrerollDirectory(Context context, boolean create)
	{
		return directory(context.getCacheDir(), "rt_preroll", create);
	}

	public File getTempDirectory(Context context, boolean create)
	{
		return directory(context.getCacheDir(), "rt_temp", create);
	}

	public File getTemplateUsageFile(Context context)
	{
		return new File(context.getFilesDir(), "rt_template_usage");
	}

	public File getStorageDirectory(boolean create)
	{
		return directory(filesDir(appContext()), "RealTimes", create);
	}

	public File getNarrationDirectory(boolean create)
	{
		return directory(filesDir(appContext()), getVoiceNarrationsDirectoryName(), create);
	}

	/**
	 * The directory that the caller of the collage named (PhotoCollageViewer always names one).
	 */
	public File getCollageDirectory()
	{
		return (File) StoryShareManager.getInstance().getOption(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY);
	}

	/**
	 * The file name that the caller of the collage named; null lets the exporter name each file.
	 */
	public String getCollageFileName()
	{
		return (String) StoryShareManager.getInstance().getOption(PhotoCollageViewer.OPTION_SAVE_FILE_NAME);
	}

	public String getDefaultExportDirectoryName()
	{
		return "RealTimes";
	}

	public String getDownloadedImageDirectoryName()
	{
		return "RealTimes Downloads";
	}

	public String getVoiceNarrationsDirectoryName()
	{
		return "Voice Narrations";
	}

	public String getDefaultCategory()
	{
		return "story";
	}

	// ------------------------------------------------------------------------
	// | Images

	public void setMaxPhotoWidth(int maxPhotoWidth)
	{
		this.maxPhotoWidth = maxPhotoWidth;
	}

	public void setMaxPhotoHeight(int maxPhotoHeight)
	{
		this.maxPhotoHeight = maxPhotoHeight;
	}

	public int getMaxImageEdgeSize()
	{
		return Math.max(maxPhotoWidth, maxPhotoHeight);
	}

	public int getMaxImagePixelCount()
	{
		return maxPhotoWidth * maxPhotoHeight;
	}

	public boolean isDownsamplingEnabled()
	{
		return true;
	}

	public boolean isPreviewUrlEnabled()
	{
		return true;
	}

	public boolean isThumbnailEnabled()
	{
		return true;
	}

	/**
	 * Bits that two photo signatures may differ in and still count as similar, given the gap between their
	 * creation times: photos taken apart are compared more strictly than ones taken at the same time.
	 */
	public int getSimilarityThreshold(long timeDiffMillis)
	{
		return timeDiffMillis > 0 ? 8 : 12;
	}

	public String getExifUserComment()
	{
		return getPartnerName();
	}

	public boolean shouldWriteOriginalDateTime()
	{
		return false;
	}

	// ------------------------------------------------------------------------
	// | Stories

	public long getInitialTargetDuration()
	{
		return 30000;
	}

	public long getDefaultTargetDuration()
	{
		return 60000;
	}

	/**
	 * The bundled tracks: their gpids, titles, artists and cover images are read at the same
	 * index. Only the silent track is bundled.
	 */
	public List<String> getDefaultAudioGpids()
	{
		List<String> gpids = new ArrayList<String>();
		gpids.add(NO_AUDIO_GPID);
		return gpids;
	}

	public List<String> getDefaultAudioTitles()
	{
		List<String> titles = new ArrayList<String>();
		titles.add("");
		return titles;
	}

	public List<String> getDefaultAudioArtists()
	{
		List<String> artists = new ArrayList<String>();
		artists.add("");
		return artists;
	}

	public List<Integer> getDefaultAudioArtworkIds()
	{
		List<Integer> artworks = new ArrayList<Integer>();
		artworks.add(R.drawable.icn_no_music);
		return artworks;
	}

	/**
	 * No bundled preroll image: the preroll is drawn from the story's thumbnail.
	 */
	public String getPrerollAsset()
	{
		return null;
	}

	public URL getPostrollUrl()
	{
		return new URL("asset://video?p=postroll.mp4");
	}

	/**
	 * The configuration holds no preselected story.
	 */
	public RealTimesGroup getSelectedGroup()
	{
		return null;
	}

	public boolean isPremiumEnabled()
	{
		return true;
	}

	public boolean isNetworkRequired()
	{
		return true;
	}

	public boolean savesRealtimesExportsToVideo()
	{
		return false;
	}

	public boolean isStorySharingEnabled()
	{
		return true;
	}

	public boolean isStoryEditingEnabled()
	{
		return true;
	}

	public boolean isEditingSupported(MediaItem item)
	{
		return item != null && (item.isPhoto() || item.isVideo());
	}

	public String getStorySavedMessage()
	{
		return resourceString(R.string.saving_your_story);
	}

	public String getAllowedTextCharacters()
	{
		return null;
	}

	public boolean isAutoPlayEnabled()
	{
		return autoPlayEnabled;
	}

	public void setAutoPlayEnabled(boolean autoPlayEnabled)
	{
		this.autoPlayEnabled = autoPlayEnabled;
	}

	public void runIfNotNull(Runnable runnable)
	{
		if (runnable != null)
			runnable.run();
	}

	public void playStory(RealTimesGroup group, Activity activity)
	{
		GalleryViewController.playStory(group, activity);
	}

	// ------------------------------------------------------------------------
	// | Watermark

	public void setWatermarkAssetName(String watermarkAssetName)
	{
		this.watermarkAssetName = watermarkAssetName;
	}

	public void setWatermarkDrawableId(int watermarkDrawableId)
	{
		this.watermarkDrawableId = watermarkDrawableId;
	}

	public void setWatermarkEnabled(boolean watermarkEnabled)
	{
		this.watermarkEnabled = watermarkEnabled;
	}

	public boolean isWatermarkEnabled()
	{
		return watermarkEnabled;
	}

	public StoryPlayer.StoryWatermarkPosition getWatermarkPosition()
	{
		return StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT;
	}

	// ------------------------------------------------------------------------
	// | Screens

	public boolean isMenuEnabled()
	{
		return true;
	}

	public boolean isShareEnabled()
	{
		return true;
	}

	public boolean isSaveEnabled()
	{
		return true;
	}

	public boolean isShareButtonVisible()
	{
		return true;
	}

	public boolean isSaveButtonTextEnabled()
	{
		return true;
	}

	public boolean isSaveButtonIconEnabled()
	{
		return false;
	}

	public boolean isHdExportAllowed()
	{
		return true;
	}

	public boolean isPostrollShareItEnabled()
	{
		return false;
	}

	public boolean isSocialSharingEnabled()
	{
		return true;
	}

	public boolean isPostrollSaveEnabled()
	{
		return true;
	}

	public boolean isAlbumCreationAllowed()
	{
		return true;
	}

	public boolean isModalPresentationEnabled()
	{
		return true;
	}

	public boolean isCloudStickersEnabled()
	{
		return true;
	}

	public boolean showsContextBeforeFirstRun()
	{
		return true;
	}

	public boolean isSafeAreaEnabled()
	{
		return true;
	}
}
