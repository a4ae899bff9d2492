package com.altarel.IMP.realtimes;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NoConnectionException;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.VisualExtractor;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.ContentUriUtils;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.StorageHelper;
import com.altarel.util.URL;

import app.curation.DownloadManager;
import app.curation.DownloadTask;
import app.curation.HttpFileDownload;
import app.curation.TransferListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// resource management central to the RealTimes project
public final class AssetCacheManager implements TransferListener, Transcoder.Listener
{
    // Normalized downloads which have weight > 0 that we are expecting to complete
	// (Hold on to segments that are done so caller knows the preparation state of each segment.)
	private class PendingDownload
	{
		PendingDownload(Segment s, boolean remote, boolean enhanced)
		{
			this.segment  = s;
			this.remote   = remote;
			this.enhanced = enhanced;
			this.done     = false;
		}

		boolean remote;            // true if the item has an on-device copy to transcode or crop, false if it is fetched from the cloud
		boolean enhanced;          // segment also needs an enhanced (cropped) version
		double weight;             // size-relative weight used for progress reporting
		float normalizedWeight;    // 'weight' normalized (0-1)
		Segment segment;           // the asset
		boolean done;
	}

	public interface PrepareListener
	{
		public void onPrepared(AssetCacheManager acm, List<Segment> segments, boolean downloading, Throwable error);
	}

	public interface ProgressListener
	{
		public void onProgress(AssetCacheManager acm, float progress);
	}

	private static AssetCacheManager instance;
	private static int refCount = 0;

	private final Context appContext;

	private File cacheDir;
	private Exception error;

	private volatile boolean cancelled;  // read from different threads.
	private final Object lock;

	// Active download state below
	private PrepareListener completion;
	private ProgressListener progressListener;
	private HashMap<RangedDownloadTask, PendingDownload> downloadsByLoad;
	private ArrayList<Segment> preparedSegments;
	private ArrayList<PendingDownload> pendingDownloads;
	private Executor panoramaExecutor;
	private int pendingCount;               // number of pending downloads
	private boolean errorOccurred;          // a download error occurred
	private boolean downloading;            // this session initiated a cloud download
	private float progress;                 // aggregate progress
	private PendingDownload currentTranscode;

	private AssetCacheManager(Context context)
	{
		this.appContext = context;
		this.cacheDir = createCacheDir();
		lock = new Object();

		long desiredVersion = 1;  // version 1 of this code
		long lastVersion = PreferenceStore.getLong("AssetCacheManagerVersion", 0);

		// clean the cache when the code upgrades
		if (desiredVersion > lastVersion) {
			purgeCache();
			PreferenceStore.putValue("AssetCacheManagerVersion", desiredVersion);
		}
	}

	// returns the absolute file path for media identified by assetName. The file may or may
	// not exist
	private File assetFile(String assetName)
	{
		if (assetName == null || assetName.length() == 0) {
			throw new IllegalArgumentException("asset name");
		}
		return new File(cacheDir, assetName + "");
	}

	// returns an existing asset spec'ed by assetName, whose duration is at least as long as requested.
	// If no valid file can be found, returns a path to the cacheDir for this asset
	private File findCachedFile(Segment segment)
	{
		if (segment.getMediaType() == 2) {
            // Select item to match key and where clip-duration is <= desired
			final MediaItem item = segment.getMediaItem();
			final String matchString = cacheKeyFor(item) + "_" + mediaKey(item);
			String prepend = "video_for_audio_";
			final File[] candidates = cacheDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String str) {
					return str.startsWith(prepend) || str.endsWith(matchString);
				}
			});
			for (File file : candidates) {
				final String fileName = file.getName();
				int duLoc = 16;  // significant characters before duration
				int traLoc = fileName.indexOf(matchString) - 1;

				if (traLoc > duLoc) {
					long clipDuration = Long.parseLong(fileName.substring(duLoc, traLoc));
					if (clipDuration <= segment.getDuration()) {
						return file;
					}
				}
			}
		}

		return segmentFile(segment, false);
	}

	// returns the cache directory from the app configuration
	private File createCacheDir()
	{
		return AppConfigProvider.getAppConfig().getCacheDirectory(appContext.getApplicationContext(), true);
	}

	// returns the current instance or null if init() has not yet been called
	static public synchronized AssetCacheManager getInstance()
	{
		return instance;
	}


	// returns the stored save quality profile ordinal
	public static int getSaveQuality()
	{
		return (int)PreferenceStore.getLong("pref_save_quality_for_rt_profile", HelixVideoTranscoder.Profile.ENHANCED.ordinal());
	}

	// cancel a download. Finishes any pending work, caller still needs to call release()
	private void shutdown()
	{
		cancel();
		if (panoramaExecutor != null) {
			panoramaExecutor = null;
		}
	}

	// deletes an asset
	synchronized public void deleteAsset(String assetName)
	{
		File file = getAssetIfExists(assetName);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	// check resolution to see if a video exceeds Project Save defaults
	private boolean needsDownscale(MediaItem from)
	{
		int smallSide = from.getVideoWidth() < from.getVideoHeight() ? from.getVideoWidth() : from.getVideoHeight();
		boolean incompletePlaybackData;

		if (from.isVideo()) {
			if (smallSide <= 0) {
				smallSide = probeVideoHeight(from);
				incompletePlaybackData = smallSide > 720 || smallSide == 0;
			}
			else {
				incompletePlaybackData = (smallSide > 720) == true;
			}

			return incompletePlaybackData;
		}
		else {
			// there is no bitrate info for photos
			return false;
		}
	}

	// Cancels the prepare operation.
	public void cancel()
	{
		finish(new CancellationException());
	}

	// returns the cache file for a segment; the file may or may not exist
	private File segmentFile(Segment segment, boolean handleOnDeviceFile)
	{
		String fileName;
		MediaItem item = segment.getMediaItem();
		if (handleOnDeviceFile) {
			item = item.getOnDevice();
		}

		String processedKey = cacheKeyFor(item);
		String processedMedia = mediaKey(item);

        if (segment.getMediaType() == 2) {
            // Format video_for_audio_<SS_CUT_DURATION>_<KEY>_<MEDIAKEY>
            fileName = "video_for_audio_" + segment.getDuration() + "_" + processedKey + "_" + processedMedia;
        }
		else if (item.isPhoto()) {
			// Format: photo_<KEY>_<MEDIAKEY>
			fileName = "photo_" + processedKey + "_" + processedMedia;
		}
        else {
			// Format: scene<SS_CUT_START>_<DUR>_<KEY>_<MEDIAKEY>
			fileName = "scene" + segment.getSourceStartTime() + "_" + segment.getDuration() + "_" + processedKey + "_" + processedMedia;
		}

		return new File(cacheDir, fileName);
	}

	// purges all assets from the cache
	synchronized public void purgeCache()
	{
		RtLogger.warn("RP-RealTimes", "ACM purging all cached assets!");
		File[] files = cacheDir.listFiles();
		for (File file : files) {
			file.delete();
		}
	}

	// initializes the shared instance
	// the instance is created on-demand. In other words you cannot specify the limits of the cache
	// this call must be balanced with a later call to release()
	synchronized static public void init(Context context)
	{
		if (refCount == 0) {
			instance = new AssetCacheManager(context.getApplicationContext());
		}

		refCount++;
	}

	// return the final URL for a segment
	public URL getSegmentUrl(Segment segment, boolean handleOnDeviceFile)
	{
		File file = this.resolveFile(segment, handleOnDeviceFile);
		if (file != null) {
			return URL.fromFile(file);
		}
		return null;
	}

	// deletes the temp file associated with the final URL for a segment
	synchronized public void deleteSegmentFile(Segment segment)
	{
		File file = this.resolveFile(segment, true);
		if (file != null) {
			RtLogger.debug("RP-RealTimes", "Deleting ACM file: " + file.getAbsolutePath());
			file.delete();
		}
	}

	// returns an estimate of the preparation cost of the given items, weighting cloud downloads, local
	// transcodes, panorama crops and a non-cached audio segment
	public long estimateDownloadBytes(List<MediaItem> items,
	                                  AudioSegment segment,
	                                  long storyTargetVideoSize,
	                                  long storyTargetImageSize,
	                                  long videoAvgSize,
	                                  long videoMinDurationMs,
	                                  HelixVideoTranscoder.Profile profile)
	{
		if (items == null || items.size() == 0) {
			RtLogger.error("RP-RealTimes", "Estimation routine invoked for 0 items!");
			return 0;
		}

		String names[];
		synchronized (this) {
			names = cacheDir.list();
		}

		long totalVideoDuration       = 0;   // total combined duration of all video items
		long cloudNonCachedDuration   = 0;   // cloud videos that will not hit the cache
		long cloudCachedDuration      = 0;
		long localNonCachedDuration   = 0;   // local videos that need a downscale
		long localCachedDuration      = 0;
		int  cloudCachedVideoItems    = 0;
		int  cloudNonCachedVideoItems = 0;
		int  localPhotoItemCount      = 0;
		int  cloudNonCachedPhotoItems = 0;
		int  cloudCachedPhotoItems    = 0;
		int  cloudPanosToCrop         = 0;
		int  localPanosToCrop         = 0;

		for (MediaItem item : items) {
			if (item.getOnDevice() == null) {
				if (item.isVideo()) {
					long duration = (long)(item.getPlaybackDuration() * 1000.0);
					if (duration <= videoMinDurationMs) duration = videoMinDurationMs;
					totalVideoDuration += duration;

					if (isCached(item, names) == false) {
						cloudNonCachedDuration += duration;
						cloudNonCachedVideoItems++;
					}
					else {
						cloudCachedDuration += duration;
						cloudCachedVideoItems++;
					}
				}
				else {
					if (isCached(item, names) == false) {
						if (needsCrop(item)) {
							cloudPanosToCrop++;
						}

						cloudNonCachedPhotoItems++;
					}
					else {
						cloudCachedPhotoItems++;
					}
				}
			}
			else {
				if (item.isPhoto()) {
					localPhotoItemCount += 1;

					if (needsCrop(item) && !isCached(item, names)) {
						localPanosToCrop++;
					}
				}
				else {
					long duration = (long)(item.getPlaybackDuration() * 1000.0);
					if (duration <= videoMinDurationMs) duration = videoMinDurationMs;
					totalVideoDuration += duration;
					if ( !isCached(item, names) && needsDownscale(item)) {
						localNonCachedDuration += duration;
					}
					else {
						localCachedDuration += duration;
					}
				}
			}
		}

		// calculate the fraction of local video duration that will be downscaled
		long localVideoDuration = localCachedDuration + localNonCachedDuration;
		float cloudNonCachedFraction = localVideoDuration == 0 ? 1.f : (float)localNonCachedDuration / (float)localVideoDuration;

		// calculate the fraction of cloud video duration that will not hit the cache
		long cloudVideoDuration = cloudCachedDuration + cloudNonCachedDuration;
		float videoNonCachedFraction =
		cloudVideoDuration == 0 ? 1.f : (float)cloudNonCachedDuration / (float)cloudVideoDuration;

		// adjust the hit rate a bit for a potentially pessimistic calculation
		long targetVideoBytes;
		if (storyTargetVideoSize == -1) {
			if (cloudNonCachedFraction < .5) cloudNonCachedFraction = (float)(cloudNonCachedFraction + .5);
			targetVideoBytes = Math.min(Math.max(videoAvgSize, (long)(totalVideoDuration * .1)), totalVideoDuration);
		}
		else {
			if (cloudNonCachedFraction < .3) cloudNonCachedFraction = (float)(cloudNonCachedFraction + .3);
			targetVideoBytes = Math.min(storyTargetVideoSize, totalVideoDuration);
		}

		// calculate the number of bytes needed for all items
		long localVideoBytes = 0;
		long localPhotoBytes = 0;
		long cloudVideoBytes = (cloudNonCachedVideoItems + cloudCachedVideoItems) * videoAvgSize;
		if (((targetVideoBytes - cloudVideoDuration) != 0)
		&& (cloudVideoBytes <= targetVideoBytes)) {
			localVideoBytes = targetVideoBytes - cloudVideoBytes;
		}

		localPhotoBytes = localPhotoItemCount * storyTargetImageSize;
		long cloudPhotoBytes = (cloudNonCachedPhotoItems + cloudCachedPhotoItems) * storyTargetImageSize;

		if (storyTargetVideoSize != -1) {
			cloudPhotoBytes = Math.min(cloudPhotoBytes, (long)(storyTargetVideoSize * 1.33));
			// If there is space left over after the cloud allocation, use at most that much for local items
			if (cloudPhotoBytes < storyTargetVideoSize) {
				localPhotoBytes = Math.min(storyTargetVideoSize - cloudPhotoBytes, localPhotoBytes);
			}
		}

        // If the audio cache file doesn't exist we add the segment duration to our download estimate.
        long audioBytes = 0;
		if ((segment != null) && (segment.getMediaItem().getOnDevice() == null) && !findCachedFile(segment).exists()) {
			audioBytes = segment.getDuration();
		}

		// calculate the total probable bytes
		long theOverall = localVideoBytes + cloudVideoBytes +
		                  localPhotoBytes + cloudPhotoBytes;

		RtLogger.debug("RP-RealTimes", "Estimation LocalVideo=" + localVideoBytes + " CloudVideo=" + cloudVideoBytes + " LocalPhoto=" + localPhotoBytes + " CloudPhoto=" + cloudPhotoBytes + " Audio=" + audioBytes + " Overall=" + theOverall + " LocalPanosToCrop=" + localPanosToCrop + " CloudPanosToCrop=" + cloudPanosToCrop);

		// calculate the estimated download size
		long estimatedBytes = ((long)(cloudNonCachedFraction * localVideoBytes) * localVideoBytes) / theOverall +
		                      ((long)(videoNonCachedFraction * cloudVideoBytes / 2.f) * cloudVideoBytes) / theOverall +
		                      ((localPanosToCrop * 1000) * localPhotoBytes) / theOverall +
		                      ((cloudNonCachedPhotoItems * 500 + cloudPanosToCrop * 1000) * cloudPhotoBytes) / theOverall +
		                      (audioBytes / 4);

		RtLogger.debug("RP-RealTimes", "Estimation LclNonCacheF=" + cloudNonCachedFraction + " CloudNonCacheF=" + videoNonCachedFraction + " Estimate=" + estimatedBytes);

		return estimatedBytes;
	}

	// return a human-readable cache key from an item's fileSize or its persisted ID
	private String cacheKeyFor(MediaItem item)
	{
		String key;
		long itemSize = item.getFileSize();
		if (itemSize != 0) {
			key = (itemSize + "");
		}
		else {
			key = item.getPersistentID();

			final int keyLength = 16;
			int length = key.length();
			if (length > keyLength) {
				key = key.substring(length - keyLength);
			}

			key = Base64.encodeToString(key.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		}

		return key;
	}

	// release the shared instance (when refCount == 0 after just releasing a download in progress, the download still completes)
	public static void release()
	{
		AssetCacheManager instanceToRelease = null;

		synchronized (AssetCacheManager.class) {
			if (--refCount <= 0) {
				instanceToRelease = instance == null ? null : instance;
				instance = null;
				refCount = 0;
			}
		}

		if (instanceToRelease != null) {
			try {
				instanceToRelease.shutdown();
			}
			catch (Exception ignored) {
			}
		}
	}

	// determines if the segment has an extreme aspect ratio and needs an enhanced (cropped) version
	private boolean shouldCacheSegment(Segment segment)
	{
		return isExtremeAspect(segment.getWidth(), segment.getHeight());
	}

	// get the smaller video dimension using a fallback method
	private int probeVideoHeight(MediaItem item)
	{
		RtLogger.warn("RP-RealTimes", "Trying to use fallback method to determine videoWidth/Height in ACM as mediaItem does not report it");

		int videoHeight = 0;
		int videoWidth = 0;
		MediaExtractor extractor = null;
		MediaFormat format;
		boolean isDeviceItem = item.isOnLocalDevice();

		try {
			extractor = new MediaExtractor();
			if (isDeviceItem) {
				extractor.setDataSource(item.getAssetURL().getPath());
				int trackIndex = VisualExtractor.findVideoTrack(extractor, "");

				if (trackIndex >= 0) {
					extractor.selectTrack(trackIndex);
					format = extractor.getTrackFormat(trackIndex);
					videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
					videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
					RtLogger.warn("RP-RealTimes", "Fallback method to determine videoWidth/Height in ACM got item width=" + videoWidth + " height=" + videoHeight);

					// figure out the smaller side dimension and return that value
					if (videoHeight < videoWidth)
						videoWidth = videoHeight;
				}
			}
		}
		catch (Throwable t) {
			RtLogger.error("RP-RealTimes", "Failed to use fallback method to determine videoHeight in ACM.");
		}
		finally {
			if (extractor != null) {
				try {
					extractor.release();
				}
				catch (Throwable ignored) {
				}
			}
		}

		return videoWidth;
	}

	// The estimated size of the file that would be generated for this item.
	private long estimateSegmentSize(Segment segment, HelixVideoTranscoder.Profile toProfile)
	{
		MediaItem item = segment.getMediaItem();
		long creatingSize;
		if (segment.getMediaType() == 2) {
			creatingSize = (segment.getDuration() / 1000) * (item.getVideoBitrate() + item.getAudioBitrate());
			long maxBitsPerSecond = (800*1024);  // 800 kbits per second
			long maxBytes = (segment.getDuration() / 1000) * maxBitsPerSecond;
			creatingSize = Math.min(creatingSize == 0 ? maxBytes : creatingSize, maxBytes);
		}
		else if (item.isPhoto()) {
			creatingSize = toProfile.getWidth() * toProfile.getHeight() * 4;
		}
		else if (ContentUriUtils.isContentUrl(item.getAssetURL())) {
			creatingSize = Math.min(3675, 10485760L);  // small jpeg
		}
		else {
			int itemBitrate = item.getDevice().getBitrate() * 1024; // convert to bits per second
			int targetBitrate = toProfile.getBitrate();
			int denominator = 8; // for bits to bytes

			creatingSize = Math.min(Math.min(targetBitrate, itemBitrate) * 6 / denominator, 10485760L);
		}

		return creatingSize;
	}

	private boolean needsCrop(MediaItem item)
	{
		return isExtremeAspect(item.getVideoWidth(), item.getVideoHeight());
	}

	// request assets from the device
	private void requestDownload(final PendingDownload download, final HelixVideoTranscoder.Profile profile)
	{
		final MediaItem item = download.segment.getMediaItem();
		Device device = item.getDevice();
		if (item.isPhoto()) {
			HashMap<MediaProperty, Object> modifiers = new HashMap<MediaProperty, Object>();
			int videoWidth = download.segment.getMediaItem().getVideoWidth();
			int videoHeight = download.segment.getMediaItem().getVideoHeight();

			int boundX = (int)(profile.getWidth() * 1.55f);
			int boundY = (int)(profile.getHeight() * 1.55f);

			double scale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, videoWidth, videoHeight, boundX, boundY);

			int scaledHeight = (int)(videoHeight * scale);
			int scaledWidth = (int)(videoWidth * scale);
			int targetSize = Math.min(scaledHeight, scaledWidth);

			RtLogger.debug("RP-RealTimes", "Requesting image box of size: " + targetSize);
			modifiers.put(MediaItem.videoWidth, targetSize);
			modifiers.put(MediaItem.videoHeight, targetSize);

			if (!ContentUriUtils.isContentUrl(item.getAssetURL())) {
				Device.MetadataCallback callback = new Device.MetadataCallback() {
					@Override
					public void onResult(Device device, HashMap<MediaProperty, Object> metadata, boolean FROM_CACHE, Exception error) {
						onDeviceResult(device, download, profile, metadata, FROM_CACHE, error);
					}
				};

				device.resolveItem(item, 33795, modifiers, false, callback);
			}
			else {
				// content URLs are handled directly without a device request
				onDeviceResult(device, download, profile, null, false, null);
			}
		}
		else {
			int videoBitrate = download.segment.getMediaItem().getVideoBitrate();
			HashMap<MediaProperty, Object> itemModifiers = new HashMap<MediaProperty, Object>();
			if (download.segment.getMediaType() == 2) {
				videoBitrate = Math.min(800, videoBitrate);  // audio bitrate in kilobits
				itemModifiers.put(MediaItem.videoBitrate, videoBitrate);

				itemModifiers.put(MediaItem.videoWidth, 1);
				itemModifiers.put(MediaItem.videoHeight, 1);
			}
			else {
				// default quality maps to preserving 1900kbits/sec at most
				videoBitrate = Math.min(1900, videoBitrate > 0 ? (int)(videoBitrate * .97f) : 1900);
				itemModifiers.put(MediaItem.videoBitrate, videoBitrate);
				itemModifiers.put(MediaItem.videoWidth, profile.getWidth());
				itemModifiers.put(MediaItem.videoHeight, profile.getHeight());
			}

			RtLogger.debug("RP-RealTimes", "Requesting cloud video of profile size, with bitrate=" + videoBitrate);
			if (!ContentUriUtils.isContentUrl(item.getAssetURL())) {
				Device.MetadataCallback callback = new Device.MetadataCallback() {
					@Override
					public void onResult(Device device, HashMap<MediaProperty, Object> metadata, boolean FROM_CACHE, Exception error) {
						onDeviceResult(device, download, profile, metadata, FROM_CACHE, error);
					}
				};

				device.queueResolveItem(item, 33795, itemModifiers, false, callback);
			}
			else {
				// content URLs are handled directly without a device request
				onDeviceResult(device, download, profile, null, false, null);
			}
		}
	}

	// transcode a single item
	private void transcodeDownload(PendingDownload download, HelixVideoTranscoder.Profile profile)
	{
		MediaItem item = download.segment.getMediaItem();

		long duration = download.segment.getDuration();
		long startTime = download.segment.getSourceStartTime();

		HelixVideoTranscoder.TimeRange range = new HelixVideoTranscoder.TimeRange(startTime, startTime + duration);
		File sourceFile = item.getAssetURL().toFile();
		File targetFile = segmentFile(download.segment, true);

		Transcoder transcoder;

		RtLogger.debug("RP-RealTimes", "Starting to transcode: " + sourceFile.getAbsolutePath() + " " + range.toString());
		currentTranscode = download;
		transcoder = new Transcoder(sourceFile, targetFile, profile, range, null, this);

		Exception error = null;

		try {
			transcoder.run();
			RtLogger.debug("RP-RealTimes", "Transcode complete: " + sourceFile.getAbsolutePath() + " " + range.toString());
			error = transcoder.getError();
		}
		catch (InterruptedException e) {
			error = e;
		}
		finally {
			currentTranscode = null;
		}
		RtLogger.debug("RP-RealTimes", "Transcoding done: " + sourceFile.getAbsolutePath() + targetFile.getAbsolutePath() + " error: " + error);

		if (error != null) {
			targetFile.delete();
			RtLogger.error("RP-RealTimes", "Transcoding failed with error=" + error);
			finish(new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
			return;
		}
		else if (transcoder.getState() != HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
			// the transcoder trimmed our input such that it now starts at 0 in the new output file
			download.segment.setCachedStartTime(0);

			RtLogger.debug("RP-RealTimes", "Setting source start time to: " + download.segment.getCachedStartTime());
		}
		else {
			// we were supposed to transcode but it did not end up doing so
			targetFile.delete();
			RtLogger.warn("RP-RealTimes", "Warning! ACM sent item to transcode but it was not transcoded.");
		}

		handleReady(download);
	}

	// calls to update progress as the asset is downloaded
	@Override
	public void onProgress(DownloadTask load)
	{
		float progress = load.getProgress();
		PendingDownload download;

		synchronized (lock) {
			download = downloadsByLoad.get(load);
		}

		updateProgress(download, progress);
	}

	// true if name exists in names collection
	private boolean isCached(MediaItem item, String[] names)
	{
		String findKey = cacheKeyFor(item) + "_" + mediaKey(item);
		for (String name : names) {
			if (name.endsWith(findKey)) {
				return true;
			}
		}

		return false;
	}

	// the main download method driven by caller. Throws IllegalStateException if a preparation is still
	// in progress. Use cancel() to shutdown in-progress downloads. When simulating, the completion is
	// invoked immediately with the given segments.
	public void prepare(List<Segment> segments,
	                    HelixVideoTranscoder.Profile toProfile,
	                    ProgressListener progress,
	                    PrepareListener completion,
	                    boolean simulate)
	{
		if (simulate) {
			completion.onPrepared(this, segments, false, null);
		}
		else {
			prepareAssets(segments, toProfile, progress, completion);
		}
	}

	// prepare assets: cached segments are resolved directly, the rest are downloaded, transcoded or cropped
	synchronized private void prepareAssets(List<Segment> segs,
	                                        HelixVideoTranscoder.Profile toProfile,
	                                        ProgressListener progress,
	                                        PrepareListener completion)
	{
		synchronized (this.lock) {
			if (this.completion != null) {
				throw new IllegalStateException();
			}

			this.errorOccurred = false;
		}

		RtLogger.info("RP-RealTimes", "Asset cache manager starting to cache items. Item count=" + segs.size());
		if (downloadsByLoad != null && downloadsByLoad.size() > 0) {
			RtLogger.error("RP-RealTimes", "Size of download queue at start of ACM (stalled items in progress)=" + downloadsByLoad.size());
		}
		ArrayList<PendingDownload> downloads = null;
		this.completion = completion;
		this.progressListener = progress;
		this.preparedSegments = new ArrayList<Segment>();
		this.cancelled = false;     // reset cancel flag (must appear after completion and preparedAssets are initialized

		// create the list of download/transcode list items
		// 'downloads' must be fully queued up before starting so that 'normalizedWeight' is calculated correctly
		boolean needsRemote = false;
		for (Segment seg : segs) {
			if (seg.getMediaItem() == null) {
				preparedSegments.add(seg);
				continue;
			}
			MediaItem item = seg.getMediaItem();
			int type = seg.getMediaType();
			boolean enhanced = false;

			// check if item is worthy of enhancement cache...
			if (type == 1 && shouldCacheSegment(seg)) {
				enhanced = true;
			}

			PendingDownload download = null;
			if (item.getOnDevice() == null) {
				File file = findCachedFile(seg);
				if (!file.exists()) {
					download = new PendingDownload(seg, false, enhanced);
				}
				else {
					// read photo bounds
					extractDimensions(item,  file.getAbsolutePath());

					RtLogger.debug("RP-RealTimes", "Cache hit: Cached file size: " + file.length() + " MediaItem size: " + item.getFileSize() + "Cache file name= " + file.getName());
				}
			}
			else if (seg.getMediaType() == 0 && needsDownscale(item.getOnDevice()) || enhanced) {
				// video downscale required on local device, or segment has to be enhanced
				File segmentFile = segmentFile(seg, true);
				if (!segmentFile.exists()) {
					download = new PendingDownload(seg, true, enhanced);
				}
				else if (seg.getMediaType() == 0) {
					// the file existed, therefore the previous transcode was trimmed such that it ended up at start-time=0
					seg.setCachedStartTime(0);
				}
			}

			if (download == null) {
				// default path: set the URL for this segment
				seg.setUrl(getSegmentUrl(seg, false));
				preparedSegments.add(seg);
			}
			else {
				if (downloads == null) {
					downloads = new ArrayList<PendingDownload>();
				}

				// cloud items need a network connection
				needsRemote = needsRemote || !download.remote;
				downloads.add(download);
			}
		}

		if (downloads == null) {
			finish(null);
			return;
		}

		if (needsRemote && !NetworkMonitor.getInstance().isConnected()) {
			finish(new NoConnectionException());
			return;
		}

		long estimatedBytes = 0;
		for (PendingDownload download : downloads) {
			// Use estimates depending on operation
			estimatedBytes += !download.remote ? estimateSegmentSize(download.segment, toProfile) :
			                  (download.segment.getMediaType() == 0 ? estimateSegmentBytes(download.segment, toProfile) : download.segment.getMediaItem().getFileSize());
		}

		if (!ensureSpace(estimatedBytes, preparedSegments)) {
			preparedSegments.clear();
			finish(new NotEnoughStorageException(estimatedBytes));
			return;
		}

		double totalWeight = 0;
		for (PendingDownload download : downloads) {
			MediaItem item = download.segment.getMediaItem();
			double weight;

			if (!download.remote) {
				//  Weight: 1.5 for enhanced photos, 0.5 for plain photos, duration/2000 for videos
				if (item.isPhoto()) {
					weight = download.enhanced ? 1.5 : .5;
				}
				else {
					weight = download.segment.getDuration() / 2000;
				}
			} else {
				// Weight: duration/1000 for transcodes, 1 for enhanced photos, 0 otherwise
				if (item.isVideo()) {
					weight = download.segment.getDuration() / 1000;
				} else {
					weight = download.enhanced ? 1 : 0;
				}
			}

			download.weight = weight;
			totalWeight += weight;
		}

		for (PendingDownload download : downloads) {
			download.normalizedWeight = (float)(download.weight / totalWeight);
		}

		pendingDownloads = downloads;
		pendingCount = downloads.size();
		updateProgress(null, 0);

		// preload all images and videos
		for (PendingDownload download : downloads) {
			if (cancelled) {
				RtLogger.warn("RP-RealTimes", "ACM preparation cancelled!");
				break;
			}
			if (download.remote == false) {
				requestDownload(download, toProfile);
			}
			else if (download.segment.getMediaType() == 0) {
				transcodeDownload(download, toProfile);
			}
			else {
				cropPanorama(download, toProfile);
			}
		}
	}

	// cancel any on-going downloads
	private void cancelDownloads()
	{
		synchronized (lock) {
			if (downloadsByLoad != null) {
				for (HttpFileDownload download : downloadsByLoad.keySet()) {
					download.markFinished();
					DownloadManager.getInstance().cancelDownload(download, true);
				}
			}
		}
	}

	// returns the final file for the specified segment, or null if it does not exist
	synchronized private File resolveFile(Segment segment, boolean handleOnDeviceFile)
	{
		File file;
		MediaItem sourceItem = segment.getMediaItem().getOnDevice();

		if (sourceItem == null) {
			if (handleOnDeviceFile == true) {
				// custom segment types and photos finish here
				file = this.segmentFile(segment, false);
			}
			else {
				// check the base cache to see if this item exists there
				file = this.findCachedFile(segment);
			}
		}
		else {
			file = this.segmentFile(segment, true);
			if (file.exists() == false) {
				file = sourceItem.getAssetURL().toFile();
			}
		}

		if (file != null && !file.exists()) {
			file = null;
		}

		return file;
	}

	// a download has completed -- load may be null
	@Override
	public void onComplete(DownloadTask load)
	{
		PendingDownload download = null;

		if (load != null) {
			RtLogger.debug("RP-RealTimes", "ACM Download Complete Load: " + load + ", size: " + load.getBytesReceived());

			synchronized (lock) {
				download = downloadsByLoad.get(load);

				if (download != null) {
					downloadsByLoad.remove(load);
				}
			}

			if (download != null) {
				MediaItem item = download.segment.getMediaItem();
				extractDimensions(item, load.getFinalUrl().getPath());
			}
		}
		else {
			RtLogger.warn("RP-RealTimes", "ACM Download Complete - cannot determine load (probably cancelled!)");
			return;
		}

		handleReady(download);
	}

    // where necessary fill out width/height to prevent issues down the line in duration / aspect decisions
    private void extractDimensions(MediaItem item, String path)
    {
        if (item != null && item.getVideoWidth() == 0) {
            try {
                if (item.isVideo()) {
					MediaItemFactory.readVideoMetadata(path, item);
                }
                else if (item.isPhoto()) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bitmapOptions);

                    item.setVideoWidth(bitmapOptions.outWidth);
                    item.setVideoHeight(bitmapOptions.outHeight);
                    int exifOrientation = new androidx.exifinterface.media.ExifInterface(path).getAttributeInt("Orientation", 1);
                    item.setOrientation(exifOrientation != 0 ? exifOrientation : 1);
                }
            }
            catch (Exception e) {
                RtLogger.errorWithThrowable("RP-RealTimes", "Failed to retrieve image dimensions", e);
            }
        }
    }

	// if the cache contains asset which is an exact match to segment, it is returned, otherwise null
	synchronized public File getCachedFile(Segment segment)
	{
		return resolveFile(segment, false);
	}

	// removes an asset and returns a file where <assetName> can be safely written to. Returns NULL if reserveBytes is non-zero
	// and there isn't enough capacity.
    synchronized public File removeAsset(String assetName, long reserveBytes)
    {
        if (reserveBytes > 0 && !ensureSpace(reserveBytes, null)) {
            return null;
        }

		File file = this.assetFile(assetName);
        if (file != null && file.exists()) {
            file.delete();
        }

        return file;
    }

	// take a file "away" from the cache manager. if the caller wants to keep the file instead of using the file
	// only to restore it at the end of some operation, set <keepFile> to true
	synchronized public void restoreAsset(String assetName, boolean keepFile) throws FileNotFoundException, NotEnoughStorageException
	{
		File file = this.getAssetIfExists(assetName);
		if (file == null) {
			throw new FileNotFoundException("Cached asset under name: " + assetName + " could not be found");
		}

		if (keepFile == false) {
			file.delete();
		}

		long availableBytes = file.length();
		if (!ensureSpace(availableBytes, null)) {
			file.delete();
			throw new NotEnoughStorageException(availableBytes);
		}
	}

	// returns the file path for an asset if it exists, NULL otherwise
	synchronized public File getAssetIfExists(String assetName)
	{
		File file = this.assetFile(assetName);
		return file.exists() ? file : null;
	}

	// keep the cache within 500 MB while making room for <desiredLength>, deleting the oldest files first.
	// If the cache is still too large, purge all assets. Returns TRUE if enough filesystem space remains.
	private boolean ensureSpace(long desiredLength, ArrayList<Segment> preservedSegments)
	 {
		final long ALLOWABLE_SPACE = 500 * 1024 * 1024L;  // 500mB
		final long MIN_FILESYSTEM_SPACE = 100 * 1024 * 1024L; // 100mB
		long currentSpace = 0;
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return false;
		}

		for (File file : files) {
			currentSpace += file.length();
		}

		// make sure we have space to add to the cache -- if we need to, delete least recently used files
		if ((currentSpace + desiredLength) > ALLOWABLE_SPACE) {
			ArrayList<File> fileList = new ArrayList<File>(files.length);
			for (File file : files) {
				fileList.add(file);
			}

			Collections.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					long diff = f1.lastModified() - f2.lastModified();
					if (diff < 0) return -1;
					if (diff > 0) return 1;
					return 0;
				}
			});

			// delete oldest files until the requested length is covered
			File thumbDir = StorageHelper.getInstance().ensureNoMediaDir();

			for (File file : fileList) {
				if (preservedSegments != null) {
					boolean preserved = false;
					// keep files used by the given segments
					for (Segment segment : preservedSegments) {
						URL url = segment.getUrl();

						if (url != null) {
							if (file.getAbsolutePath().equalsIgnoreCase(url.getPath())) {
								preserved = true;
								break;
							}
						}
					}
					if (preserved)
						continue;
				}

				long lengthUsed = file.length();
				if (file.delete()) {
					File thumbNail = new File(thumbDir, PathUtils.replaceExtension(file.getName().replace('.', '_'), "jpg"));
					if (thumbNail.exists())
						thumbNail.delete();

					desiredLength -= lengthUsed;
					currentSpace -= lengthUsed;

					if (desiredLength <= 0) {
						break;
					}
				}
			}
		}

		if (currentSpace > ALLOWABLE_SPACE) {
			purgeCache();
			return false;
		}

		// require a minimum amount of usable filesystem space after the request
		return cacheDir.getUsableSpace() - desiredLength >= MIN_FILESYSTEM_SPACE;
	}

	// returns a Key for this media based on unique name or release date
	private String mediaKey(MediaItem item)
	{
		// This does not use the file size
		String mediaKey = item.getFileName();

		if (mediaKey != null) {
			return mediaKey;
		}

		Date releaseDate = item.getReleaseDateOrInsertion();

		if (releaseDate != null) {
			return releaseDate.getTime() + "";
		}

		return mediaKey;
	}

	// crops a panorama on a background thread
	private void cropPanorama(final PendingDownload download, final HelixVideoTranscoder.Profile profile)
	{
		try {
			if (panoramaExecutor == null)
				panoramaExecutor = Executors.newSingleThreadExecutor();

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						Segment segment = download.segment;
						RtLogger.debug("RP-RealTimes", "Cropping panorama starting: " + segment.getUrl());
						PhotoExtractor extractor = new PhotoExtractor(profile.getWidth(), profile.getHeight(), null);
						extractor.loadPhoto(null, segment.getUrl().getPath());
						extractor.cropAndSave(segmentFile(segment, false).getAbsolutePath(), 2.4f);
						extractor.releaseInterimBitmap();
						RtLogger.debug("RP-RealTimes", "Cropping panorama complete: " + segment.getUrl());
						finishSegment(download, true);
					} catch (Throwable e) {
						RtLogger.error("RP-RealTimes", "Error preparing cropped panorama: " + e.getMessage());
						e.printStackTrace();
						finishSegment(download, true);
					}
				}
			};

			panoramaExecutor.execute(runnable);
		}
		catch (Throwable e) {
			RtLogger.error("RP-RealTimes", "Error preparing cropped panorama: " + e.getMessage());
			e.printStackTrace();
			finishSegment(download, true);
		}
	}

	// handles any device-specific finish work
	private void handleReady(PendingDownload download)
	{
		if (download.segment.getMediaType() == 1 && shouldCacheSegment(download.segment)) {
			// point the segment at the prepared file and crop it
			URL baseUrl = getSegmentUrl(download.segment, true);
			download.segment.setUrl(baseUrl);

			RtLogger.debug("RP-RealTimes", "New item URL: " + baseUrl);

			cropPanorama(download, HelixVideoTranscoder.Profile.ENHANCED);
		}
		else {
			// finish the element now
			finishSegment(download, true);
		}
	}

	// completes processing for a single segment
	private void finishSegment(PendingDownload download, boolean success)
	{
		try {
			download.done = true;
			URL url = (download.segment.getMediaType() == 1) ? Segment.IMAGE_PLACEHOLDER_URL : Segment.VIDEO_PLACEHOLDER_URL;

			if (success) {
				url = getSegmentUrl(download.segment, true);
			}
			else {
				deleteSegmentFile(download.segment); // if we failed in creation, just purge the file from the cache
			}
			download.segment.setUrl(url);

			RtLogger.debug("RP-RealTimes", "New item URL: " + url);

			boolean finished;
			synchronized (lock) {
				pendingCount--;

				if (success == true && preparedSegments != null) {
					preparedSegments.add(download.segment);
				}

				finished = pendingCount <= 0;
			}

			if (finished) {
				finish(null);
			}
		} catch (Exception ignored) { }
	}

	// finish all pending activity
	private void finish(Throwable error)
	{
		ArrayList<Segment> segments;
		PrepareListener listener;
		boolean downloading;

		synchronized (lock) {
			segments = preparedSegments;
			listener = completion;
			downloading = this.downloading;

			if (error != null) {
				this.cancelled = true;
                Transcoder.cancelAll(); // stop any transcode in progress
				this.cancelDownloads();
			}

			this.preparedSegments = null;
			this.pendingDownloads = null;
			this.completion = null;
			this.progressListener = null;
			this.currentTranscode = null;

			this.downloading = false;
			this.pendingCount = 0;
			this.progress = 0;

		}

		// update listener with 1
		updateProgress(null, 1.f);

		synchronized (lock) {
			if (errorOccurred && error == null) {
				error = new ACMCloudException(this.error);
			}
		}

		try {
			if (listener != null) {
				listener.onPrepared(this, segments, downloading, error);

				synchronized (lock) {
					completion = null;
				}
			}
			else {
				RtLogger.warn("RP-RealTimes", "FinishCurrentPrepareAssets() finishing without invoking completion handler!");
			}
		} catch (Exception ignored) { }
	}

	// protects progress reporting: progress never decreases and is only reported when it grows by more than .1%.
	private void updateProgress(PendingDownload download, float progress)
	{
		boolean post = true;
		try {
			if (download != null) {
				synchronized (this.lock) {
					// normalize the weight based on what has been added and what is left
					float currentWeight = 0;
					for (PendingDownload item : pendingDownloads) {
						if (item.done) {
							currentWeight += item.normalizedWeight;
						}
					}

					currentWeight += (progress * download.normalizedWeight);
					progress = Math.max(this.progress, currentWeight);

					post = progress - this.progress > 0.001;
					if (post) {
						this.progress = progress;
					}
				}
			}

			if (progressListener != null && post) {
				progressListener.onProgress(this, progress);
			}
		} catch (Exception ignored) { }
	}

	// handles the result of a device item request
	private void onDeviceResult(Device device, PendingDownload download, HelixVideoTranscoder.Profile toProfile, HashMap<MediaProperty, Object> metadata, boolean cacheHit, Exception error)
	{
		URL localUrl;
		MediaItem item = download.segment.getMediaItem();

		if (error == null) {
			if (metadata != null && metadata.containsKey(MediaItem.assetUrl)) {
				localUrl = (URL)metadata.get(MediaItem.assetUrl);
			}
			else {
				localUrl = item.getAssetURL();
			}
			if (ContentUriUtils.isContentUrl(localUrl)) {
				// copy the content into the cache using the content resolver
				ContentResolver resolver = appContext.getContentResolver();
                File localFile = segmentFile(download.segment, false);
				try {
					ContentUriUtils.copyUriToFile(Uri.parse(localUrl.toString()), resolver, localFile);
				}
				catch (IOException e) {
					// a failed copy takes the error path below
					onDeviceResult(device, download, toProfile, metadata, cacheHit, e);
					return;
				}

				handleReady(download);
			}
			else {
                startCloudTranscode(download, localUrl, toProfile);
			}
		}
		else {
			synchronized (lock) {
				errorOccurred = true;
				this.error = error;
			}

			finishSegment(download, false);
		}
	}

    private void startCloudTranscode(PendingDownload download, URL url, HelixVideoTranscoder.Profile toProfile)
    {
        RangedDownloadTask load = DownloadTaskFactory.createTask(download.segment.getMediaItem(), url,
                URL.fromFile(segmentFile(download.segment, false)), estimateSegmentSize(download.segment, toProfile), ExternalMediaQualityOptions.STORY);
        synchronized (lock) {
            if (downloadsByLoad == null) {
                downloadsByLoad = new HashMap<RangedDownloadTask, PendingDownload>();
            }
            downloadsByLoad.put(load, download);

            downloading = true;
        }

        load.setListener(this);
        load.setPriority(2);

        load.enqueue();
    }

	// handles an I/O error
	@Override
	public void onFailed(DownloadTask load, Exception error)
	{
		PendingDownload download;
		String errorText = load != null ? "code: " + load.getErrorCode() : "No response -- load is null!";
		if (error == null) {
			error = new RuntimeException("Download failed but error not set. Response: " + errorText);
		}

		RtLogger.warn("RP-RealTimes", "ACM Download Error for load: " + load + "" + error);
		synchronized (lock) {
			download = downloadsByLoad.get(load);

			if (download != null) {
				downloadsByLoad.remove(load);
			}

			errorOccurred = true;
			this.error = error;
		}

		finishSegment(download, false);
	}

	// estimates the bytes used by a segment
	private long estimateSegmentBytes(Segment segment, HelixVideoTranscoder.Profile profile)
	{
		// 2048 bytes per millisecond of duration
		long bytesPerSecond = 2048;

		return segment.getDuration() * bytesPerSecond;
	}

	@Override
	public void onTranscodeProgress(Transcoder transcoder, float progress)
	{
		PendingDownload download;
		synchronized (lock) {
			download = currentTranscode;
		}

		updateProgress(download, progress);
	}

	// returns TRUE if the aspect ratio exceeds an extreme 5:2 either way
	private boolean isExtremeAspect(int w, int h)
	{
		float aspectLimit = 2.5f;
		return (w / aspectLimit > h || h / aspectLimit > w);
	}
}
