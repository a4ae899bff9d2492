/*
 * Holds the settings of one story (title, audio choice, durations, transitions, filter, preroll
 * background, scene selections), converts them to and from ThemeProxy, and turns them into a
 * Composition on a worker thread. prepareAsync runs a fixed sequence: progress weights, scene
 * selection (restore, full or automatic), audio segment, AssetCacheManager caching, scene
 * limiting, then composition and completion callbacks. mRandomSeed picks the selection mode (0
 * manual, 1 full, 2 and up automatic) and also seeds shuffles and the transition variant. The
 * planner, photo selector and cache manager report progress through the three onProgress
 * overloads, which updateProgress maps to phases 0 to 2 and folds into one weighted fraction.
 * Transient fields hold the per-preparation bookkeeping, so a deserialized theme has none of it.
 */
package com.altarel.IMP.realtimes;

import android.app.Activity;
import android.content.ContentResolver;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryFetchListener;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.text.FontResolver;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import app.curation.ResultCache;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The Theme class defines properties that customize the way a story is rendered,
 * such as the type of transitions between scenes, and the audio properties. This
 * class can be serialized and deserialized so that story settings can be persisted.
 * 
 * This class also implements storyboard composition logic, aka.. the methods used
 * to convert the raw data from user's selections into composition segments and
 * segment instructions. 
 */ 
public class Theme implements Serializable, AssetCacheManager.ProgressListener, 
		VideoSegmentPlanner.ProgressListener, PhotoSegmentSelector.PhotoProgressListener {
	
	private static final long serialVersionUID = 1L;
	
    /**
     * Read once when the class is initialized; createBackgroundSegment resets mBackgroundColor to
     * this whenever it has to pick a new background scene.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = PlaceholderCache.getPrerollBackgroundColor();
    public static final int DEFAULT_PREROLL_TEXT_COLOR = PlaceholderCache.getTitleOnDarkColor();
	
	/**
	 * Class-wide caches shared by every Theme, filled lazily from the app config by the
	 * getDefault* getters and dropped together by clearCachedLists.
	 */
	private static List<Integer> cachedAudioArtworkIds;
	private static List<String> cachedAudioGpids;
	private static List<String> cachedAudioArtists;
	private static List<String> cachedAudioTitles;
	
	/**
	 * Mirrors AudioAssetTypeProxy's constants one to one so the persisted proxy form and this enum
	 * convert both ways.
	 */
	public enum AudioAssetType {
		ASSET_TYPE_MUSIC,
		ASSET_TYPE_FEATURED_TRACK,
		ASSET_TYPE_NARRATION,
		ASSET_TYPE_VIDEO,
		ASSET_TYPE_BUNDLED_TRACK,
		ASSET_TYPE_LOCAL_TRACK;

		/**
		 * A null proxy, or a value with no case of its own, maps to ASSET_TYPE_BUNDLED_TRACK; the
		 * default label falls through into the bundled case.
		 */
		public static AudioAssetType fromProxy(AudioAssetTypeProxy assetType) {
			if (assetType == null) {
				return ASSET_TYPE_BUNDLED_TRACK;
			}
			// The case labels are the proxy's nested enum constants, which a switch on an enum
			// value names without qualification.
			switch (assetType.getValue()) {
				case ASSET_TYPE_FEATURED_TRACK:
					return ASSET_TYPE_FEATURED_TRACK;
				case ASSET_TYPE_LOCAL_TRACK:
					return ASSET_TYPE_LOCAL_TRACK;
				case ASSET_TYPE_MUSIC:
					return ASSET_TYPE_MUSIC;
				case ASSET_TYPE_NARRATION:
					return ASSET_TYPE_NARRATION;
				case ASSET_TYPE_VIDEO:
					return ASSET_TYPE_VIDEO;
				default:
				case ASSET_TYPE_BUNDLED_TRACK:
					return ASSET_TYPE_BUNDLED_TRACK;
			}
		}

		/**
		 * Builds a new proxy object on every call; unmatched values fall through to the
		 * bundled-track proxy, as in fromProxy.
		 */
		public AudioAssetTypeProxy toProxy() {
			switch (this) {
				case ASSET_TYPE_FEATURED_TRACK:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
				case ASSET_TYPE_LOCAL_TRACK:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
				case ASSET_TYPE_MUSIC:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_MUSIC);
				case ASSET_TYPE_NARRATION:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_NARRATION);
				case ASSET_TYPE_VIDEO:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_VIDEO);
				default:
				case ASSET_TYPE_BUNDLED_TRACK:
					return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
			}
		}
	}

	public enum BackgroundType {
		ITEM, COLOR, DEFAULT
	}

	// --------------------------------------------------------------------------------------
	// Theme and story properties
    private String mPresentationTitle = "";
    private String mPresentationDescription = "";
    private TextAlignment titleAlignment = TextAlignment.CENTER;
    /**
     * Stored as a font id; createProxy turns it into a FontResolver index and createFromProxy
     * turns the index back into an id.
     */
    private int titleFontId = 0;
    /**
     * Zero turns off scene trimming: shouldTrimScenes and computeSceneCountOverflow both bail out
     * when this is 0.
     */
    private long mMinSceneDuration = 0;
    /**
     * Zero means "use the default"; getPrerollDuration substitutes 3500 ms when the preroll is
     * included.
     */
    private long mPrerollDuration = 0;
    /**
     * Zero means "use the default"; getPostrollDuration substitutes 4000 ms when the postroll is
     * included.
     */
    private long mPostrollDuration = 0;
    /**
     * Passed as the source start time of the postroll VideoSegment that makeComposition2 appends.
     */
    private long mPostrollStartTime = 0;
    private boolean mIncludePreroll = true;
    private boolean mIncludePostroll = true;
    /**
     * Only takes effect together with a non-zero target and minimum scene duration (see
     * shouldTrimScenes); it also makes the first instruction's intro last the full preroll instead
     * of 500 ms.
     */
    private boolean mTrimStoryToEqualScenesLength = false;
    private BackgroundType mBackgroundType = BackgroundType.DEFAULT;
    /**
     * The background scene is identified by this GPID plus mBackgroundItemStartTime;
     * findSelectionByGpid needs both to match.
     */
    private String mBackgroundItemGPID = null;
    private long mBackgroundItemStartTime = 0;
    private int mBackgroundColor = 0;
    private int mPreRollTitleTextColor = 0;
    /**
     * -1 means no composition has been built; transient, so it is lost on deserialization, but the
     * copy constructor carries it over.
     */
    private transient long mCompositionId = -1;
    /**
     * When true, the background becomes a blank photo segment, the caching estimate is skipped and
     * AssetCacheManager.prepare is told to produce a dummy result.
     */
    private boolean mGenerateDummyComposition = false;
    /**
     * Counts successful completions delivered by notifyCompletion; failures do not increment it.
     */
    private transient int mCompletionCount = 0;

    /**
     * Decides how mAudioGpid is resolved: ASSET_TYPE_VIDEO gives the audio segment a real duration
     * and makes it part of the cached segments, other types leave the duration at 0.
     */
    private AudioAssetType mAudioAssetType;
	private String mAudioGpid;
	private String mVoiceNarrationGpid;
	private String mAudioFromVideoGpid;
    /**
     * Reset to 0 by every setAudioGpid call, so it must be set after choosing the track.
     */
    private int mAudioStartTime;

	// GPIDs of the one-time purchased featured tracks
	private List<String> mOneTimePurchasedFeaturedAudioGPIDs;
	/**
	 * Ordered list of scenes, each a Segment plus a selected flag. Null means no selection has
	 * been made yet, which differs from an empty list for hasSceneSelections and
	 * sceneSelectionsEqual.
	 */
	private List<SceneSelection> mSceneSelectionList;

	// Default to automatic selection mode
	private long mRandomSeed = 2;
	/**
	 * Milliseconds; 0 means no target in the trimming and clipping checks. The constructor
	 * overwrites this config default with the initial target duration.
	 */
	private long mTargetDuration = getDefaultTargetDuration();
    /**
     * Uniform scene length computed by fitSceneDurations and written into every kept segment.
     */
    private long mTargetSceneDuration;

	// Default to cross fades
	private RealTimesTransition mTransitionType
        = RealTimesTransition.BLEND;
    /**
     * Takes mTransitionType's initial value here but is set independently afterwards;
     * mTransitionType drives the cut or cross-fade instructions, while this one is handed to
     * Composition.addTransition.
     */
    private RealTimesTransition mRealTransitionType = mTransitionType;

	private RealTimesFilter mFilterType = RealTimesFilter.ORIGINAL;

	// Default to changing tracks on remix
	private boolean mIsTrackChangedOnRemix = true;
	/**
	 * Within this class the remix flags are only copied, compared and written to the proxy.
	 */
	private boolean mIsSceneOrderShuffledOnRemix = false;

	// Default to true
    private boolean mHasWatermark = true;

    // Processing and readiness state of the preparation
	private transient boolean mIsProcessing;
    /**
     * Set to true by initProgressWeights and cleared by loadMediaItemsFor when a saved segment
     * cannot be found; makeComposition2 passes it to Composition.setEnabled.
     */
    private transient boolean mIsReady;

    // Whether the theme is locked
    private transient boolean mIsLocked = false;

	// --------------------------------------------------------------------------------------
	// Theme composition bookkeeping data
    private transient Composition mComposition;
	/**
	 * Installed by initProgressWeights at the start of each preparation; updateProgress skips the
	 * callback while it is null.
	 */
	private transient ProgressListener mProgressListener;
	/**
	 * Built by obtainAudio2; passed to the composition builder, and to AssetCacheManager only for
	 * ASSET_TYPE_VIDEO.
	 */
	private transient AudioSegment mAudioSegment;
    /**
     * Segments of a saved story whose media could not be found; created and cleared by
     * restoreSceneSelections, filled by loadMediaItemsFor, and filtered out by
     * getAvailableSelections.
     */
    private transient HashSet<Segment> mUnavailableSegments;
	/**
	 * User-created segments kept aside by moveSceneSelectionsToPending and consumed once by
	 * takePendingSegments during the next automatic selection.
	 */
	private transient List<Segment> mPendingSegments;
    /**
     * Error reported by the cache preparation; notifyCompletion hands it to the listener with the
     * composition and then clears it.
     */
    private Throwable mAcmThrowable;

    // Cached progress values for smooth progress reports
	private float mVideoAnalysisProgressWeight;
	private float mPhotoAnalysisProgressWeight;
	private float mCachingProgresssWeight;
	private float mCurrentProgress;
	/**
	 * Time of the last report that reached the listener; updateProgress uses it to drop updates
	 * that come less than 100 ms apart.
	 */
	private long mLastProgressUpdateTime;

	// --------------------------------------------------------------------------------------
	/**
	 * Creates a theme object with these defaults:
	 * - automatic selection mode
	 * - cross-fades between scenes
	 */
	public Theme() {
        // Default audio is applied first so mAudioGpid and mAudioAssetType are set before anything
        // reads them, and the config's initial target replaces the field initializer's default.
        applyDefaultAudio(this);
        setTargetDuration(AppConfigProvider.getAppConfig().getInitialTargetDuration());
	}

	// --------------------------------------------------------------------------------------
	@Override
	public void onProgress(AssetCacheManager manager, float fraction) {
		// Cache progress is phase 2, the last band before completion.
		updateProgress(2, fraction);
	}

    // --------------------------------------------------------------------------------------
    public void cancelPreparation() {
        RtLogger.warn("RP-RealTimes", "Cancelling preparation of assets");
        // Goes to the AssetCacheManager singleton, so it stops whatever that manager is preparing,
        // not only this theme's work; the preparation thread itself is not stopped here.
        AssetCacheManager.getInstance().cancel();
    }

    // --------------------------------------------------------------------------------------
    private List<Segment> getAudioSegmentList() {
        // Only audio taken from a video has to be cached; every other audio type yields an empty
        // list.
        List<Segment> audioEntities = new ArrayList<>();
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            audioEntities.add(mAudioSegment);
        }
        return audioEntities;
    }

    // --------------------------------------------------------------------------------------
    private List<Segment> getSelectedSegments() {

        // Keeps list order and skips scenes without media even when selected; requires
        // mSceneSelectionList to be non-null.
        List<Segment> segmentList = new ArrayList<>();
        for (SceneSelection selection : mSceneSelectionList) {
            if (selection.isSelected() && selection.hasSegmentMedia()) {
                segmentList.add(selection.getSegment());
            }
        }

        return segmentList;
    }

    private boolean isFullSelectionMode() {
        // Seed 1 means every item becomes a selected scene, sorted by timestamp (see
        // doFullSelection).
        return mRandomSeed == 1;
    }

    private boolean isManualSelectionMode() {
        // Seed 0 means the user's saved selection is used as is.
        return mRandomSeed == 0;
    }

    // --------------------------------------------------------------------------------------
    private List<Segment> takePendingSegments() {

        // Returns a copy and nulls the field, so pending segments are used by one automatic
        // selection only; the result is empty when nothing is pending.
        List<Segment> pendingSegments = new ArrayList<>();
        if (mPendingSegments != null) {
            pendingSegments.addAll(mPendingSegments);
            mPendingSegments = null;
        }

        return pendingSegments;
    }

    // --------------------------------------------------------------------------------------
    private void advanceRandomSeed() {
        // Keeps the parity of the seed but folds it into 2 or 3, so the next run stays automatic
        // and keeps its shuffle-or-sort choice: 7 becomes 3, 6 becomes 2, 2 stays 2.
        mRandomSeed = 2 + (mRandomSeed % 2);
    }

    // --------------------------------------------------------------------------------------
    /**
     * Sets the Audio GPID and Audio Type to default values.
     * @param theme the theme to set audio parameters
     */
    public static void applyDefaultAudio(Theme theme) {

        // The configured list must be non-empty since element 0 is read unconditionally. Only with
        // exactly one configured GPID is a bundled entry swapped for ThemeUtils' default track
        // and, if the result is not bundled, marked as a featured track; with several GPIDs the
        // first is used as a bundled track.
        List<String> gpids = getDefaultAudioGpids();
        String audioGpid  = gpids.get(0);
        AudioAssetType assetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        if (gpids.size() == 1) {
            if(ThemeUtils.isBundledTrack(audioGpid)) {
                audioGpid = ThemeUtils.getDefaultTrack().getGlobalPersistentID();
            }
            if(!ThemeUtils.isBundledTrack(audioGpid)) {
                assetType = AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
            }
        }
        // Goes through setAudioGpid, so the audio start time is reset to 0 as well.
        theme.setAudioGpid(audioGpid, assetType);
    }

    // --------------------------------------------------------------------------------------
	private Segment createBackgroundSegment() {

	    // Dummy mode skips thumbnail rendering and returns a blank photo segment with no URL and
	    // zero size that still lasts the preroll duration.
	    if (mGenerateDummyComposition) {
	        return new PhotoSegment(null, 0, 0, getPrerollDuration());
        }

		// Reuses the recorded background scene when it is still in the list. Otherwise the best
		// scene is picked and its GPID and start time are recorded, so later calls and
		// getBackgroundUrl find the same scene; with no scenes the GPID becomes null and the start
		// time 0.
		SceneSelection backgroundScene = findSelectionByGpid(mBackgroundItemGPID, mBackgroundItemStartTime);
		if (backgroundScene == null) {

            // Pick the background scene
            backgroundScene = pickBackgroundSelection();

            // Cache the updated gpid and photo start time
            Segment bestScene = (backgroundScene != null) ? backgroundScene.getSegment() : null;
            mBackgroundItemGPID = (bestScene != null) ? bestScene.getGlobalPersistentId() : null;
            mBackgroundItemStartTime = (bestScene != null) ? bestScene.getSourceStartTime() : 0;

            // Set the new default background color
			mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
		}

        // The URL may be null; createPhotoSegment still renders the title card and returns null
        // only if rendering fails.
        URL backgroundUrl = getSegmentUrl(backgroundScene);
        return createPhotoSegment(backgroundUrl);
	}

    // --------------------------------------------------------------------------------------
    /**
     * Deselects the disabled scenes when enough scenes are selected
     */
    private void limitSelectedScenes() {

        // Applies only in automatic mode (seed 2 or more). Scenes without media are collected, and
        // once at least 3 scenes with media are selected, all of them are deselected. Example: 4
        // selected with media and 2 without, so those 2 are deselected; with only 2 selected with
        // media nothing changes.
        if (getRandomSeed() < 2) {
            return;
        }

        // Count the enabled and selected scenes, track the disabled ones
        int enabledSelected = 0;
        List<SceneSelection> selections = new ArrayList<>();
        for (SceneSelection scene : mSceneSelectionList) {
            if (!scene.hasSegmentMedia()) {
                selections.add(scene);
            } else if (scene.isSelected()) {
                enabledSelected++;
            }
        }

        // If there are 3 or more enabled and selected, deselect the disabled ones
        if (enabledSelected >= 3) {
            for (SceneSelection selection : selections) {
                selection.setSelected(false);
            }
        }
    }

    // --------------------------------------------------------------------------------------
    private void runAcmPreparation() {

        // Runs on the preparation thread and blocks it until AssetCacheManager reports through the
        // listener, so the later steps see cached segments.
        long start = System.currentTimeMillis();
        // Gather all segments that have to be prepared by ACM
        List<Segment> preparedSegments = new ArrayList<>();
        preparedSegments.addAll(getSelectedSegments());
        preparedSegments.addAll(getAudioSegmentList());

        // Block the thread until the preparation completes
        final CountDownLatch latch = new CountDownLatch(1);
        // Cleared first so an error from an earlier run is not reported again.
        mAcmThrowable = null;
        // A bare Throwable serves as a holder the anonymous listener can write into, because it
        // can only capture effectively final locals; initCause stores the reported error and can
        // be set only once per Throwable.
        final Throwable holder = new Throwable();
        AssetCacheManager.PrepareListener listener = new AssetCacheManager.PrepareListener() {
            @Override
            public void onPrepared(AssetCacheManager source, List<Segment> preparedSegments,
                                   boolean audioFailed, Throwable throwable) {
                
                if (throwable != null) {
                    RtLogger.error("RP-RealTimes", "Error has occured during ACM prep!");
                    holder.initCause(throwable);
                }
                latch.countDown();
            }
        };
        // This theme is passed as the cache progress listener, so progress arrives through
        // onProgress as phase 2.
        AssetCacheManager.getInstance().prepare(preparedSegments,
                createTranscoderProfile(), this, listener, mGenerateDummyComposition);

        try {
            // If the wait is interrupted, the method carries on without the result, and the holder
            // may still be empty.
            latch.await();
        } catch (InterruptedException e ) {
            // Ignore
        }
        long duration = System.currentTimeMillis() - start;
        RtLogger.debug("RP-RealTimes", "Story preparation duration - doAcmStuff(): " + duration);
        
        // Cache errors are not thrown here; they reach the caller as the throwable argument of
        // CompletionListener.onComplete, next to a composition.
        if (holder.getCause() != null) {
            mAcmThrowable = holder.getCause();
        }
    }

    // --------------------------------------------------------------------------------------
	public static List<Integer> getDefaultAudioArtworkIds() {
		// Loaded on first call; every later call returns the same list object until
		// clearCachedLists, so callers share it. There is no synchronization around the lazy load.
		if (cachedAudioArtworkIds == null) {
		    // Lazy load the config ids		    
		    cachedAudioArtworkIds =  AppConfigProvider.getAppConfig().getDefaultAudioArtworkIds();
		}
		return cachedAudioArtworkIds;
	}

    // --------------------------------------------------------------------------------------
    public static List<String> getDefaultAudioGpids() {
        if (cachedAudioGpids == null) {
            // Lazy load the config ids
            cachedAudioGpids =  AppConfigProvider.getAppConfig().getDefaultAudioGpids();
        }
        return cachedAudioGpids;
    }

    // --------------------------------------------------------------------------------------
    public static long getDefaultTargetDuration() {
        
        // Not cached, unlike the lists above; the config is read on every call.
        return AppConfigProvider.getAppConfig().getDefaultTargetDuration();
    }

    // =====================================================================================
    private SceneSelection pickBackgroundSelection() {
        
        // Returns null for a missing or empty list; otherwise SceneSelectionFinder chooses among
        // all scenes, selected or not.
        List<SceneSelection> selections = getSceneSelectionList();
        if (selections == null || selections.isEmpty()) {
            return null;
        }

        SceneSelection selection;
        
        // Use the best scene finder to find the best scene in the set
        SceneSelectionFinder selectionFinder = new SceneSelectionFinder(selections);
        selection = selectionFinder.getBest();
        return selection;
    }

    // --------------------------------------------------------------------------------------
    public static List<String> getDefaultAudioArtists() {
        if (cachedAudioArtists == null) {
            // Lazy load the config gpids
            cachedAudioArtists =  AppConfigProvider.getAppConfig().getDefaultAudioArtists();
        }

        return cachedAudioArtists;
    }

    // --------------------------------------------------------------------------------------
    public static List<String> getDefaultAudioTitles() {
        if (cachedAudioTitles == null) {
    		// Lazy load the config gpids
            cachedAudioTitles = AppConfigProvider.getAppConfig().getDefaultAudioTitles();
        }

        return cachedAudioTitles;
    }

	// -------------------------------------------------------------------------------------------
    // Scene count
	// -----------
	/**
	 * @return The number of available scenes (selected and deleted).
	 */
	public int getSceneCount() {
		// Counts every scene, whether selected or not.
		return mSceneSelectionList != null ? mSceneSelectionList.size() : 0;
	}

	// -------------------------------------------------------------------------------------------
	/**
	 * @return The number of selected scene selections.
	 */
	public int getEnabledSceneCount() {
		// Counts selected scenes, including selected ones without media, which getSelectedSegments
		// would skip.
		int sceneCount = 0;
		if (mSceneSelectionList != null) {
			for (SceneSelection sceneSelection : mSceneSelectionList) {
				if (sceneSelection.isSelected()) {
					++sceneCount;
				}
			}
		}

		return sceneCount;
	}

	// -------------------------------------------------------------------------------------------
	public long getPostrollDuration() {
        // An included postroll without an explicit duration lasts 4000 ms; an excluded one
        // contributes 0.
        if (mIncludePostroll) {
            return (mPostrollDuration != 0) ? mPostrollDuration : 4000;
        }
        
	    return 0;
	}

    // --------------------------------------------------------------------------------------
    public URL getBackgroundUrl() {

        // Only looks up the recorded background; unlike createBackgroundSegment it never picks
        // one, so it returns null when none is recorded or it is no longer in the list.
        return getSegmentUrl(findSelectionByGpid(mBackgroundItemGPID, mBackgroundItemStartTime));
    }

    // --------------------------------------------------------------------------------------
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    // --------------------------------------------------------------------------------------
    public String getBackgroundItemGpid() {
        return mBackgroundItemGPID;
    }

    // --------------------------------------------------------------------------------------
    public long getBackgroundItemStartTime() {
        return mBackgroundItemStartTime;
    }

    // -------------------------------------------------------------------------------------------
	public long getPrerollDuration() {

        // An included preroll defaults to 3500 ms; an excluded one still counts as 1000 ms, so
        // duration arithmetic never sees a zero preroll.
        if (mIncludePreroll) {
            return (mPrerollDuration != 0) ? mPrerollDuration : 3500;
        }
		
        return 1000;
	}

	// -------------------------------------------------------------------------------------------
	public String getPresentationDescription() {
		return mPresentationDescription;
	}

	// -------------------------------------------------------------------------------------------
	public String getPresentationTitle() {
		return mPresentationTitle;
	}

	// -------------------------------------------------------------------------------------------
	public long getRandomSeed() {
		return mRandomSeed;
	}

    // --------------------------------------------------------------------------------------
    public RealTimesTransition getRealTransitionType() {
        return mRealTransitionType;
    }


    // --------------------------------------------------------------------------------------
    // Returns a complete list of SceneSelections
    public List<SceneSelection> getSceneSelectionList() {
        // Returns the live list, not a copy; changes made through it change this theme.
        return mSceneSelectionList;
    }

    // --------------------------------------------------------------------------------------
    /**
    * @return the media items of the selected and enabled scenes
    */
    public List<MediaItem> getMediaItems() {
        // Same filter as getSelectedSegments (selected and with media) but yields the media items.
        List<MediaItem> mediaItems = new ArrayList<>();
        if (mSceneSelectionList != null) {
            for (SceneSelection scene : mSceneSelectionList) {
                if (scene.isSelected()) {
                    if (scene.hasSegmentMedia()) {
                        MediaItem item = scene.getSegment().getMediaItem();
                        mediaItems.add(item);
                    }
                }
            }
        }
        
        return mediaItems;
    }

    // -------------------------------------------------------------------------------------------
    public long getTargetDuration() {
        return mTargetDuration;
    }

    // -------------------------------------------------------------------------------------------
    public TextAlignment getTitleAlignment() {
        return titleAlignment;
    }

    // -------------------------------------------------------------------------------------------
    public int getTitleFontId() {
        return titleFontId;
    }

    // --------------------------------------------------------------------------------------
    public String getVoiceNarrationGpid() {
        return mVoiceNarrationGpid;
    }

    public boolean isBusy() {
        return mIsProcessing;
    }

    // -------------------------------------------------------------------------------------------
    public boolean hasWatermark() {
        return  mHasWatermark;
    }

    // -------------------------------------------------------------------------------------------
    public void clearAudioFromVideoGpid() {
        // Default audio is restored only when the video gpid equals the current audio gpid.
        if (areEqualOrBothNull(mAudioFromVideoGpid, mAudioGpid)) {
            applyDefaultAudio(this);
        }
        // Cleared after the comparison above, which needs the old value. Two nulls also count as
        // equal and restore the default audio.
        mAudioFromVideoGpid = null;
    }

    // -------------------------------------------------------------------------------------------
    public void clearVoiceNarrationGpid() {
        // Same rule as clearAudioFromVideoGpid: the default audio comes back only if the narration
        // is the current audio track (or both are null).
        if (areEqualOrBothNull(mVoiceNarrationGpid, mAudioGpid)) {
            applyDefaultAudio(this);
        }
        mVoiceNarrationGpid = null;
    }

    // -------------------------------------------------------------------------------------------
    public boolean hasSceneSelections() {
        // True even for an empty list; only null counts as having no selections.
        return mSceneSelectionList != null;
    }

    // -------------------------------------------------------------------------------------------
    public boolean isLocked() {
        return mIsLocked;
    }

    // -------------------------------------------------------------------------------------------
    // Compile the proxy theme object from the attributes of this theme
    public ThemeProxy createProxy() {

        // Needs mAudioAssetType, mTransitionType, mFilterType and mRealTransitionType to be
        // non-null because toProxy is called on each. Durations, preroll and postroll settings,
        // the lock and the scene selections are not part of the proxy.
        ThemeProxy proxy = new ThemeProxy(
            mPresentationTitle,
            mPresentationDescription,
            mAudioAssetType.toProxy(),
            mAudioGpid,
            mVoiceNarrationGpid,
            mAudioFromVideoGpid,
            mOneTimePurchasedFeaturedAudioGPIDs,
            mTargetDuration,
                mTransitionType.toProxy(),
                mFilterType.toProxy(),
                mRandomSeed,
                mIsTrackChangedOnRemix,
                mIsSceneOrderShuffledOnRemix,
                mHasWatermark,
                mRealTransitionType.toProxy(),
                mAudioStartTime,
                mBackgroundItemGPID,
                mBackgroundItemStartTime,
                mBackgroundColor);

        proxy.setTitleAlignment(titleAlignment);
        // The proxy stores a font index rather than an id; createFromProxy maps it back with
        // FontResolver.getFontIdAt.
        proxy.setTitleFontIndex(FontResolver.indexOfFontId(titleFontId));

        return proxy;
    }

    // -------------------------------------------------------------------------------------------
    /**
    * This method compares the key theme properties of the two theme objects
    * @param theme The select theme object to compare.
    * @return bool indicating if the values are the same.
    */
    public boolean isSameAs(Theme theme) {

        // Compares the persisted settings, not the title font, durations or lock. Because
        // sceneSelectionsEqual returns false when either list is null, two themes without
        // selections never count as the same.
        return areEqualOrBothNull(mPresentationTitle, theme.mPresentationTitle) &&
                titleAlignment == theme.titleAlignment &&
                areEqualOrBothNull(mPresentationDescription, theme.mPresentationDescription) &&
                areEqualOrBothNull(mAudioAssetType, theme.mAudioAssetType) &&
                areEqualOrBothNull(mAudioGpid, theme.mAudioGpid) &&
                areEqualOrBothNull(mVoiceNarrationGpid, theme.mVoiceNarrationGpid) &&
                areEqualOrBothNull(mAudioFromVideoGpid, theme.mAudioFromVideoGpid) &&
                mTargetDuration == theme.mTargetDuration &&
                areEqualOrBothNull(mTransitionType, theme.mTransitionType) &&
                areEqualOrBothNull(mFilterType, theme.mFilterType) &&
                mRandomSeed == theme.mRandomSeed &&
                mAudioStartTime == theme.mAudioStartTime &&
                mIsTrackChangedOnRemix == theme.mIsTrackChangedOnRemix &&
                mIsSceneOrderShuffledOnRemix == theme.mIsSceneOrderShuffledOnRemix && 
                areEqualOrBothNull(mRealTransitionType, theme.mRealTransitionType) &&
                mHasWatermark == theme.mHasWatermark &&
                sceneSelectionsEqual(theme.getSceneSelectionList()) &&
                mBackgroundColor == theme.mBackgroundColor &&
                mBackgroundItemStartTime == theme.mBackgroundItemStartTime &&
                areEqualOrBothNull(mBackgroundItemGPID, theme.mBackgroundItemGPID);
    }

    // -------------------------------------------------------------------------------------------
    public void setSceneSelectionList(List<SceneSelection> sceneSelectionList) {
        // Stores the caller's list itself, so later changes to it affect this theme.
        mSceneSelectionList = sceneSelectionList;
    }

    // -------------------------------------------------------------------------------------------
	public String getAudioGpid() {
		return mAudioGpid;
	}

	public AudioAssetType getAudioAssetType() {
		return mAudioAssetType;
	}

	public String getAudioFromVideoGpid() {
		return mAudioFromVideoGpid;
	}

	public int getAudioStartTime() { return mAudioStartTime; }

    /**
     * A new list on every call; scenes with no segment or with a segment in mUnavailableSegments
     * are left out, and a null scene list yields an empty one.
     */
    public List<SceneSelection> getAvailableSelections() {

        if (mSceneSelectionList == null) {
            return new ArrayList<>();
        }

        List<SceneSelection> selections = new ArrayList<>();
        for (SceneSelection selection : mSceneSelectionList) {
            Segment segment = selection.getSegment();
            if (segment == null) {
                continue;
            }
            if (mUnavailableSegments != null &&
                    mUnavailableSegments.contains(segment)) {
                continue;
            }
            selections.add(selection);
        }

        return selections;
    }

    public int getCompletionCount() {
        return mCompletionCount;
    }

    /**
     * @return true when some segments of the saved selection could not be found.
     */
    public boolean isIncomplete() {
        // Only restoreSceneSelections and loadMediaItemsFor populate the set, so this stays false
        // until a saved story has been restored with missing media.
        return mUnavailableSegments != null && !mUnavailableSegments.isEmpty();
    }
    // -------------------------------------------------------------------------------------------
	@Override
	public String toString() {
		// Lists only the audio, narration, audio-from-video, real transition and filter values.
		StringBuilder buffer = new StringBuilder("Theme = {");
		buffer.append("  audio: ");
		buffer.append(mAudioGpid);
		buffer.append("  narrative: ");
		buffer.append(mVoiceNarrationGpid);
		buffer.append("  audio_from_video: ");
		buffer.append(mAudioFromVideoGpid);
		buffer.append("  transition: ");
		buffer.append(mRealTransitionType);
		buffer.append("  filter: ");
		buffer.append(mFilterType);
		buffer.append("};");
		return buffer.toString();
	}

	// -------------------------------------------------------------------------------------------
	/**
	 * @return the filter type as set by the user.
	 */
	public RealTimesFilter getFilterType() {
		return mFilterType;
	}

	// -------------------------------------------------------------------------------------------
	/**
	 * @return the first media item in the list of scene selections.
	 */
	public MediaItem getFirstMediaItem() {
		// Takes the first scene whether or not it is selected; the result is null for a missing or
		// empty list and also when that segment has no media item.
		MediaItem firstMediaItem = null;
		if (mSceneSelectionList != null && 0 != mSceneSelectionList.size()) {
			firstMediaItem = mSceneSelectionList.get(0).getSegment().getMediaItem();
		}

		return firstMediaItem;
	}

    // -------------------------------------------------------------------------------------------
    public static void clearCachedLists() {
        // The next call to each getter reloads its list from the app config.
        cachedAudioArtists = null;
        cachedAudioArtworkIds = null;
        cachedAudioGpids = null;
        cachedAudioTitles = null;
    }

    // -------------------------------------------------------------------------------------------
    /**
     * @return the default maximum story duration (milliseconds).
     */
    public static long getDefaultMaxDuration() {
        // 45000 ms, that is 45 seconds.
        return 45000;
    }

    // -------------------------------------------------------------------------------------------
    /**
     * Receives progress updates while the theme is being prepared.
     */
    public interface ProgressListener {
        /**
         * phase is 0 to 3 as used by updateProgress, and fraction is the overall weighted
         * progress, not the fraction of that phase.
         */
        void onProgress(Theme theme, int phase, float fraction);
    }

    // -------------------------------------------------------------------------------------------
    /**
     * Receives the result of the preparation of the theme.
     */
    public interface CompletionListener {
        /**
         * On failure composition is null and throwable is the exception; on success composition is
         * set and throwable carries any cache error, or null.
         */
        void onComplete(Theme theme, Composition composition, Throwable throwable);
    }

    // --------------------------------------------------------------------------------------
    private boolean shouldTrimScenes() {
        // All three conditions are needed; without a target or minimum the uniform scene length
        // cannot be computed.
        return (mTargetDuration != 0) && (mMinSceneDuration != 0) && mTrimStoryToEqualScenesLength;
    }

    // --------------------------------------------------------------------------------------
    // Sort selection objects by the timestamp of their segments
    public final static Comparator<SceneSelection> SCENE_SELECTION_COMPARATOR =
        new Comparator<SceneSelection>() {
            // Orders scenes by their segment timestamps, oldest first. SEGMENT_DURATION_COMPARATOR
            // is declared further down, but it is only read when compare runs, after class
            // initialization has set it.
            public int compare(SceneSelection s1, SceneSelection s2) {
                return SEGMENT_DURATION_COMPARATOR.compare(s1.getSegment(), s2.getSegment());
            }
        };

    // --------------------------------------------------------------------------------------
    // Sort segments by their timestamp
    private final static Comparator<Segment> SEGMENT_DURATION_COMPARATOR
        = new Comparator<Segment>() {
            public int compare(Segment segment1, Segment segment2) {
                // Compares explicitly instead of subtracting, so large longs cannot overflow into
                // a wrong sign; equal timestamps return 0 and the stable Collections.sort keeps
                // their relative order.
                long d1 = segment1.getTimestamp();
                long d2 = segment2.getTimestamp();
                if (d1 < d2) {
                    return -1;
                } else if (d1 > d2) {
                    return 1;
                }
                
                return 0;
            }
        };

    // --------------------------------------------------------------------------------------
    private void sortScenes(List<SceneSelection> sceneSelections) {
        // Sorts in place.
        Collections.sort(sceneSelections, SCENE_SELECTION_COMPARATOR);
    }
    
    // --------------------------------------------------------------------------------------
    private boolean allSegmentsAvailable(List<MediaItem> availableItems) {
        // Returns false without a scene list. Segments with no stored media GPID are skipped;
        // others get their media item from availableItems by GPID if they lack one, and the check
        // fails on the first segment still without an item or without a cached file.
        if (mSceneSelectionList == null) {
            return false;
        }
        
        for (SceneSelection selection : mSceneSelectionList) {
            Segment segment = selection.getSegment();
            MediaItem item = segment.getMediaItem();
            if (segment.mMediaItemGPID == null) {
                continue;
            }
            if (item == null) {
                for (MediaItem availableItem : availableItems) {
                    if (availableItem.getGlobalPersistentID().equals(segment.mMediaItemGPID)) {
                        item = availableItem;
                        // Side effect: the found item is attached to the segment even if a later
                        // segment makes the result false.
                        segment.setMediaItem(item);
                        break;
                    }
                }
            }
            
            if (segment.getMediaItem() == null) {
                return false;
            }
            
            if (AssetCacheManager.getInstance().getCachedFile(segment) == null) {
                return false;
            }
        }
        
        return true;
    }

    // --------------------------------------------------------------------------------------
    public void setAudioStartTime(int audioStartTime) {
        mAudioStartTime = audioStartTime;
    }
    
    // --------------------------------------------------------------------------------------
    public void setPresentationDescription(String presentationDescription) {
        // Null is stored as an empty string, and markChanged runs only when the text really
        // changes.
        if (presentationDescription == null) {
            presentationDescription = "";
        }
        if (!presentationDescription.equals(mPresentationDescription)) {
            mPresentationDescription = presentationDescription;
            markChanged();
        }
    }

    // --------------------------------------------------------------------------------------
    public void setLocked(boolean isLocked) {
        this.mIsLocked = isLocked;
    }
    

    
    // --------------------------------------------------------------------------------------
    private long estimatePhotoDuration(List<MediaItem> photos) {
        // A rough weight: 40 per photo stored on the device, nothing for remote ones. Example: 5
        // local and 3 remote photos give 200.
        long duration = 0;
        for (MediaItem item : photos) {
            if (item.isPhoto() && item.isOnLocalDevice()) {
                duration += 40;
            }
        }

        return duration;
    }

    // -------------------------------------------------------------------------------------------
    public void setProcessing(boolean isProcessing) {
        mIsProcessing = isProcessing;
    }

    // --------------------------------------------------------------------------------------
    public void setBackgroundItemGpid(String backgroundItemGPID) {
        mBackgroundItemGPID = backgroundItemGPID;
    }

    // --------------------------------------------------------------------------------------
    public void setBackgroundItemStartTime(long backgroundItemStartTime) {
        mBackgroundItemStartTime = backgroundItemStartTime;
    }

    // -------------------------------------------------------------------------------------------
    public void setRandomSeed(long randomSeed) {
        // Not validated; the value also switches the selection mode used by the next preparation.
        mRandomSeed = randomSeed;
    }

    // -------------------------------------------------------------------------------------------
    public void setVoiceNarrationGpid(String voiceNarrationGpid) {
        // Also makes the narration the active audio track with type ASSET_TYPE_NARRATION, which
        // resets the audio start time to 0.
        mVoiceNarrationGpid = voiceNarrationGpid;
        
        setAudioGpid(mVoiceNarrationGpid, AudioAssetType.ASSET_TYPE_NARRATION);
        markChanged();
    }

    // -------------------------------------------------------------------------------------------
    public void setHasWatermark(boolean hasWatermark) {
        mHasWatermark = hasWatermark;
    }

    // -------------------------------------------------------------------------------------------
    /**
    * Sets the title of the presentation.
    * @param title
    */
    public void setPresentationTitle(String title) {
        // Null is stored as an empty string, and markChanged runs only on a real change.
        if (title == null) {
            title = "";
        }
        if (!title.equals(mPresentationTitle)) {
            mPresentationTitle = title;
            markChanged();
        }
    }

    // --------------------------------------------------------------------------------------
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    // --------------------------------------------------------------------------------------
    private void obtainSceneSelection2(RealTimesGroup group, ContentResolver contentResolver) {

        // Order matters: a legacy selection blob is converted first, or discarded if a new list
        // already exists. The saved list is then restored when possible; restoreSceneSelections
        // can drop it and return false, in which case a fresh full or automatic selection is made.
        // The finally block logs the time even when a step throws.
        long start = System.currentTimeMillis();
        try {
            //
            // If there is an old selection list saved with the story, we need to convert it
            // to the new enhanced selection list.
            //

            updateProgress(0, 0);
            // Reports the start of phase 0 so the listener sees progress before any analysis
            // begins.
            if (hasOldContentSelection(group)) {
                if (hasSceneSelections()) {
                    RtLogger.error("RP-RealTimes", "Invalid state - both old content selection " +
                        "list and scene selection list exist");
                    group.clearOldContentSelectionBlob();
                } else {
                    convertOldContentSelection(group);
                }
            }

            //
            // Try and restore the selections from existing scene list, this is the enhanced
            // list that contains the prepared middle scene state.
            //

            if (hasSceneSelections() && restoreSceneSelections(group)) {
                RtLogger.debug("RP-RealTimes", "Reusing exising scene selection list");
                return;
            }
            // Manual mode with nothing to restore is only logged; seed 0 is not full mode, so
            // execution falls through to automatic selection.
            if (isManualSelectionMode()) {
                RtLogger.error("RP-RealTimes", "Invalid state - manual selection mode, no scene selection, no content selection");
            }

            //
            // We have to prepare the middle scene state, do the auto selection or full selection,
            // whichever is necessary based on the seed values.
            //

            if (isFullSelectionMode())
                doFullSelection(group);
            else
                autoSelectScenes(group, contentResolver);
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            RtLogger.debug("RP-RealTimes", "Story preparation duration - obtainSceneSelection(): " + duration);
        }
    }

    // --------------------------------------------------------------------------------------
    private void clearAcmThrowable() {
        mAcmThrowable = null;
    }
    
    // --------------------------------------------------------------------------------------
    private void obtainAudio2(RealTimesGroup group) {

        // A GPID with scheme "ext" is looked up among the group's videos, taking the first match;
        // any other GPID is resolved by ThemeUtils. An AudioSegment is created in every case, with
        // duration 0 unless the audio comes from a video.
        long start = System.currentTimeMillis();

        MediaItem audioItem = null;
        // mAudioGpid must be non-null here; the constructor's default audio provides one.
        String scheme = new URL(mAudioGpid).getScheme();
        boolean isAudioExtractedFromVideo = scheme.equals("ext");
        if (isAudioExtractedFromVideo) {
            for (MediaItem item : group.getItems()) {
                if (item.isVideo()) {
                    if (item.getGlobalPersistentID().equals(mAudioGpid)) {
                        audioItem = item;
                        break;
                    }
                }
            }

        } else {
            audioItem = ThemeUtils.resolveMediaItem(mAudioGpid, mAudioAssetType);
        }

        // At the moment, only takes portion for audio extracted from video.
        long duration = 0;
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            // The cast applies before the multiplication, so fractional seconds are dropped: 12.7
            // s gives 12000 ms. The result is then clipped to a positive target.
            duration = (long) audioItem.getPlaybackDuration() * 1000;

            // Clip the audio to the target duration of the story
            if(mTargetDuration > 0 && duration > mTargetDuration) {
                duration = mTargetDuration;
            }
        }

        mAudioSegment = new AudioSegment(audioItem, mAudioStartTime, duration, duration);

        long end = System.currentTimeMillis();
        long duration2 = end - start;
        RtLogger.debug("RP-RealTimes", "Story preparation duration - obtainAudio(): " + duration2);

    }

    // --------------------------------------------------------------------------------------
    // This method estimates how long the analysis is going to take.
    private long estimateAnalysisTime(List<MediaItem> items) {
        // Every item adds to the count, but only local items without a ResultCache entry add their
        // playback time. The estimate is items/10 plus milliseconds/6000, in integer division: 25
        // items with uncached local videos of 30 s and 12 s give 2 + 7 = 9.
        long duration = 0;
        int itemCount = 0;
        
        for (MediaItem item : items) {

            itemCount++;
            
            // If the item is local...    
            if (item.isOnLocalDevice()) {
                // Check if there is a cached result for the item
                ResultCache cache = ResultCache.getInstance();
                if (!cache.contains(item.getGlobalPersistentID())) {
                    duration += (long) (item.getPlaybackDuration() * 1000.0);
                }
            }
        }
        return (itemCount/10) + (duration / 6000);
    }

    // --------------------------------------------------------------------------------------
    private Map<String, Segment> mapSegmentsById(Collection<Segment> segments) {

        // One entry per GPID; when several segments share a GPID, the last one overwrites the
        // others.
        Map<String, Segment> segmentMap = new HashMap<>();

        for (Segment segment : segments) {
            segmentMap.put(segment.getGlobalPersistentId(), segment);
        }
        
        return segmentMap;
    }
    
    // ------------------------------------------------------------------------------------
    private Set<Segment> selectSegmentsWithinTarget(List<Segment> segments) {

        // Seeds above 3 shuffle the caller's list in place with a Random seeded by the seed, so
        // the same seed gives the same order.
        if (mRandomSeed > 3) {
            Collections.shuffle(segments, new Random(mRandomSeed));
        }

        Set<Segment> selectedSegments = new HashSet<>();
        // Starts from preroll plus postroll and charges each scene its duration minus 1000 ms,
        // matching the 1000 ms cross-fade overlap.
        long duration = getPrerollDuration() + getPostrollDuration() - 1000;
        for (Segment segment : segments) {
            // Stop once the target duration is exceeded
            if (mTargetDuration > 0 && duration > mTargetDuration) {
                break;
            }

            // User-created segments are never auto-selected; they stay in the list and become
            // unselected scenes.
            if (segment.isUserCreated()) {
                continue;
            }
            
            selectedSegments.add(segment);
            duration += segment.getDuration() - 1000;
        }
        
        return selectedSegments;
    }
    
    // -------------------------------------------------------------------------------------------
    public void setTitleFontId(int fontId) {
        // markChanged runs only when the id actually changes.
        if (titleFontId != fontId) {
            titleFontId = fontId;
            markChanged();
        }
    }

    // --------------------------------------------------------------------------------------
    /**
    * Creates a theme from its proxy representation.
    * @param proxyTheme proxy theme object to copy the attributes from
    */
    public static Theme createFromProxy(ThemeProxy proxyTheme) {
        // Starts from a default theme (default audio, initial target), so a null proxy yields
        // defaults. Null audio type, audio GPID, transition, filter and real transition keep those
        // defaults; every other field is copied as is, including a null title or description,
        // which bypasses the setters' normalization.
        Theme theme = new Theme();
        if (proxyTheme != null ) {
            theme.mPresentationTitle = proxyTheme.getPresentationTitle();
            theme.titleAlignment = proxyTheme.getTitleAlignment();
            theme.titleFontId = FontResolver.getFontIdAt(proxyTheme.getTitleFontIndex());
            theme.mPresentationDescription = proxyTheme.getPresentationDescription();
            if (proxyTheme.getAudioAssetType() != null) {
                theme.mAudioAssetType = AudioAssetType.fromProxy(proxyTheme.getAudioAssetType());
            }
            if (proxyTheme.getAudioGpid() != null) {
                theme.mAudioGpid = proxyTheme.getAudioGpid();
            }
            theme.mVoiceNarrationGpid = proxyTheme.getVoiceNarrationGpid();
            theme.mAudioFromVideoGpid = proxyTheme.getAudioFromVideoGpid();
            theme.mOneTimePurchasedFeaturedAudioGPIDs = proxyTheme.getFeaturedAudioGpids();
            theme.mTargetDuration = proxyTheme.getTargetDuration();
            if (proxyTheme.getTransitionType() != null) {
                theme.mTransitionType = RealTimesTransition.fromProxy(proxyTheme.getTransitionType());
            }
            if (proxyTheme.getFilterType() != null) {
                theme.mFilterType = RealTimesFilter.fromProxy(proxyTheme.getFilterType());
            }
            theme.mRandomSeed = proxyTheme.getRandomSeed();
            theme.mIsTrackChangedOnRemix = (proxyTheme.isTrackChangedOnRemix());
            theme.mIsSceneOrderShuffledOnRemix = (proxyTheme.isSceneOrderShuffledOnRemix());
            theme.mHasWatermark = proxyTheme.hasWatermark();
            if (proxyTheme.getRealTransitionType() != null) {
                theme.mRealTransitionType = RealTimesTransition.fromProxy(proxyTheme.getRealTransitionType());
            }

            theme.mAudioStartTime = proxyTheme.getAudioStartTime();

            theme.mBackgroundItemGPID = proxyTheme.getPrerollBackgroundItemGpid();
            theme.mBackgroundItemStartTime = proxyTheme.getPrerollBackgroundItemStartTime();
            theme.mBackgroundColor = proxyTheme.getPrerollBackgroundColor();
        }
        return theme;
    }

	// --------------------------------------------------------------------------------------
	public boolean allItemsUsable(List<MediaItem> mediaItemList) {

        // Make a copy
        List<MediaItem> excludedMediaItems = new ArrayList<>(mediaItemList);
        
        // Outside manual mode, every item must be stored on the device and an empty list passes.
        // In manual mode every saved segment must resolve to one of these items and already have a
        // cached file.
        if (mRandomSeed != 0) {

            for (MediaItem item : excludedMediaItems) {
                if (!item.isOnLocalDevice()) {
                    return false;
                }
            }

            // All items were checked and none were unsupported, we are good
            return true;
        } else {
            return allSegmentsAvailable(excludedMediaItems);
        }
	}

    // ------------------------------------------------------------------------------------
    private List<SceneSelection> filterDuplicateScenes(List<SceneSelection> selections) {

        // Selected and user-created scenes are always kept. An unselected automatic scene survives
        // only while it is the last remaining occurrence of its GPID, and each such scene lowers
        // the remaining count. Example: unselected A, then unselected A gives a count of 2, so the
        // first is dropped and the second kept; selected A, then unselected A drops the second,
        // because the selected one did not lower the count.
        List<SceneSelection> filteredSelections = new ArrayList<>();
        Map<String, Integer> sceneCountMap = countSceneSelectionsById(selections);
        for (SceneSelection selection : selections) {
            if (!selection.isSelected() && !selection.getSegment().isUserCreated()) {
                int count = sceneCountMap.get(selection.getSegment().getGlobalPersistentId());
                if (count == 1) {
                    filteredSelections.add(selection);
                }
                sceneCountMap.put(selection.getSegment().getGlobalPersistentId(), count - 1);
            } else {
                filteredSelections.add(selection);
            }
        }
        
        return filteredSelections;
    }

    // --------------------------------------------------------------------------------------
    private boolean hasOldContentSelection(RealTimesGroup group) {
        // Any stored blob counts, even one that will fail to parse.
        byte[] data = group.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO);
        return (data != null);
    }

    // --------------------------------------------------------------------------------------
    private void markProgressComplete() {
        // Phase 3 always reports 1.0, which updateProgress lets through the rate limit.
        updateProgress(3, 1.0f);
    }

	// -------------------------------------------------------------------------------------------
	/**
	 * Set the target runtime for the story.
	 *
	 * @param targetDuration The new runtime (milliseconds).
     *
	 */
	public void setTargetDuration(long targetDuration) {
		// markChanged runs only when the value actually changes.
		if (mTargetDuration != targetDuration) {
			mTargetDuration = targetDuration;
			markChanged();
		}
    }

    // ------------------------------------------------------------------------------------
    private void moveSceneSelectionsToPending() {

        // Only user-created segments survive, to be merged into the next automatic selection; the
        // list itself is always nulled, and with no list the pending segments are left as they
        // were.
        if (mSceneSelectionList != null) {
            mPendingSegments = new ArrayList<>();
            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.getSegment().isUserCreated()) {
                    mPendingSegments.add(selection.getSegment());
                }
            }
        }
        mSceneSelectionList = null;
    }

    // -------------------------------------------------------------------------------------------
	private boolean restoreSceneSelections(RealTimesGroup group) {

        // Matches saved scenes to the group's items by GPID, attaching the current MediaItem to
        // each matched segment. Unmatched scenes are recorded as missing; saved stories keep them
        // so their media can be reloaded below.
        Map<String, MediaItem> itemMap = mapItemsById(group.getItems());
        Set<String> foundItemGpids = new HashSet<>();
        List<Segment> missingSegments = new ArrayList<>();
        List<SceneSelection> foundSelections = new ArrayList<>();

		for (SceneSelection selection : mSceneSelectionList) {
		    MediaItem item = itemMap.get(selection.getSegment().getGlobalPersistentId());
            if (item != null) {
                selection.getSegment().setMediaItem(item);
                foundItemGpids.add(item.getGlobalPersistentID());
                foundSelections.add(selection);
            } else {
                missingSegments.add(selection.getSegment());
                //
                // Only add saved stories, otherwise moveSceneSelectionsToPending()
                // will take care of the deleted assets.
                //
                if (group.isSavedStory()) {
                    foundSelections.add(selection);
                }
            }
        }

        if (mUnavailableSegments == null) {
            mUnavailableSegments = new HashSet<>();
        }
        // Cleared on every restore so it reflects only this run; loadMediaItemsFor adds to it
        // afterwards.
        mUnavailableSegments.clear();

        // After this, itemMap holds only group items that no saved scene refers to, which are the
        // newly added items.
        itemMap.keySet().removeAll(foundItemGpids);

        // See how many segments are missing
        boolean isSelectionChanged = missingSegments.size() > 0 ||
                itemMap.size() > 0;

        // An automatic-mode story that is not saved and whose items changed in any way is rebuilt:
        // user-created segments go to pending, the seed is folded into 2 or 3, and false tells the
        // caller to run automatic selection.
        if (!group.isSavedStory()) {
            if (mRandomSeed >= 2 && isSelectionChanged) {
                moveSceneSelectionsToPending();
                advanceRandomSeed();
                return false;
            }
        }

        if (group.isSavedStory()) {
            // Blocks until the library query finishes; loadMediaItemsFor needs
            // mUnavailableSegments, created above.
            loadMediaItemsFor(missingSegments, group);
        }

        // New items become selected scenes appended after the restored ones; mapping by GPID keeps
        // one segment per item, and since HashMap values have no defined order, only full mode
        // sorts the result.
        Collection<Segment> segments = extractBestSegments(itemMap.values());
		Map<String, Segment> segmentMap = mapSegmentsById(segments);
        for (Segment segment : segmentMap.values()) {
            foundSelections.add(new SceneSelection(segment, true));
        }

        if (mRandomSeed == 1) {
            sortScenes(foundSelections);
        }

        mSceneSelectionList = foundSelections;
        
        return true;
	}
	
    // -------------------------------------------------------------------------------------------
    private void selectAllScenes(List<SceneSelection> selectionList) {
        // Marks each scene selected; no scene is removed.
        for (SceneSelection selection : selectionList) {
            selection.setSelected(true);
        }
    }

    // --------------------------------------------------------------------------------------
    public void setIncludePostroll(boolean includePostroll) {
        mIncludePostroll = includePostroll;
    }

    // =====================================================================================
    /**
    * Creates a selected scene for each of the best segments of the media items
    * @param group         media items
    */
    private void populateSceneSelections(RealTimesGroup group) {

        // Replaces any existing list; video segments come first in planner order, then one
        // whole-photo segment per photo, all selected.
        Collection<Segment> segments = extractBestSegments(group.getItems());
        mSceneSelectionList = new ArrayList<SceneSelection>();
        for (Segment segment : segments) {
            SceneSelection selection = new SceneSelection(segment, true);
            mSceneSelectionList.add(selection);
        }
    }

    // -------------------------------------------------------------------------------------------
    /**
     * @return a list of SegmentInstructions: an intro for the first segment and a transition
     * 		for each following segment, depending on the transition type.
     */
    private List<SegmentInstruction> buildInstructions(List<Segment> segments) {

        // The first segment, the preroll background, gets an intro of the full preroll when
        // trimming and 500 ms otherwise. Each later segment gets a cut or a 1000 ms cross-fade
        // from its predecessor; other transition types add no instruction for that segment.
        // Example with 4 segments and BLEND: intro, then cross-fades 0 to 1, 1 to 2 and 2 to 3.
        List<SegmentInstruction> instructions = new ArrayList<>();
        for (int i = 0; i < segments.size() ; i++) {
            SegmentInstruction instruction = null;
            
            if (i == 0) {
                if (mTrimStoryToEqualScenesLength) {
                    instruction = SegmentInstruction.intro(segments.get(i), getPrerollDuration());
                } else {
                    instruction = SegmentInstruction.intro(segments.get(i), 500);
                }
            } else {
                if (mTransitionType == RealTimesTransition.CUT) {
                    instruction = SegmentInstruction.cut(segments.get(i));
                } else if (mTransitionType == RealTimesTransition.BLEND) {
                    instruction = SegmentInstruction.crossFade(segments.get(i - 1), segments.get(i), 1000);
                }
            }

            if (instruction != null) {
                instructions.add(instruction);
            }
        }

        return instructions;
    }

    // --------------------------------------------------------------------------------------
    public boolean isSelectionSameAs(RealTimesGroup group) {

        // Compares sets of GPIDs, so order, selection state and duplicates are ignored; with no
        // scene list only a group with no items matches.
        Set<String> gpidSet1 = new HashSet<>();
        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                gpidSet1.add(selection.getSegment().getGlobalPersistentId());
            }
        }

        Set<String> gpidSet2 = new HashSet<>();
        for (MediaItem item : group.getItems()) {
            gpidSet2.add(item.getGlobalPersistentID());
        }

        return gpidSet2.equals(gpidSet1);
    }

    // =====================================================================================
    /**
    * Does the full automatic selection process. All media item selected and the order are defined
    * in a deterministic way
    * @param group unfiltered media items
    */
    private void doFullSelection(RealTimesGroup group) {

        // Items are turned into selected scenes and sorted by timestamp, so the same items always
        // give the same order.
        RtLogger.debug("RP-RealTimes", "Doing full selection");
        populateSceneSelections(group);
        sortScenes(mSceneSelectionList);
        selectAllScenes(mSceneSelectionList);
    }

    // --------------------------------------------------------------------------------------
    private Map<String, MediaItem> mapItemsById(Collection<MediaItem> items) {

        // A new map on each call, so callers can remove entries freely; duplicate GPIDs keep the
        // last item.
        Map<String, MediaItem> itemMap = new HashMap<String, MediaItem>();

        for (MediaItem item : items) {
            itemMap.put(item.getGlobalPersistentID(), item);
        }
        
        return itemMap;
    }

    // --------------------------------------------------------------------------------------
    /**
    * Clones a theme object
    * @param sourceTheme The theme object you want to clone.
    */
    public Theme(Theme sourceTheme) {

        // this() runs first, so a null source yields a default theme and fields not copied below
        // (durations, preroll and postroll settings, lock, transient bookkeeping apart from the
        // composition id) keep their defaults.
        this();
        
        if (sourceTheme == null) {
            return;
        }

        mPresentationTitle = sourceTheme.mPresentationTitle;
        titleAlignment = sourceTheme.titleAlignment;
        titleFontId = sourceTheme.titleFontId;
        mPresentationDescription = sourceTheme.mPresentationDescription;
        mAudioStartTime = sourceTheme.mAudioStartTime;
        mAudioAssetType = sourceTheme.mAudioAssetType;
        mAudioGpid = sourceTheme.mAudioGpid;
        mVoiceNarrationGpid = sourceTheme.mVoiceNarrationGpid;
        mAudioFromVideoGpid = sourceTheme.mAudioFromVideoGpid;
        // The featured GPID list and each SceneSelection are copied, so editing the clone's list
        // or scenes does not touch the source.
        if (sourceTheme.mOneTimePurchasedFeaturedAudioGPIDs != null) {
            mOneTimePurchasedFeaturedAudioGPIDs = new ArrayList<>(sourceTheme.mOneTimePurchasedFeaturedAudioGPIDs);
        } else {
            mOneTimePurchasedFeaturedAudioGPIDs = null;
        }
        mBackgroundColor = sourceTheme.mBackgroundColor;
        mBackgroundItemGPID = sourceTheme.mBackgroundItemGPID;
        mBackgroundItemStartTime = sourceTheme.mBackgroundItemStartTime;
        mTargetDuration = sourceTheme.mTargetDuration;
        mCompositionId = sourceTheme.mCompositionId;
        mTransitionType = sourceTheme.mTransitionType;
        mFilterType = sourceTheme.mFilterType;
        mRandomSeed = sourceTheme.mRandomSeed;
        mIsTrackChangedOnRemix = sourceTheme.mIsTrackChangedOnRemix;
        mIsSceneOrderShuffledOnRemix = sourceTheme.mIsSceneOrderShuffledOnRemix;
        mHasWatermark = sourceTheme.mHasWatermark;
        mRealTransitionType = sourceTheme.mRealTransitionType;
        if (sourceTheme.getSceneSelectionList() != null) {
            mSceneSelectionList = new ArrayList<>();
            for (SceneSelection selection : sourceTheme.getSceneSelectionList()) {
                mSceneSelectionList.add(new SceneSelection(selection));
            }
        }
    }

    // --------------------------------------------------------------------------------------
    private Map<String, Integer> countSceneSelectionsById(List<SceneSelection> selections) {
        // Counts how many scenes share each segment GPID; filterDuplicateScenes consumes the
        // counts.
        Map<String, Integer> sceneCountMap = new HashMap<>();
        for (SceneSelection selection : selections) {
            Integer previousCount = sceneCountMap.get(selection.getSegment().getGlobalPersistentId());
            if (previousCount == null) {
                previousCount = 0;
            }
            sceneCountMap.put(selection.getSegment().getGlobalPersistentId(), previousCount + 1);
        }

        return sceneCountMap;
    }

    // -------------------------------------------------------------------------------------------
    public void setTitleAlignment(TextAlignment alignment) {
        // markChanged runs only when the alignment actually changes.
        if (titleAlignment != alignment) {
            titleAlignment = alignment;
            markChanged();
        }
    }

    // -------------------------------------------------------------------------------------------
    private int computeSceneCountOverflow(int starting_scene_count, long scene_duration) {
        // If we don't trim the story, there is no overflow
        // The same is true if there is not a min length 
        if ((mSceneSelectionList == null) || (mTargetDuration == 0) || (mMinSceneDuration == 0) ||
            (scene_duration >= mMinSceneDuration)) {
            // No trimming without a list, target or minimum, or when scenes already meet the
            // minimum, so nothing is removed.
            return 0;
        }

        // Compute by how much we have to reduce the scene count
        double preroll_slide_ratio = (getPrerollDuration() + getPostrollDuration()) / (double) mMinSceneDuration;
        // The preroll and postroll are expressed in minimum-scene units and taken off the scenes
        // that fit the target. Example: target 30000, minimum 4000, preroll 3500, postroll 4000
        // give 7500/4000 = 1.875 and floor(7.5 - 1.875) = 5, so 8 scenes have an excess of 3.
        int scene_count_limit = (int) Math.floor(((double) mTargetDuration / mMinSceneDuration) - preroll_slide_ratio);
        int excess_scene_count = starting_scene_count - scene_count_limit;
        return excess_scene_count;
    }

    // -------------------------------------------------------------------------------------------
    public void setRealTransitionType(RealTimesTransition transitionType) {
        // Not passed through markChanged, unlike the other setters of persisted settings.
        mRealTransitionType = transitionType;
    }

	// -------------------------------------------------------------------------------------------
	/**
	 * Set the filter type to apply to story scenes.
	 * @param rawFilterType
	 */
	public void setFilterType(RealTimesFilter rawFilterType) {
		// markChanged runs only when the filter actually changes.
		if (mFilterType != rawFilterType) {
			mFilterType = rawFilterType;
			markChanged();
		}
	}

    // -------------------------------------------------------------------------------------------
    /**
    * Compare 2 lists of scene selection objects for equality
    * @param listToCompare   The list that is being compared to current list with scene selection objects.
    * @return bool to indicate whether the two lists are equal
    */
    public boolean sceneSelectionsEqual(List<SceneSelection> listToCompare) {

        // Both lists must exist and match scene by scene in the same order using
        // SceneSelection.matches; two null lists are not equal.
        if (mSceneSelectionList == null || listToCompare == null) {
            return false;
        }

        // check lengths
        if (mSceneSelectionList.size() != listToCompare.size()) {
            return false;
        }

        // iterate through lists
        for (int i = 0; i < mSceneSelectionList.size(); i++) {
            if (!mSceneSelectionList.get(i).matches(listToCompare.get(i))) {
                return false;
            }
        }

        return true;
    }

    // -------------------------------------------------------------------------------------------
    public void setAudioGpid(String audioGpid, AudioAssetType assetType) {
        // Always resets the start time to 0, since an offset into the old track has no meaning for
        // a new one.
        mAudioGpid = audioGpid;
        mAudioAssetType = assetType;
        mAudioStartTime = 0;
        markChanged();
    }


    // -------------------------------------------------------------------------------------------
    public long estimateTotalDuration(List<MediaItem> allItems, int flags) {

        // Adds the analysis estimate to AssetCacheManager's download estimate, with the same
        // constants initProgressWeights uses. For "ext" GPIDs the loop does not stop at the first
        // match, so the last matching video is used; the audio segment is included only for audio
        // taken from a video.
        long duration = 0;

        // Compute the analysis duration
        long analysisDuration = estimateAnalysisTime(allItems);

        // Make sure we get the audio asset
        MediaItem audioItem = null;
        String scheme = new URL(mAudioGpid).getScheme();
        boolean isAudioExtractedFromVideo = scheme.equals("ext");
        if (isAudioExtractedFromVideo) {
            for (MediaItem item : allItems) {
                if (item.isVideo()) {
                    if (item.getGlobalPersistentID().equals(mAudioGpid)) {
                        audioItem = item;
                    }
                }
            }

        } else {
            audioItem = ThemeUtils.resolveMediaItem(mAudioGpid, mAudioAssetType);
        }

        // Audio to video
        AudioSegment audioSegment = null;
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            // The cast comes before the multiplication, so 12.7 s becomes 12000 ms, then is
            // clipped to a positive target.
            duration = (long) audioItem.getPlaybackDuration() * 1000;
            // Clip the audio to the target duration of the story
            if(mTargetDuration > 0 && duration > mTargetDuration) {
                duration = mTargetDuration;
            }
            audioSegment = new AudioSegment(audioItem, mAudioStartTime, duration, duration);
        }

        // Add the caching estimation
        return analysisDuration + AssetCacheManager.getInstance().estimateDownloadBytes(allItems, audioSegment,
                mTargetDuration, 4420L,
                5000L,
                5000L,
                createTranscoderProfile());
    }

    // --------------------------------------------------------------------------------------
    private void interleaveSegments(List<Segment> output, List<? extends Segment> a, List<? extends Segment> b) {

        // Merges in proportion: a is taken while its share consumed, i/|a|, is no more than b's,
        // j/|b|. Example with a of 4 and b of 2: a0 b0 a1 a2 b1 a3. If either list is empty the
        // other is copied unchanged.
        int i = 0, j = 0;
        while ((i < a.size()) || (j < b.size())) {
            if ((a.size() > 0) && (b.size() * i) <= (a.size() * j)) {
                output.add(a.get(i++));
            } else {
                output.add(b.get(j++));
            }
        }
    }


    // --------------------------------------------------------------------------------------
    private SceneSelection findSelectionByGpid(String gpid, long photoStartTime) {

        // Only segments with media are considered, and both the source start time and the GPID
        // must match; the first such scene wins.
        if (gpid == null) {
            return null;
        }
        
        List<SceneSelection> sceneSelections = getSceneSelectionList();
        if (sceneSelections == null || sceneSelections.isEmpty()) {
            return null;
        }

        // Scan the list of scenes to find the one that corresponds
        SceneSelection sceneSelection = null;

        for (SceneSelection selection : sceneSelections) {
            Segment segment = selection.getSegment();
            if (segment.hasMedia()) {
                if (photoStartTime != segment.getSourceStartTime()) {
                    continue;
                }
                if (gpid.compareTo(segment.getGlobalPersistentId()) == 0) {
                    sceneSelection = selection;
                    break;
                }
            }
        }

        return sceneSelection;
    }

    // --------------------------------------------------------------------------------------
    /**
    * Get url of asset for the specified scene selection
    */
    private URL getSegmentUrl(SceneSelection sceneSelection) {

        // Null for no scene, no segment or no media. The artwork URL is preferred when present and
        // preview URLs are enabled in the config; otherwise the segment's own URL is used.
        if (sceneSelection == null) {
            return null;
        }

        Segment segment = sceneSelection.getSegment();
        if (segment == null || !segment.hasMedia()) {
            return null;
        }

        URL photoUrl;
        if (segment.getArtworkUrl() != null &&
                AppConfigProvider.getAppConfig().isPreviewUrlEnabled()) {
            photoUrl = sceneSelection.getSegment().getArtworkUrl();
        } else {
            photoUrl = sceneSelection.getSegment().getUrl();
        }
        return photoUrl;
    }

    // --------------------------------------------------------------------------------------
    private boolean areEqualOrBothNull(Object object1, Object object2) {
        // Two nulls count as equal; otherwise the first argument's equals decides.
        if (object1 == null) {
            return (object2 == null);
        }

        return object1.equals(object2);
    }

    // --------------------------------------------------------------------------------------
    private Segment createPhotoSegment(URL photoUrl) {

        // Renders a 896 by 504 title card from the title, description, alignment, font, color and
        // an optional background URL. If rendering yields no bitmap or any exception is thrown,
        // the result is null.
        Segment backgroundSegment = null;

        try {
            StoryThumbnail thumbnail = new StoryThumbnail(photoUrl, mPresentationTitle,
                    mPresentationDescription, titleAlignment, titleFontId, mBackgroundColor);

            thumbnail.setWidth(896);
            thumbnail.setHeight(504);

            if (thumbnail.renderBitmap() != null) {
                URL bgUrl = thumbnail.getPrerollUrl();
                backgroundSegment = new PhotoSegment(bgUrl, thumbnail.getWidth(),
                        thumbnail.getHeight(), getPrerollDuration());
            }
        } catch(Exception ex) {
            // No background segment is returned on failure
        }

        return backgroundSegment;
    }

    // --------------------------------------------------------------------------------------
    private Segment createVideoSegment(long postrollStartTime) {
        
        // The postroll is a 960 by 540 video from the configured URL, lasting the postroll
        // duration from the given start time.
        URL logoUrl = AppConfigProvider.getAppConfig().getPostrollUrl();

        int logoWidth = 960;
        int logoHeight = 540;

        return new VideoSegment(logoUrl, logoWidth, logoHeight,
                postrollStartTime, getPostrollDuration(), getPostrollDuration());
    }

    // --------------------------------------------------------------------------------------
    private void updateProgress(int phase, float fraction) {
        
        // Maps a phase fraction onto the cumulative bands. Example with weights 0.2, 0.3 and 0.5:
        // phase 1 at 0.5 gives 0.2 + 0.15 = 0.35, and phase 2 at 0.4 gives 0.5 + 0.2 = 0.7. An
        // unknown phase repeats the current value.
        try {
            boolean isSignificant = true;
            float progress = 0.0f;
    
            switch (phase) {
                case 0:
                    progress = mVideoAnalysisProgressWeight * fraction;
                    break;
                case 1:
                    progress = mVideoAnalysisProgressWeight
                        + mPhotoAnalysisProgressWeight * fraction;
                    break;
                case 2:
                    progress = mVideoAnalysisProgressWeight
                        + mPhotoAnalysisProgressWeight
                        + mCachingProgresssWeight * fraction;
                    break;
                case 3:
                    progress = 1.0f;
                    break;
                default:
                    progress = mCurrentProgress;
                    isSignificant = true;
                    break;
            }

            // Rate limit the call to the listener
            long currentTime = System.currentTimeMillis();
            // Reports within 100 ms of the last one are dropped unless they reach 1.0; a dropped
            // report does not update mCurrentProgress either.
            if ((currentTime - mLastProgressUpdateTime) < 100 &&
                    progress != 1.0f) {
                isSignificant = false;
            }

            if (isSignificant) {
                mCurrentProgress = progress;
                mLastProgressUpdateTime = currentTime;
                RtLogger.debug("RP-RealTimes", "updateProgress(" + phase + ", " + mCurrentProgress +
                    ") -> avw: " + mVideoAnalysisProgressWeight +
                    "-> apw: " + mPhotoAnalysisProgressWeight +
                    ", cw: " + mCachingProgresssWeight +
                    ", p: " + fraction);
                // The listener runs on whichever thread reported progress, and any exception it
                // throws is swallowed by the catch below.
                if (mProgressListener != null) {
                    mProgressListener.onProgress(this, phase, mCurrentProgress);
                }
            }
        } catch(Exception ex) {

        }
    }

    @Override
    public void onProgress(VideoSegmentPlanner planner, float fraction) {
        // Video planning reports as phase 0, the first band.
        updateProgress(0, fraction);
    }

    @Override
    public void onProgress(PhotoSegmentSelector selector, float fraction) {
        // Photo selection reports as phase 1, after the video band.
        updateProgress(1, fraction);
    }

    // ----------------------------------------------------------------------------------------
    private void markChanged() {
    }

    // ----------------------------------------------------------------------------------------
    /***
    * @param val true when a dummy composition should be generated
    */
    public void setGenerateDummyComposition(boolean val) {
        // Read by the preparation steps, so it has to be set before prepareAsync.
        mGenerateDummyComposition = val;
    }

    // ----------------------------------------------------------------------------------------
    public void setAudioFromVideoGpid(String audioFromVideoGpid) {
        // Also makes the video's audio the active track as ASSET_TYPE_VIDEO, so obtainAudio2 gives
        // it a duration and runAcmPreparation caches it.
        mAudioFromVideoGpid = audioFromVideoGpid;
        setAudioGpid(mAudioFromVideoGpid, AudioAssetType.ASSET_TYPE_VIDEO);
    }

    /***
     * Prepares the composition of the story on a background thread.
     * The work is asynchronous, and the completion listener will deliver the result.
     */
    public void prepareAsync(RealTimesGroup group, ProgressListener progressListener,
                             CompletionListener completionHandler, Activity activity) {

        // Each call starts a new thread and the steps run in sequence on it: weights, selections,
        // audio, cache preparation, scene limiting, composition. Between steps it returns
        // silently, without notifying either listener, once the activity is gone; any exception is
        // reported through notifyFailure unless the activity is gone.
        Thread thread =
            new Thread(new Runnable() {
                public void run() {

                    AppSession appSession = AppSession.getInstance();
                        try {
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // Step 1-A: Initialize and compute estimated generation time
                            initProgressWeights(group, progressListener);

                            // Step 1-B: Make sure we were not interrupted
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // Step 2-A: Obtain scene selections
                            obtainSceneSelection2(group, activity.getContentResolver());

                            // Step 2-B: Make sure we were not interrupted
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // Step 3-A: Do the audio preparation
                            obtainAudio2(group);

                            // Step 3-B: Make sure we were not interrupted
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // Step 4-A: Do the ACM preparation
                            runAcmPreparation();

                            // Step 4-B: Make sure we were not interrupted
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // Step 5-A: Limit the selected scenes
                            limitSelectedScenes();

                            // Step 5-B: Make sure we were not interrupted
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // Step 6-A: Compose
                            makeComposition2(activity);

                            // Step 6-B: Make sure we were not interrupted
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // All steps completed, notify the progress handler
                            markProgressComplete();

                            // Last chance to be sure we haven't been interrupted
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // Notify the completion handler
                            notifyCompletion(completionHandler);
                        } catch(Exception ex) {
                            // Was the app killed for some other purpose?
                            if (appSession.isActivityGone()) {
                                return;
                            }

                            // We have no choice. Notify the completion handler
                            // of this unexpected error
                            notifyFailure(completionHandler, ex);
                        } finally {
                            // Runs on every exit path, including the early returns, so no cache
                            // error outlives this run.
                            clearAcmThrowable();
                        }
                    }
                });
        // Uses IMPUtil's handler for anything that escapes run.
        thread.setUncaughtExceptionHandler(IMPUtil.silentExceptionHandler);
        thread.start();
    }

    // -------------------------------------------------------------------------------------------
    /**
     * Sets the progress listener and computes the progress weight of each preparation phase.
     * @param progressListener Object that will receive progress update messages.
     */
    private void initProgressWeights(RealTimesGroup group, ProgressListener progressListener) {

        // Each phase's weight is its estimate over the total. Example: photo 200, analysis 300 and
        // caching 500 give video 0.3, caching 0.5 and photo 0.2. With a zero total, video and
        // caching keep 0.33 and photo takes the remaining 0.34.
        long start = System.currentTimeMillis();

        mProgressListener = progressListener;

        // Categorize the items
        List<MediaItem> videoList = new ArrayList<>();
        List<MediaItem> photoList = new ArrayList<>();
        partitionByType(group.getItems(), videoList, photoList);

        // Estimate how much time each phase is going to take
        long photoDuration = estimatePhotoDuration(photoList);
        long analysisDuration = estimateAnalysisTime(videoList);
        long cachingDuration = 0;
        // Dummy compositions are not cached, so caching gets no weight.
        if (!mGenerateDummyComposition) {
            cachingDuration = AssetCacheManager.getInstance().estimateDownloadBytes(group.getItems(), null,
                    mTargetDuration, 4420L,
                    5000L,
                    5000L,
                    createTranscoderProfile());
        }

        RtLogger.debug("RP-RealTimes", "Caching Time Estimation =" + cachingDuration + " TargetDuration=" + mTargetDuration +
        	" SceneDuration=5000");

        // Preset the weights with default values
        double videoWeight = 0.33;
        double photoWeight = 0.33;
        double cacheWeight = 0.33;

        // Get the total duration
        double totalDuration = photoDuration + analysisDuration + cachingDuration;

        // Compute the correct weighs if we have a non null total duration
        if (totalDuration > 0) {
            cacheWeight = (double)cachingDuration / totalDuration;
        }

        if (totalDuration > 0) {
            videoWeight = (double)analysisDuration / totalDuration;
        }

        // Compute the photo weight as the remaining percentage
        photoWeight = 1.0 - cacheWeight - videoWeight;

        mVideoAnalysisProgressWeight = (float)videoWeight;
        mPhotoAnalysisProgressWeight = (float)photoWeight;
        mCachingProgresssWeight = (float)cacheWeight;
        mLastProgressUpdateTime = 0;
        // Reset to ready at the start of each preparation; loadMediaItemsFor can clear it again
        // during restore.
        mIsReady = true;

        long end = System.currentTimeMillis();

        long duration = end - start;
        RtLogger.debug("RP-RealTimes", "Story preparation duration - init(): " + duration);
    }

    // --------------------------------------------------------------------------------------
    private void makeComposition2(Activity activity) {

        long start = System.currentTimeMillis();

        List<Segment> composableFrames = new ArrayList<>();
        List<Segment> segments = new ArrayList<>();

        // Make a background segment using the current scene selection
        segments.add(createBackgroundSegment());

        // Add the scene selections selected by the user.
        // Also check if we have to fit the story within the
        // minimum scene duration length, which will reduce
        // the number of scenes
        if (shouldTrimScenes()) {
            // Trimming works on a fresh list from getSelectedSegments, so scenes it drops stay in
            // the scene selection list, though their segments get the new duration.
            segments.addAll(fitSceneDurations(getSelectedSegments()));
        } else {
            segments.addAll(getSelectedSegments());
        }

        // Add the postroll at the end of the story
        if (mIncludePostroll) {
            segments.add(createVideoSegment(mPostrollStartTime));
        }

        // Build the instructions
        List<SegmentInstruction> instructions = buildInstructions(segments);

        // Build the composition
        CompositionBuilder composer = new CompositionBuilder(
            createTranscoderProfile(), mFilterType);
        // Seeds below 2 pass -1 instead of the target duration.
        mComposition = composer.build(
            instructions,
            null,
            (mRandomSeed < 2) ? -1 : mTargetDuration,
            mAudioSegment,
            mAudioAssetType, activity);
        mComposition.setEnabled(mIsReady);
        // The seed modulo 4 picks the transition variant, so different seeds can vary the
        // transitions.
        mComposition.addTransition(mRealTransitionType,
            (int) (mRandomSeed % 4));
        mCompositionId = (mComposition != null) ? mComposition.getId() : -1;

        long end = System.currentTimeMillis();

        long duration = end - start;
        RtLogger.debug("RP-RealTimes", "Story preparation duration - makeComposition(): " + duration);
    }

    // --------------------------------------------------------------------------------------
    private void notifyCompletion(CompletionListener completionListener) {
        Throwable throwable;
        
        // Counted before the callback, so the listener already sees the new count.
        mCompletionCount++;

        // The cache error is handed over and cleared so it is reported only once; the composition
        // is delivered with it.
        throwable = mAcmThrowable;
        mAcmThrowable = null;

        completionListener.onComplete(this, mComposition, throwable);
    }

    // --------------------------------------------------------------------------------------
    private void notifyFailure(CompletionListener completionListener, Exception ex) {
        // Failures deliver no composition and do not change the completion count.
        completionListener.onComplete(this, null, ex);
    }

    // ----------------------------------------------------------------------------------------
    // This method gathers all relevant information about the selected scenes. It also computes
    // the optimal scene selection
    private void autoSelectScenes(RealTimesGroup group, ContentResolver contentResolver) {
        RtLogger.debug("RP-RealTimes", "Doing auto selection");

        // Fresh automatic segments and pending user segments are merged in proportion, the ones
        // that fit the target are chosen, every item gets a scene (leftover photos included), the
        // chosen ones are marked selected, and duplicate unselected scenes are removed.
        List<Segment> allSelectedSegments = new ArrayList<>();
        List<Segment> newAutomaticSegments = chooseAutoSegments(group.getItems(), group.getFlags(), contentResolver);
        List<Segment> pendingSegments = takePendingSegments();

        interleaveSegments(allSelectedSegments, newAutomaticSegments, pendingSegments);

        // Select the segments that we should use
        Set<Segment> selectedSegments = selectSegmentsWithinTarget(allSelectedSegments);

        // Convert or build a segment per media item
        List<SceneSelection> selectionList = buildSceneSelections(allSelectedSegments, group.getItems());

        // Mark the selected one
        markSelected(selectionList, selectedSegments);
        mSceneSelectionList = filterDuplicateScenes(selectionList);
    }

    // --------------------------------------------------------------------------------------
    private boolean convertOldContentSelection(RealTimesGroup group) {

        // The legacy blob holds an unused int, a scene count, and then a UTF GPID and a selected
        // flag per scene; only GPIDs that match one of the group's best segments become scenes.
        // Any read failure leaves the list null, and the blob is cleared in every case so
        // conversion is attempted only once.
        boolean converted = false;

        RtLogger.debug("RP-RealTimes", "Converting old content selection list");

        mSceneSelectionList = new ArrayList<>();
        byte[] blob = group.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO);
        Map<String, Segment> segmentMap =
            mapSegmentsById(extractBestSegments(group.getItems()));

        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(blob));
            // The first value is not used
            objectInputStream.readInt();
            int sceneCount = objectInputStream.readInt();
            for (int i = 0; i < sceneCount; i++) {
                String mediaItemGpid = objectInputStream.readUTF();
                boolean isSelected = objectInputStream.readBoolean();
                Segment segment = segmentMap.get(mediaItemGpid);
                if (segment != null) {
                    mSceneSelectionList.add(new SceneSelection(segment, isSelected));
                }
            }

            converted = true;
        } catch (Exception ex) {
            RtLogger.debugWithThrowable("RP-RealTimes", ex.getMessage(), ex);
            mSceneSelectionList = null;
        } finally {
            try {
                if (objectInputStream != null) objectInputStream.close();
            } catch (Exception e) {
            }

            RtLogger.debug("RP-RealTimes", "Clearing old content selection list");
            group.clearOldContentSelectionBlob();
        }

        return converted;
    }

    // --------------------------------------------------------------------------------------
    private void loadMediaItemsFor(List<Segment> unavailableSegments, final RealTimesGroup group) {

        // Blocks the preparation thread until the library query completes, so the segments have
        // their media or are marked unavailable before the next step.
        if (unavailableSegments.size() == 0) {
            return;
        }

        List<String> gpids = new ArrayList<>();
        for (Segment segment : unavailableSegments) {
            gpids.add(segment.getGlobalPersistentId());
        }

        List<String> deviceIds = new ArrayList<>();
        // Looks up two devices by flag values and queries the missing GPIDs on both.
        deviceIds.add(DeviceManager.getInstance().findDeviceByFlags(8).getKey());
        deviceIds.add(DeviceManager.getInstance().findDeviceByFlags(33795).getKey());

        MediaQuery mediaQuery = MediaQuery.forGlobalAndDeviceIds(gpids, deviceIds, null);
        final CountDownLatch latch = new CountDownLatch(1);
        MediaLibrary.getInstance().executeQuery(mediaQuery, new MediaLibraryFetchListener<MediaItem>() {
            @Override
            public void onQueryComplete(MediaLibrary sourceLibrary,
                                        MediaQuery mediaQuery,
                                        List<MediaItem> results,
                                        Exception e) {

                try {
                    Map<String, MediaItem> itemMap = new HashMap<>();
                    for (MediaItem item : results) {
                        // A local item always replaces what was stored, while a remote one is kept
                        // only if nothing was stored for that GPID, so the local copy wins in
                        // either order.
                        if (item.isOnLocalDevice() || !itemMap.containsKey(item.getGlobalPersistentID())) {
                            itemMap.put(item.getGlobalPersistentID(), item);
                        }
                    }

                    for (Segment segment : unavailableSegments) {
                        MediaItem mediaItem = itemMap.get(segment.getGlobalPersistentId());
                        if (mediaItem != null) {
                            segment.setMediaItem(mediaItem);
                        } else {
                            // The segment is missing, the theme is not ready
                            mUnavailableSegments.add(segment);
                            // mUnavailableSegments must already exist; restoreSceneSelections
                            // creates it before calling here.
                            mIsReady = false;
                        }
                    }

                    // Put the items into the group
                    for (MediaItem item : itemMap.values()) {
                        // Found items are added to the group so later steps see them among its
                        // items.
                        group.addMediaItem(item);
                    }
                } catch (Exception ex) {
                    mIsReady = false;
                } finally {
                    // In the finally block so the waiting thread is released even when processing
                    // throws.
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    // --------------------------------------------------------------------------------------
    private Collection<Segment> extractBestSegments(Collection<MediaItem> items) {

        // Plans video segments with no analysis limit (-1) and this theme as progress listener
        // (phase 0), then adds one whole-photo segment per photo, so videos come first.
        long start = System.currentTimeMillis();
        List<MediaItem> allVideoList = new ArrayList<>();
        List<MediaItem> allPhotoList = new ArrayList<>();
        partitionByType(items, allVideoList, allPhotoList);
        Collection<Segment> selectedSegments = new ArrayList<>();
        VideoSegmentPlanner vsp = new VideoSegmentPlanner(
            5000L,
            5000L,
            -1,
            ResultCache.getInstance(),
            this);
        List<VideoSegment> videoSegments = vsp.planSegments(allVideoList);
        selectedSegments.addAll(videoSegments);
        for (MediaItem item : allPhotoList) {
            PhotoSegment photoSegment = new PhotoSegment(item);
            selectedSegments.add(photoSegment);
        }
        long end = System.currentTimeMillis();
        
        long duration = end - start;
        RtLogger.debug("RP-RealTimes", "Story preparation duration - extractBestSegment(): " + duration);

        return selectedSegments;
    }

    // --------------------------------------------------------------------------------------
    private List<Segment> chooseAutoSegments(List<MediaItem> items,
            int flags, ContentResolver contentResolver) {

        List<MediaItem> allVideoList = new ArrayList<>();
        List<MediaItem> allPhotoList = new ArrayList<>();
        partitionByType(items, allVideoList, allPhotoList);
        
        long maxDuration;

        // Compute how much video should be analyzed
        if (mRandomSeed < 2) {
            maxDuration = -1;
        } else {
            if (mTargetDuration > 0) {
                maxDuration = mTargetDuration +
                    (mTargetDuration / 3) +
                        ((mRandomSeed - 2) * mTargetDuration / 2);
            } else {
                // Without a target, the limit is total video playback seconds times 100, at least
                // 80000: 1200 s gives 120000, 500 s gives 80000.
                double totalDuration = 0.0;
                for (MediaItem videoItem : allVideoList) {
                    totalDuration += videoItem.getPlaybackDuration();
                }
                if ((long)(totalDuration * 100.0) >= 80000) {
                    maxDuration = (long)(totalDuration * 100.0);
                } else {
                    maxDuration = 80000;
                }
            }
        }

        // Chose the segments
        List<Segment> selectedSegments = new ArrayList<>();

        long videoAnalysisStart = System.currentTimeMillis();
        VideoSegmentPlanner vsp = new VideoSegmentPlanner(
            5000L,
            5000L,
            maxDuration,
            ResultCache.getInstance(),
            this);
        List<VideoSegment> videoSegments = vsp.planSegments(allVideoList);
        RtLogger.debug("RP-RealTimes", "Story preparation duration - autoselect video analysis: " + (System.currentTimeMillis() - videoAnalysisStart));

        long photoAnalysisStart = System.currentTimeMillis();
        // Receives the number of planned video segments and the seed; this theme gets its progress
        // as phase 1.
        PhotoSegmentSelector psp = new PhotoSegmentSelector(
            4420L,
            mTargetDuration,
            videoSegments.size(),
            mRandomSeed,
            flags, this);
        List<PhotoSegment> photoSegments = psp.selectPhotos(allPhotoList, contentResolver);
        RtLogger.debug("RP-RealTimes", "Story preparation duration - autoselect photo analysis: " + (System.currentTimeMillis() - photoAnalysisStart));

        // Videos are a and photos b, so photos are spread evenly among the videos.
        interleaveSegments(selectedSegments, videoSegments, photoSegments);

        return selectedSegments;
    }

    // --------------------------------------------------------------------------------------
    private void partitionByType(Collection<MediaItem> items,
                                            Collection<MediaItem> outputVideos,
                                            Collection<MediaItem> outputPhotos) {
        
        // Items that are neither video nor photo are dropped.
        for (MediaItem item : items) {
            if (item.isVideo()) {
                outputVideos.add(item);
            } else if (item.isPhoto()) {
                outputPhotos.add(item);
            }
        }
    }

    // --------------------------------------------------------------------------------------
    private List<SceneSelection> buildSceneSelections(List<Segment> segments, List<MediaItem> items) {

        // Every segment becomes an unselected scene; items with no segment become whole-photo
        // scenes if they are photos and are left out if they are videos.
        List<SceneSelection> selectionList = new ArrayList<>();

        // Make a copy of the item map so we can track the remaining items
        Map<String, MediaItem> itemsMap = mapItemsById(items);
        for (Segment segment : segments) {
            selectionList.add(new SceneSelection(segment, false));
            itemsMap.remove(segment.getGlobalPersistentId());
        }

        // We have leftover as well
        for (MediaItem item : itemsMap.values()) {
            if (item.isPhoto()) {
                PhotoSegment photoSegment = new PhotoSegment(item);
                selectionList.add(new SceneSelection(photoSegment, false));
            }
        }

        // Odd seeds shuffle with a seed-based Random, so the same seed gives the same order; even
        // seeds sort by timestamp.
        if (mRandomSeed % 2 == 1) {
            Collections.shuffle(selectionList, new Random(mRandomSeed));
        } else {
            sortScenes(selectionList);
        }

        return selectionList;
    }

    // --------------------------------------------------------------------------------------
    private void markSelected(List<SceneSelection> list, Set<Segment> selected) {

        // Only sets flags to true and relies on Segment equality for the set lookup; scenes that
        // are not in the set keep their current flag.
        for (SceneSelection sceneSelection : list) {
            if (selected.contains(sceneSelection.getSegment())) {
                sceneSelection.setSelected(true);
            }
        }
    }

    // --------------------------------------------------------------------------------------
    private long computeSceneDuration(int sceneCount) {
        // If there is no target length, do not compute
        if (mTargetDuration == 0) {
            return 0;
        }

        // How much time do we have to distribute over the scenes
        final long prerollDuration = getPrerollDuration();
        final long postrollDuration = getPostrollDuration();
        final long adjustedDuration = Math.max(mTargetDuration - prerollDuration - postrollDuration, 0);
        final long duration = adjustedDuration / sceneCount;
        return duration;
    }

    // --------------------------------------------------------------------------------------
    private long computeAdjustedSceneDuration(int starting_scene_count, long excess_scene_count) {
        // Same share as computeSceneDuration but over the scenes left after trimming: 22500 over 8
        // - 3 scenes gives 4500.
        final long prerollDuration = getPrerollDuration();
        final long postrollDuration = getPostrollDuration();
        final long adjustedDuration = Math.max(mTargetDuration - prerollDuration - postrollDuration, 0);
        final long adjusted_scene_duration = adjustedDuration / (starting_scene_count - excess_scene_count);
        return adjusted_scene_duration;
    }

    // -------------------------------------------------------------------------------------------
    private List<Segment> fitSceneDurations(List<Segment> selectedSegments) {

        // Compute the target duration
        final int sceneCount = selectedSegments.size();
        // Example: target 30000, minimum 4000 and 8 scenes give 2812 ms, below the minimum, so 3
        // scenes are removed and the remaining 5 get 4500 ms. Otherwise every scene gets the
        // computed share.
        long sceneDuration = computeSceneDuration(sceneCount);

        // If we have to adjust the duration
        if (sceneDuration < mMinSceneDuration) {

            // How many scenes have we lost? Starting scene count minus the
            // trimmed scene count
            int trimmed_count = computeSceneCountOverflow(sceneCount, sceneDuration);
            mTargetSceneDuration = computeAdjustedSceneDuration(sceneCount, trimmed_count);

            // Remove all the exceeding scenes from the end of the list
            for (int i = sceneCount - 1; i >= sceneCount - trimmed_count; i--) {
                selectedSegments.remove(i);
            }
        } else {
            mTargetSceneDuration = sceneDuration;
        }

        for (Segment segment : selectedSegments) {
            // Every kept segment gets the same length, overwriting its own duration.
            segment.setDuration(mTargetSceneDuration);
        }

        return selectedSegments;
    }

    // ----------------------------------------------------------------------------------------
    private HelixVideoTranscoder.Profile createTranscoderProfile() {
        // A new profile on each call, derived from the cache manager's save quality ordinal.
        return HelixVideoTranscoder.Profile.fromOrdinal(AssetCacheManager.getSaveQuality());
    }
}
