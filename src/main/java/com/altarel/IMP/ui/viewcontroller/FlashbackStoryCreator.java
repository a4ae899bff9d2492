/*
 * Exports one or more RealTimesGroup stories to video, one group at a time, and reports the items
 * produced and the groups that failed to an ExportListener. Results either go into the local
 * storage device's library or stay in AssetCacheManager. startExport skips groups that already
 * have a saved video, computes progress weights and then, through a progress dialog or directly,
 * calls resolveNextGroup. Each group resolves a playable Composition, an EncoderController encodes
 * it, and onFinished rewrites the file's metadata and moves on; the callbacks share currentGroup,
 * exportFile, artworkFile and lastError and run on the UI thread through AppSession. An empty
 * queue ends in invokeCompletionHandler, which undoes the wake lock and suspend notification taken
 * by the constructor and then shows an error alert or notifies the listener.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;

import app.curation.LocalDevice;
import app.curation.VideoMetadataEditor;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.EncoderController;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.StorageHelper;
import com.altarel.util.URL;

import bd.com.robi.mydrive.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FlashbackStoryCreator implements EncoderController.EncoderCallback, RealTimesGroup.ProgressHandler,
		RealTimesGroup.CompletionHandler, ViewController.PresentationCompletionHandler, NotificationObserver {

	/**
	 * Receives one run's result: the items exported or found already saved, the failed groups, the
	 * last error and whether the run was cancelled.
	 */
	public interface ExportListener {
		public void onExportFinished(FlashbackStoryCreator story, List<MediaItem> exported, List<RealTimesGroup> failed,
				Throwable error, boolean cancelled);
	}

	/**
	 * Splits one group's progress into three steps by estimated time: weights[0] for resolving the
	 * composition, weights[1] for encoding and weights[2] for the optional extra share, each a
	 * fraction of totalDuration.
	 */
	private class ProgressWeights {
		double[] weights;
		long totalDuration;
		/**
		 * Ratio of all groups' summed duration to this group's duration; set only when the group's
		 * duration is positive.
		 */
		double scale;

		ProgressWeights() {
			weights = new double[3];
		}
	}

	// constructor arguments
	private final WeakReference<Activity> activityRef;
	private int titleResId;
	protected String customTitle;
	/**
	 * When false, startExport shows no dialog and starts resolving at once.
	 */
	private boolean showProgress;
	/**
	 * Subfolder of the storage device root; it gets a .nomedia marker only when it is the
	 * configured default.
	 */
	private String exportFolderName;

	// export collections
	private ArrayList<RealTimesGroup> pendingGroups;
	/**
	 * Holds both newly exported items and already-saved ones collected by startExport.
	 */
	protected ArrayList<MediaItem> exportedItems;
	private ArrayList<RealTimesGroup> failedGroups;

	// progress
	protected ProgressDialogController progressDialog;
	/**
	 * One entry per pending group in the same order; resolveNextGroup removes from both lists
	 * together so they stay aligned.
	 */
	private ArrayList<ProgressWeights> progressWeights;
	private long lastProgressTime;
	/**
	 * lastStep and lastProgress remember the previous report so updateProgress can detect a step
	 * that jumped straight from 0 to 1.
	 */
	private int lastStep;
	private double lastProgress;
	private ProgressWeights currentWeights;
	private float progressOffset;
	private final Object lock = new Object();
	private boolean completing;

	// state while exporting
	protected RealTimesGroup currentGroup;
	private EncoderController exporter;
	/**
	 * Where the encoder writes: a cached asset in cache-only mode, otherwise a tmp-extension
	 * sibling of the final output name.
	 */
	private File exportFile;
	private File artworkFile;
	private Throwable lastError;
	private String cacheKey;
	/**
	 * Encoded length in milliseconds set by onFinished; createMediaItem converts it to seconds.
	 */
	private long currentDurationMs;
	/**
	 * Zero makes showStorageLowAlert choose a message without a size.
	 */
	private long currentFileSize;

	// state waiting for completion
	private Composition currentComposition;

	private ExportListener completionListener;
	/**
	 * True keeps results in AssetCacheManager instead of importing them into the storage device.
	 */
	private boolean cacheOnly;

	/**
	 * Adds half the playback duration as a third progress step in computeExportWeights.
	 */
	private boolean includeExtra;

	/**
	 * Null until the first non-cache composition starts, so getOutputFile returns null before
	 * then.
	 */
	private String outputFileName;
	private PowerManager.WakeLock wakeLock;
	private boolean forceBottomWatermark;

	/**
	 * Keeps only a weak reference so the run does not keep the activity alive; the wake lock and
	 * app.suspend.background.activity are taken only when no gallery presentation is active,
	 * matching the release in invokeCompletionHandler.
	 */
	public FlashbackStoryCreator(Activity activity) {
		super();

		activityRef = new WeakReference<Activity>(activity);
		titleResId = R.string.rt_preparing_for_share;
		customTitle = null;
		showProgress = true;

		exportFolderName = AppConfigProvider.getAppConfig().getDefaultExportDirectoryName();

		NotificationCenter.getInstance().addObserver(this, "app.suspending");
		if (!GalleryViewController.isPresentationActive()) {
			if (wakeLock == null || !wakeLock.isHeld()) {
				wakeLock = CompositionEngine.createWakeLock();
			}
			NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null,
					this);
		}
	}

	/**
	 * Closes out the group just processed, then pops the next group with its weights and asks it
	 * to resolve a playable composition, with this object as progress and completion handler; an
	 * empty queue ends the run through finishExport.
	 */
	private void resolveNextGroup() {
		Activity activity = activityRef.get();

		if (currentGroup != null || activity == null) {
			// move the current export into the completed list
			finishCurrentComposition(false);
		}

		if (!pendingGroups.isEmpty()) {
			currentGroup = pendingGroups.remove(0);
			currentWeights = progressWeights.remove(0);
			// Cleared per group so an earlier group's error does not mark this one as failed.
			lastError = null;
			currentGroup.resolvePlayableComposition(this, this, activity);
		} else {
			finishExport();
		}
	}

	private LocalDevice getStorageDevice() {
		// Takes the first device DeviceManager returns for flag 1; an empty list makes get(0)
		// throw.
		return (LocalDevice) (DeviceManager.getInstance().getDevicesByFlags(1)).get(0);
	}

	private File getExportFolder() {
		File deviceRoot = getStorageDevice().getRoot();
		File exportFolder = new File(deviceRoot, exportFolderName);

		// The folder is created on first use; a failure to write the .nomedia marker is only
		// printed.
		if (!exportFolder.exists()) {
			exportFolder.mkdirs();
			if (exportFolderName.equals(AppConfigProvider.getAppConfig().getDefaultExportDirectoryName())) {
				try {
					new File(exportFolder, ".nomedia").createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return exportFolder;
	}

	/**
	 * Cache-only runs return the encoder's file itself; otherwise the final name inside the export
	 * folder.
	 */
	private File getOutputFile() {
		if (cacheOnly) {
			return exportFile;
		} else {
			File exportFolder = getExportFolder();

			if (outputFileName != null) {
				return new File(exportFolder, outputFileName);
			}
		}

		return null;
	}

	/**
	 * Consulted only when every group already has a saved video; a non-null runnable keeps
	 * startExport from completing at once and is given to the dialog in place of the default
	 * runnable.
	 */
	protected Runnable getPreparationRunnable() {
		return null;
	}

	public final void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public void exportRealTimes(RealTimesGroup rtg, boolean cacheOnly, ExportListener completionListener) {
		ArrayList<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();

		groups.add(rtg);

		RtLogger.debug("RP-RealTimes", "exportRealTimes: " + rtg);

		startExport(groups, cacheOnly, completionListener);
	}

	/**
	 * Example: resolve 2000 + playback 6000 + extra 3000 gives 11000 and weights of about 0.18,
	 * 0.55 and 0.27; beside a second group of 9000 its scale is 20000 / 11000, about 1.82.
	 */
	private void computeExportWeights() {
		progressWeights = new ArrayList<ProgressWeights>(pendingGroups.size());

		long totalDuration = 0;

		for (RealTimesGroup g : pendingGroups) {
			long resolveTime = g.getEstimatedTimeForResolvingPlayableComposition();
			long playbackDuration = g.getTheme().getTargetDuration();

			// With a target of -1 the group's suggested duration is computed and used instead.
			if (playbackDuration == -1) {
				g.computeSuggestedDuration(activityRef.get());
				playbackDuration = g.getSuggestedDuration();
			}

			long extraDuration = (includeExtra ? (playbackDuration / 2) : 0);

			long duration = resolveTime + playbackDuration + extraDuration;

			ProgressWeights weights = new ProgressWeights();

			weights.totalDuration = duration;

			// A zero duration leaves all weights at 0, so that group's bar shows only
			// progressOffset.
			if (duration > 0) {
				weights.weights[0] = resolveTime / (double) duration;
				weights.weights[1] = playbackDuration / (double) duration;
				// The third weight takes the remainder, so the three add up to 1 when includeExtra
				// is set.
				weights.weights[2] = (includeExtra ? 1.0 - weights.weights[0] - weights.weights[1] : 0.0);
			}

			progressWeights.add(weights);

			totalDuration += duration;
		}

		for (ProgressWeights wi : progressWeights) {
			long groupDuration = wi.totalDuration;

			if (groupDuration > 0) {
				wi.scale = (double) totalDuration / (double) groupDuration;
			}

			RtLogger.debug(
					"RP-Application",
					"rt(" + wi.weights[0] + ", " + wi.weights[1] + ", " + wi.weights[2] + ")");
		}
	}

	public void startExport(Collection<RealTimesGroup> groups, boolean cacheOnly, ExportListener completionHandler) {
		pendingGroups = new ArrayList<RealTimesGroup>(groups);
		currentGroup = null;
		completionListener = completionHandler;
		this.cacheOnly = cacheOnly;

		Runnable preparationRunnable = null;

		// An empty collection notifies the listener at once with empty lists.
		if (groups == null || groups.size() == 0) {
			invokeCompletionHandler(new ArrayList<MediaItem>(), new ArrayList<RealTimesGroup>(), null, false);
			return;
		}

		exportedItems = new ArrayList<MediaItem>();
		failedGroups = new ArrayList<RealTimesGroup>();

		// reject groups for which we have already generated a request copy;
		// iterate over a copy since such groups are removed from the pending list
		for (RealTimesGroup group : new ArrayList<RealTimesGroup>(pendingGroups)) {
			// A group whose saved video still exists on disk counts as exported without encoding;
			// in cache-only mode a cached asset found by signature also counts.
			MediaItem savedItem = group.getMostRecentlySavedRealTimesVideo(33795);
			if (this.cacheOnly && savedItem == null) {
				savedItem = loadSavedVideoItem(group);
			}

			if (savedItem != null) {
				File savedFile = savedItem.getAssetURL().toFile();

				if (savedFile != null && savedFile.exists()) {
					exportedItems.add(savedItem);
					pendingGroups.remove(group);
				}
			}
		}

		// When everything was already saved and no preparation runnable exists, the listener is
		// notified here and the export ends.
		if (pendingGroups.size() == 0) {
			preparationRunnable = getPreparationRunnable();

			if (preparationRunnable == null) {
				invokeCompletionHandler(exportedItems, failedGroups, null, false);
				return;
			}
		}

		computeExportWeights();

		// reset progress tracking state
		lastProgressTime = 0;
		// -1 keeps the first report from passing as a skipped step.
		lastStep = -1;
		lastProgress = 0;

		if (showProgress) {
			// compose title based on the first group on the list
			String title = null;

			if (customTitle != null && customTitle.length() > 0) {
				title = customTitle;
			} else {
				// When every group was already saved, the first saved item supplies the title.
				title = (pendingGroups.size() != 0 ? pendingGroups.get(0).getTitle() : exportedItems.get(0).getTitle());
			}

			progressDialog = new ProgressDialogController();
			progressDialog.setTitle(title);
			progressDialog.setProgressTextResId(titleResId);
			progressDialog.setMaxProgress(100);

			// The dialog runs the runnable and reports its dismissal to
			// viewControllerDidFinishPresentation; the default runnable keeps the screen on and
			// starts the first group.
			progressDialog.showWithRunnable(((preparationRunnable == null) ? new Runnable() {
				@Override
				public void run() {
					RtLogger.debug("RP-RealTimes", "Keep Screen -> ON");
					progressDialog.getView().setKeepScreenOn(true);
					resolveNextGroup();
				}
			} : preparationRunnable), this);
		} else {
			resolveNextGroup();
		}
	}

	/**
	 * Builds a MediaItem for a video cached under the group's signature, reading duration and size
	 * from the file with MediaMetadataRetriever. Any failure, such as a missing metadata value
	 * that makes parsing throw, deletes the cached asset and returns null so the group is encoded
	 * again. Also sets the artworkFile field.
	 */
	private MediaItem loadSavedVideoItem(final RealTimesGroup realTimesGroup) {
		String groupSignature = realTimesGroup.getSignature();
		File savedRealTimesVideo = AssetCacheManager.getInstance().getAssetIfExists(groupSignature);
		MediaItem newSavedMediaItem = null;
		String savedRtGPID = null;
		if (null != savedRealTimesVideo) {
			Device storageDevice = getStorageDevice();
			savedRtGPID = realTimesGroup.getGPIDForSavedRealTimes();
			try {
				long durationMs = 0;
				int videoHeight = 0;
				int videoWidth = 0;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(savedRealTimesVideo.getAbsolutePath());
				durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				videoHeight = Integer.parseInt(retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				URL assetURL = URL.fromFile(savedRealTimesVideo);
				newSavedMediaItem = new MediaItem();
				newSavedMediaItem.setDeviceID(storageDevice.getKey());
				newSavedMediaItem.setLibraryInsertionDate(new Date());
				newSavedMediaItem.setAssetURL(assetURL);
				newSavedMediaItem.setReleaseDate(computeReleaseDate(realTimesGroup));
				newSavedMediaItem.setTitle(customTitle == null ? realTimesGroup.getTitle() : customTitle);
				newSavedMediaItem.setLocationName(realTimesGroup.getLocationName());
				newSavedMediaItem.setFileName(assetURL.getExtension());

				// Set the RT Artwork file
				File savedRealTimesThumbBaseDir = StorageHelper.getInstance().ensureNoMediaDir();
				String thumbName = PathUtils.replaceExtension(newSavedMediaItem.getFileName().replace('.', '_'), "jpg");
				artworkFile = new File(savedRealTimesThumbBaseDir, thumbName);
				newSavedMediaItem.setArtworkURL(URL.fromFile(artworkFile));
				newSavedMediaItem.setLocalFileOrigin(256);
				newSavedMediaItem.setLocalFileLocation(129);
				newSavedMediaItem.setMediaType(16384);
				newSavedMediaItem.setAssetSource("realtimes_android");
				newSavedMediaItem.setFileSize(savedRealTimesVideo.length());
				newSavedMediaItem.setGlobalPersistentID(savedRtGPID);
				newSavedMediaItem.setVideoWidth(videoWidth);
				newSavedMediaItem.setVideoHeight(videoHeight);
				newSavedMediaItem.setVideoCodecs(1);
				newSavedMediaItem.setAudioCodecs(1);
				newSavedMediaItem.setContainerFileType(1);
				// Milliseconds to seconds: 6500 becomes 6.5.
				newSavedMediaItem.setPlaybackDuration(((double) durationMs / 1000));
			} catch (Exception e) {
				newSavedMediaItem = null;
				AssetCacheManager.getInstance().deleteAsset(groupSignature);
				e.printStackTrace();
			}
		}
		return newSavedMediaItem;
	}

	/**
	 * Maps a step's own 0 to 1 progress onto the 0 to 100 bar. With weights 0.2, 0.5 and 0.3, step
	 * 1 at 0.5 gives 0.2 + 0.25 = 0.45, shown as 45 when progressOffset is 0. Calls less than or
	 * equal to 100 ms after the last shown update are dropped.
	 */
	protected void updateProgress(int step, double progress) {
		// update the progress bar in intervals of more than 100 milliseconds
		long now = System.currentTimeMillis();
		long nextTime = lastProgressTime;

		nextTime += 100;

		boolean doUpdate = (now > nextTime);

		if (lastProgress == 0 && progress == 1 && lastStep == step) {
			// the step was skipped: spread its weight over the remaining steps
			int nextStep = step + 1;
			// For step 0 with weights 0.2, 0.5, 0.3 the 0.2 is split in two, giving 0, 0.6, 0.4;
			// for step 2 the loop runs zero times and only that weight is cleared.
			int count = 3 - nextStep;
			double extra = currentWeights.weights[step];
			double delta = extra / (double) count;

			for (int i = 0; i < count; i++) {
				currentWeights.weights[i + nextStep] += delta;
			}

			currentWeights.weights[step] = 0.0;
			// The bar stays put on this call because the weights just changed.
			doUpdate = false;
		}

		lastProgress = progress;
		lastStep = step;

		if (doUpdate) {
			if (currentWeights != null) {
				double total = 0.0;

				for (int i = 0; i < step; i++) {
					total += currentWeights.weights[i];
				}

				progress = total + (currentWeights.weights[step] * progress);
			}

			progress += progressOffset;
			lastProgressTime = now;

			final ProgressDialogController dialog = progressDialog;

			if (dialog != null) {
				// The cast truncates, so 0.459 shows as 45.
				dialog.setProgress((int) (progress * 100));
			}
		}
	}

	/**
	 * Chooses the encoder's output and thumbnail files, removes stale ones, and starts an
	 * EncoderController that reports back through onStartPosition, onProgress and onFinished.
	 */
	private void startExportOfComposition(final Composition composition, boolean withWatermark, long postrollDuration) {
		RtLogger.debug("RP-RealTimes", "startExportOfComposition: " + composition);

		currentComposition = composition;
		currentDurationMs = 0;

		File savedRealTimesThumbBaseDir = StorageHelper.getInstance().ensureNoMediaDir();
		if (cacheOnly) {
			cacheKey = buildExportFileName(currentGroup);
			// The cached slot taken here is handed back with restoreAsset in
			// finishCurrentComposition.
			exportFile = AssetCacheManager.getInstance().removeAsset(cacheKey, -1L);
			artworkFile = new File(savedRealTimesThumbBaseDir, PathUtils.replaceExtension(exportFile.getName()
					.replace('.', '_'), "jpg"));
		} else {
			// The final name is built from the group's end date and a free index; the encoder
			// writes to the tmp-extension variant until the result is imported.
			outputFileName = buildFileNamePrefix(currentGroup, ".mp4") + ".mp4";

			File exportFolder = getExportFolder();
			exportFile = new File(exportFolder, PathUtils.replaceExtension(outputFileName, "tmp"));
			if (exportFile.exists()) {
				exportFile.delete();
			}

			artworkFile = new File(savedRealTimesThumbBaseDir, PathUtils.replaceExtension(outputFileName.replace('.',
					'_'), "jpg"));
		}
		// clear if saved rt thumb is present already
		if (artworkFile.exists()) {
			artworkFile.delete();
		}
		exporter = new EncoderController(currentComposition, exportFile, artworkFile, this, activityRef.get());
		exporter.setEnabled(withWatermark);

		if (withWatermark) {
			AppConfig appConfig = AppConfigProvider.getAppConfig();

			// forceBottomWatermark overrides the configured watermark position.
			exporter.setWatermark(appConfig.getPartnerName(), postrollDuration, (forceBottomWatermark ? StoryPlayer.StoryWatermarkPosition.BOTTOM_CENTER : appConfig.getWatermarkPosition()));
		}

		exporter.start();
	}

	/**
	 * Joins the default category, the end date as yyyy_MM_dd and the signature of currentGroup
	 * with underscores and adds .mp4; Locale.US keeps the digits ASCII on any device locale.
	 */
	public String buildExportFileName(RealTimesGroup group) {
		String category = AppConfigProvider.getAppConfig().getDefaultCategory();
		Date earliestDate = group.getEndDate();
		SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
		String targetFileName = category + "_" + fileNameDateFormat.format(earliestDate) + "_"
				+ currentGroup.getSignature() + ".mp4";

		return targetFileName;
	}

	/**
	 * Closes out currentGroup whether it finished, failed or was cancelled: returns a cached
	 * asset, builds and imports the MediaItem on success, lists the group as failed when lastError
	 * is set, stops the encoder and deletes the temporary file. Called by resolveNextGroup before
	 * each next group and with cancelled set on suspension or dialog cancellation.
	 */
	protected void finishCurrentComposition(boolean cancelled) {

		boolean completedOK = ((lastError == null) && !cancelled);
		MediaItem item = null;
		File outputFile = getOutputFile();
		RealTimesGroup currentFinishedExportGroup = currentGroup;

		if (null != outputFile) {
			currentFileSize = outputFile.length();
			if (cacheOnly && cacheKey != null) {
				try {
					// completedOK tells the cache whether to keep the written asset; a throw here
					// turns the group into a failure.
					AssetCacheManager.getInstance().restoreAsset(cacheKey, completedOK);
				} catch (Throwable e) {
					completedOK = false;
					lastError = e;
					RtLogger.error("RP-RealTimes", "ACM endCachingAsset failed with error " + e);
				}
			}
		}

		if (completedOK) {
			boolean importAsset = !cacheOnly;

			try {
				LocalDevice device = getStorageDevice();

				item = createMediaItem(exportFile, device);

				// Incremented after createMediaItem, so a group's first video gets the release
				// date offset 1 ms and later ones count up.
				currentFinishedExportGroup.setNumberOfCreatedVideos(currentFinishedExportGroup.getNumberOfCreatedVideos() + 1);

				// Only non-cache exports enter the device library; cached ones are tracked only
				// when the group's items are external.
				if (importAsset) {
					device.importItem(item, exportFile);
					EventTracker.getInstance().trackRealTimePublished(item);
				} else if (IMPUtil.areExternalItems(currentFinishedExportGroup.getItems())) {
					EventTracker.getInstance().trackRealTimePublished(item);
				}

				exportedItems.add(item);
			} catch (Exception e) {
				completedOK = false;
				lastError = e;
				e.printStackTrace();
			}
		}

		RtLogger.debug("RP-RealTimes", "finishExportOfCurrentComposition: " + lastError + " / " + cancelled);

		// lastError may also come from the resolve or encode callbacks for this group.
		if (lastError != null) {
			failedGroups.add(currentFinishedExportGroup);
		}

		if (exporter != null) {
			exporter.stopEncoder(true);
			exporter = null;
		}

		if (exportFile != null && !cacheOnly) {
			// delete temp file, unless we are in the RT cache
			exportFile.delete();
		}
	}

	/**
	 * Writes src with the group's metadata to trg through VideoMetadataEditor; the release date
	 * comes from computeReleaseDate when the configuration requires a network, else it is now. Any
	 * exception is logged and returns false.
	 */
	private boolean updateVideoMetadata(File src, File trg) {
		boolean success = true;

		try {
			VideoMetadataEditor updater = new VideoMetadataEditor(src.getCanonicalPath());

			Date releaseDate = null;

			if (AppConfigProvider.getAppConfig().isNetworkRequired()) {
				releaseDate = computeReleaseDate(currentGroup);
			} else {
				releaseDate = new Date();
			}

			updater.updateMetadata(currentGroup, releaseDate, trg.getCanonicalPath());
		} catch (Exception e) {
			RtLogger.error("RP-RealTimes", "Failed to update story video file metadata!" + e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Example: release time T with two videos already created gives T - 1000 + 3, that is T - 997.
	 */
	private Date computeReleaseDate(RealTimesGroup currentExportingGroup) {
		Date endDate = currentExportingGroup.getReleaseDate();
		long newTime = endDate.getTime() - 1000;

		// offset by the number of created videos so that each saved video gets a distinct date
		newTime += currentExportingGroup.getNumberOfCreatedVideos() + 1;

		return new Date(newTime);
	}

	/**
	 * The finally clears the listener even when it throws, so each registration is called at most
	 * once; its exception is only printed.
	 */
	private void notifyListener(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups,
			final Throwable lastError, final boolean cancelled) {

		if (completionListener != null) {
			try {
				completionListener.onExportFinished(this, exportedItems, failedGroups, lastError, cancelled);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				completionListener = null;
			}
		}
	}

	/**
	 * Dismissal clears the completion flag and then notifies the listener with the values captured
	 * here.
	 */
	private void showConnectionErrorAlert(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups,
			final Throwable lastError, final boolean cancelled) {
		int errorMessageID = R.string.realtimes_prep_encode_fail;

		final ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int status) {

				releaseCompletionLock();

				notifyListener(exportedItems, failedGroups, lastError, cancelled);
			}
		};

		AlertDialogController.showAlertFromResources(R.string.realtimes_inadequate_connection_title, errorMessageID,
				R.string.ok, completionHandler);
	}

	/**
	 * Offers retry or cancel; status 1 runs exportRealTimes again for currentGroup with the same
	 * cache mode and the listener, still set since notifyListener has not run. Without a live
	 * activity nothing is shown.
	 */
	private void showSaveFailedAlert(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups,
			final Throwable lastError, final boolean cancelled) {
		Activity activity = activityRef.get();

		if (activity == null) {
			return;
		}

		String title = null;

		if (failedGroups.size() != 0) {
			title = failedGroups.get(0).getTitle();
		} else {
			if (customTitle != null) {
				title = customTitle;
			} else {
				customTitle = "your story";
			}
		}

		final ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int status) {

				releaseCompletionLock();
				if (status == 1) {
					// retry saving the story
					exportRealTimes(currentGroup, cacheOnly, completionListener);
				}
				// cancel callback
				else {
					notifyListener(exportedItems, failedGroups, lastError, cancelled);
				}
			}
		};

		AlertDialogController.showListAlert(activity.getString(R.string.save_failed),
				String.format(activity.getString(R.string.saving_not_completed), title),
				activity.getString(R.string.retry), activity.getString(R.string.cancel), null, completionHandler);
	}

	/**
	 * Encoding is step 1; reporting 0 here primes the skipped-step check.
	 */
	@Override
	public void onStartPosition(long startMs) {
		updateProgress(1, 0.0);
	}

	@Override
	public void onProgress(long processedMs, long totalMs) {
		// Clamps the ratio into 0 to 1, so 3000 of 6000 gives 0.5; a non-positive total reports 0.
		updateProgress(1, totalMs > 0 ? Math.max(Math.min((double) processedMs / totalMs, 1), 0) : 0);
	}

	@Override
	public void onFinished(final EncoderController.EncodeResult finishResult, final Throwable error) {
		finalizeMetadataFile();

		AppSession.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RtLogger.error("RP-RealTimes", "Exporting story - completed");
				if (error != null) {
					RtLogger.error("RP-RealTimes",
							"onCompleted: " + error + "/ " + currentGroup);

					lastError = error;
					failedGroups.add(currentGroup);
				} else {
					currentDurationMs = finishResult.getOutputDuration();
				}

				resolveNextGroup();
			}
		});
	}

	/**
	 * Produces realtime_ plus the end date as yyyy_MM_dd and an underscore, followed by the next
	 * free index IMPUtil finds for that prefix and format in the export folder.
	 */
	private String buildFileNamePrefix(RealTimesGroup now, String format) {
		String namePart1 = "";

		Date earliestDate = now.getEndDate();
		SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("'realtime_'yyyy_MM_dd", Locale.US);
		namePart1 += fileNameDateFormat.format(earliestDate);
		namePart1 += "_";

		String namePart2 = buildUniqueName(namePart1, format);

		return namePart1 + namePart2;
	}

	private String buildUniqueName(String prefix, String format) {
		int i = IMPUtil.nextNumberedIndex(prefix, format, getExportFolder());

		return "" + i;
	}

	/**
	 * Builds the library entry: final file URL, release date from computeReleaseDate, size of the
	 * encoder's file, dimensions from the composition profile and duration in seconds. Location is
	 * copied from the theme's first media item; failing that is only logged.
	 */
	private MediaItem createMediaItem(File tmpFile, LocalDevice device) throws IOException {
		String savedRtGPID = currentGroup.getGPIDForSavedRealTimes( currentComposition);
		URL assetURL = URL.fromFile(getOutputFile());
		MediaItem item = null;

		item = new MediaItem();
		item.setDeviceID(device.getKey());
		item.setLibraryInsertionDate(new Date());
		item.setAssetURL(assetURL);
		Date releaseDate = computeReleaseDate(currentGroup);
		item.setReleaseDate(releaseDate);
		item.setTitle(customTitle == null ? currentGroup.getTitle() : customTitle);
		item.setFileName(assetURL.getExtension());
		// Set RT location onto saved MI
		RtLogger.verbose("RP-RealTimes", "Setting location onto saved object");
		MediaItem firstItem = currentGroup.getTheme().getFirstMediaItem();
		if (null != firstItem) {
			try {
				item.copyLocationFrom(firstItem, true);
				RtLogger.verbose("RP-RealTimes", "Setting location onto saved object - SUCCESS - took data from MI: " + firstItem.getAssetURL());
			} catch (Exception e) {
				RtLogger.error("RP-RealTimes", "Error setting geo location for saved story " + e.getMessage());
			}
		} else {
			RtLogger.error("RP-RealTimes", "Error determining first item in the story");
		}
		if (null != artworkFile) {
			item.setArtworkURL(URL.fromFile(artworkFile));
		}

		item.setLocalFileOrigin(256);
		item.setLocalFileLocation(129);
		item.setMediaType(16384);
		item.setAssetSource("realtimes_android");
		item.setFileSize(tmpFile.length());
		item.setGlobalPersistentID(savedRtGPID);
		item.setVideoWidth(currentComposition.getProfile().getWidth());
		item.setVideoHeight(currentComposition.getProfile().getHeight());
		item.setVideoCodecs(1);
		item.setAudioCodecs(1);
		item.setContainerFileType(1);
		item.setPlaybackDuration((currentDurationMs / (double) 1000));
		item.setPlayCount(1);
		return item;
	}

	/**
	 * Moves the encoder output to a .tmp-suffixed sibling and writes the updated copy back under
	 * the original name; on success the sibling is deleted, otherwise any partial output is
	 * removed and the sibling renamed back so the unmodified video remains. Does nothing when the
	 * encoder produced no file.
	 */
	private void finalizeMetadataFile() {
		if (!exportFile.exists()) {
			return;
		}

		File tmpFile = new File(exportFile.getAbsolutePath() + ".tmp");

		exportFile.renameTo(tmpFile);

		boolean updated = updateVideoMetadata(tmpFile, exportFile);

		if (updated) {
			tmpFile.delete( );
			RtLogger.error("RP-RealTimes", "Exporting story - metadata updated");
		} else {
			RtLogger.error("RP-RealTimes", "Exporting story - metadata not updated");

			if (exportFile.getAbsoluteFile().exists()) {
				exportFile.delete();
			}

			tmpFile.renameTo(exportFile);
			RtLogger.error("RP-RealTimes", "Exporting story - original restored");
		}
	}

	@Override
	public void handleNotification(String notificationName, Object notificationTarget,
			Object notificationParameters) {
		// The group is closed as cancelled; dismissing the dialog with 0 routes cancellation
		// through viewControllerDidFinishPresentation, otherwise the listener is told directly.
		if (notificationName.equals("app.suspending")) {
			finishCurrentComposition(true);
			if (progressDialog != null) {
				progressDialog.dismiss(0);
			} else {
				notifyCancelled();
			}
		}
	}

	@Override
	public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group,
			final Composition composition, final Throwable error) {
		// On the UI thread, a resolve error lists the group as failed and continues with the next
		// one; otherwise the watermark is decided and encoding starts.
		AppSession.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (error != null) {
					RtLogger.error("RP-RealTimes",
							"realTimesGroupDidResolvePlayableComposition: " + error);

					lastError = error;
					failedGroups.add(group);

					resolveNextGroup();
				} else {
					AppConfig appConfig = AppConfigProvider.getAppConfig();
					boolean flag = appConfig.isWatermarkEnabled();
					Theme theme = group.getTheme();
					// A watermark applies only when the configuration enables it, and a locked
					// theme never gets one.
					if (flag) {
						if (theme.isLocked( )) {
							flag = false;
						} else if (group.getPremiumFlag( )) {
							// watermark is a per-theme option
							flag = theme.hasWatermark( );
						} else {
							// watermark is a global option
							flag = IMPUtil.isWatermarkEnabled();
						}
					}
					long postrollDuration = theme.getPostrollDuration();

					startExportOfComposition(composition, flag, postrollDuration);
				}
			}
		});
	}

	@Override
	public void realTimesGroupDidUpdateProgress(RealTimesGroup group, int msgID, float progress) {
		// Resolve progress is step 0; msgID is not used.
		updateProgress(0, progress);
	}

	@Override
	public void viewControllerDidFinishPresentation(final ViewController viewController,
			final int completionResultCode) {
		RtLogger.debug("RP-RealTimes", "Keep Screen -> OFF");
		AppSession.getInstance().runOnUiThread(new Runnable( ) {
			public void run( ) {
				viewController.getView( ).setKeepScreenOn(false);
			}
		});

		// Result 0 means the dialog was cancelled; any other result, such as the 1 from
		// finishExport, completes normally.
		if (completionResultCode == 0) {
			finishCurrentComposition(true);

			notifyCancelled();
		} else {
			completeExport();
		}
	}

	private void invokeCompletionHandler(List<MediaItem> exportedItems, List<RealTimesGroup> failedGroups,
			Throwable error, boolean cancelled) {
		// Single exit of every run. Uncancelled runs with failed groups or an error show an alert
		// through handleExportError before the listener is told; all others notify it directly.
		NotificationCenter.getInstance().removeObserver(this, "app.suspending");

		if (!GalleryViewController.isPresentationActive()) {
			NotificationCenter.getInstance().postNotification("app.resume.background.activity", null,
					this);
			CompositionEngine.releaseWakeLock(wakeLock);
		}

		RtLogger.debug("RP-RealTimes",
				"invokeCompletionHandler: " + exportedItems.size() + "/" + failedGroups.size() + "/" + error + "/ "
						+ cancelled);

		if ((failedGroups.size() > 0 || error != null) && !cancelled) {
			handleExportError(exportedItems, failedGroups, error, cancelled);
		} else {
			notifyListener(exportedItems, failedGroups, error, cancelled);
		}
	}

	protected void notifyCancelled() {
		invokeCompletionHandler(exportedItems, failedGroups, null, true);
	}

	protected void finishExport() {
		// Dismissing with 1 makes completion run from viewControllerDidFinishPresentation after
		// the dialog closes.
		if (progressDialog != null) {
			progressDialog.dismiss(1);
		} else {
			completeExport();
		}
	}

	protected void completeExport() {
		invokeCompletionHandler(exportedItems, failedGroups, lastError, false);
	}

	private boolean acquireCompletionLock() {
		synchronized (lock) {
			if (completing) {
				completing = true;
			}

			return true;
		}
	}

	private void releaseCompletionLock() {
		synchronized (lock) {
			// Cleared by each alert's handler before the listener runs.
			completing = false;
		}
	}

	/**
	 * Shows the alert matching the export error; the listener is notified once the alert is dismissed.
	 */
	private void handleExportError(List<MediaItem> exportedItems, List<RealTimesGroup> failedGroups, Throwable lastError,
			boolean cancelled) {
		if (!acquireCompletionLock()) {
			return;
		}

		// Storage-low errors get their own alert; other errors get the retryable save-failed alert
		// when exports are saved to video, and the connection alert otherwise.
		if (AppConfigProvider.getAppConfig().savesRealtimesExportsToVideo()) {
			if (lastError instanceof NotEnoughStorageException) {
				showStorageLowAlert(exportedItems, failedGroups, lastError, cancelled, true);
			} else {
				showSaveFailedAlert(exportedItems, failedGroups, lastError, cancelled);
			}
		} else if (lastError instanceof NotEnoughStorageException) {
			showStorageLowAlert(exportedItems, failedGroups, lastError, cancelled, false);
		} else {
			showConnectionErrorAlert(exportedItems, failedGroups, lastError, cancelled);
		}
	}

	private void showStorageLowAlert(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups,
			final Throwable error, final boolean cancelled, boolean saving) {
		final Activity activity = activityRef.get();

		if (activity == null) {
			return;
		}

		int titleId = R.string.device_storage_low;
		// With a known output size the message includes it; without one, saving selects the short
		// save text and otherwise the creation text. The device word depends on whether
		// DeviceClassifier reports a phone.
		boolean noSize = (currentFileSize == 0);
		String deviceTerm = activity.getString((DeviceClassifier.getInstance().isPhone() ? R.string.phone
				: R.string.device));
		String message;
		if (noSize) {
			if (saving) {
				message = String.format(activity.getString(R.string.device_storage_low_save_short), deviceTerm);
			} else {
				message = String.format(activity.getString(R.string.device_storage_low_creation_details), deviceTerm);
			}
		} else {
			message = String.format(activity.getString(R.string.device_storage_low_save_details), deviceTerm,
					ViewUtils.formatSize(currentFileSize, 1.048576E06));
		}

		final ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int status) {

				releaseCompletionLock();

				notifyListener(exportedItems, failedGroups, error, cancelled);
			}
		};

		AlertDialogController.showAlertWithTitleResource(titleId, message, R.string.ok, completionHandler);
	}
}
