/*
 * Models a RealTimes video story as a media library group whose playback is driven by a Theme. The
 * theme comes from one of three places: memory, the THEME blob property (deserialized lazily), or
 * a default built by getTheme; prepareForSave serializes it back before the group is stored. The
 * group's subtype, compared against the base group constants, and its flag bits decide the
 * persistent id, generation and selection types, release date offset and story type. So subtype,
 * flags and items must be in place before autoGeneratePID runs. fromStoryProxy and toStoryProxy
 * convert to and from the SDK proxy form, and resolvePlayableComposition hands the group to the
 * theme to build a Composition asynchronously.
 */
package com.altarel.IMP.medialibrary;

import android.app.Activity;
import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.ThemeUtils;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.DateFormats;
import com.altarel.util.IMPUtil;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.UrlEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 
 * RealTimes group. 
 *
 */
public class RealTimesGroup extends Story
{
    //////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////
    
    public static final int RT_GENERIC_BASE_GROUP   =  2;
    /**
     * The base group values are distinct powers of two. isEventRtGroup, isAdHocRtGroup and
     * isIntrinsicRtGroup test single bits, while generateGroupPid, getGenerationType,
     * isCuratedVideoStory and isSavedStory compare the whole subtype for equality.
     */
    public static final int RT_EVENT_BASE_GROUP     =  4;
    public static final int RT_CURATED_BASE_GROUP   =  8;
    public static final int RT_ADHOC_BASE_GROUP     = 16;
    public static final int RT_INTRINSIC_BASE_GROUP = 32;
    public static final int RT_SAVED_BASE_GROUP     = 64;
    
    public static final String PREFIX_GENERIC = "generic/";
    public static final String PREFIX_EVENT = "event/";
    public static final String PREFIX_TRIP = "trip/";
    public static final String PREFIX_CURATED = "curated/";
    public static final String PREFIX_ADHOC = "adhoc/";
    public static final String PREFIX_SAVED = "saved/";
    
    /**
     * This prefix is 14 characters long, which is the offset getOriginalGroupTypeNameFromPid cuts
     * from a saved group's PID to reach the part after it.
     */
    public static final String PREFIX_SAVED_RT_PID = "rltms://saved/";
        
    ////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Serialized theme.
     */
    public static final MediaProperty PROPERTY_THEME = new MediaProperty("THEME", 1L);
    
    /** Selected Item Info.
     */
    public static final MediaProperty PROPERTY_SELECTED_ITEM_INFO = new MediaProperty("SELECTEDITEMINFO", 1L);
    
    /**
     * This property stores count of scenes created for this group.
     */
    public static final MediaProperty PROPERTY_SCENE_COUNT = new MediaProperty("SCENECOUNT", 1L);
    
    /**
     * GPID parameter name: Auto scaling type
     */
     public static String AUTO_SCALING_TYPE_GPID_PARAM_NAME = "az";
    
    /**
     * GPID parameter name: Auto scaling start time 
     */
     public static String AUTO_SCALING_START_TIME_GPID_PARAM_NAME = "pr";
     
    /**
     * GPID parameter name: Auto scaling offset from the end
     */
     public static String AUTO_SCALING_END_OFFSET_TIME_GPID_PARAM_NAME = "pt";
     
    /**
     * Last group played date.
     */
     public static final MediaProperty PROPERTY_LAST_GROUP_PLAYED_DATE = new MediaProperty("LASTGROUPPLAYDDATE", 1L);
     
     
     /**
      * Significant (last modification) date.
      */
     public static final MediaProperty PROPERTY_SIGNIFICANT_DATE = new MediaProperty("SIGNIFICANTDATE", 1L);
    
    /**
     * Supported properties
     */
    private static ArrayList<MediaProperty> SUPPORTED_REAL_TIME_GROUP_PROPERTIES;
    static
    {
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES = new ArrayList<MediaProperty>(5);
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_LAST_GROUP_PLAYED_DATE);
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_SIGNIFICANT_DATE);
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_THEME);
    }
    
    /** 
     * This value is added to the group's release date. Trips use twice this value.
     */
    private static final long RT_GROUP_TIME_ADJUSTMENT = 1000;
    
    ////////////////////////////////////////////////////////////////////////////
    // State data
    ////////////////////////////////////////////////////////////////////////////
    
    /// Theme
    private Theme mTheme;
    
    /// suggested duration of the playable composition
    private long mSuggestedDuration = -1;
    
    /** The group defining the RealTimes group contents */
    private MediaItemGroup mContentDefiningGroup;
    
    /**
     * A seed value that needs to be changed whenever this group's items change. Used to
     * help with caching theme-related data.
     */
    private int mCacheSeed;
    
    /**
     * Only stored and returned through its getter and setter; the copy constructor does not carry
     * it over.
     */
    private int mNumberOfCreatedVideos;
    
    /**
     * Read from the story proxy in fromStoryProxy and passed back into the proxy built by
     * toStoryProxy.
     */
    private String templateName;
    private String templateTitle;
    
    //////////////////////////////////////////////////////////////////////////
    // Handlers
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Progress handler. 
     */
    public interface ProgressHandler
    {
        /**
         * Called from the theme's progress listener in resolvePlayableCompositionContd, with the
         * theme's operation id and progress passed through unchanged.
         */
        public void realTimesGroupDidUpdateProgress(RealTimesGroup realTimesGroup, int operationID, float progress);
    }
    
    /**
     * Completion handler.
     * 
     */
    public interface CompletionHandler
    {
        /**
         * Called once per theme completion with the resolved composition and the error the theme
         * reported; computeSuggestedDuration has already returned when it fires.
         */
        public void realTimesGroupDidResolvePlayableComposition(RealTimesGroup realTimesGroup, Composition composition, Throwable error);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor.
     */
    public RealTimesGroup(List<MediaItem> mediaItems, PropertyMap values)
    {
        // Delegates with copyMetaData true and the subtype flag true, so setGroupType(8) runs.
        this(mediaItems, values, true);
    }
    
    /**
     * Constructor.
     */
    public RealTimesGroup(List<MediaItem> mediaItems, PropertyMap values, boolean copyMetaData)
    {
        this(mediaItems, values, copyMetaData, true);
    }
    
    /**
     * Constructor.
     * 
     * @param mediaItems
     * @param values
     * @param copyMetaData
     * @param setGroupSubtype 
     */
    public RealTimesGroup(List<MediaItem> mediaItems, PropertyMap values, boolean copyMetaData, boolean setGroupSubtype)
    {
        super(mediaItems, values, copyMetaData);
        
    	// This flag only decides whether setGroupType(8) runs; no RealTimes subtype is set here.
    	if(setGroupSubtype)
    		setGroupType(8);
    }
    
    /**
     * Constructor.
     * 
     * @param mediaGroup
     */
    public RealTimesGroup(MediaItemGroup mediaGroup, List<MediaItem> mediaItems)
    {
        // Uses the explicit item list when given, otherwise the source group's items; metadata is
        // not copied and no group type is set.
        this(mediaItems != null ? mediaItems : mediaGroup.getItems(), mediaGroup.getValues(), false, false);
        this.setObjectID(mediaGroup.getObjectID());
        // Keeping the source as content-defining group makes getConversationEvent and both
        // participant getters answer from that group instead of this one.
        this.mContentDefiningGroup = mediaGroup;
    }
    
    /**
     * Creates a generic RealTimes group.
     */
    public RealTimesGroup()
    {
        // Null items and values give an empty group with group type 8 and the generic subtype;
        // fromStoryProxy starts from this state before adding items.
        this(null, null, true);
        setGroupSubtype(RT_GENERIC_BASE_GROUP);
    }
    
    /**
     * Constructor.
     */
    public RealTimesGroup(PropertyMap values, boolean copyMetaData)
    {
        this(null, values, copyMetaData);
    }
    
    /**
     * Copy constructor.
     */
    public RealTimesGroup(RealTimesGroup group)
    {
        // Items and all properties are copied without setting the group type, and setObjectID
        // below gives the copy the source's object ID.
        this(group.getItems(), group.getAllProperties(), true, false);
        mContentDefiningGroup = group.getContentDefiningGroup();
        mSuggestedDuration = group.mSuggestedDuration;
        setObjectID(group.getObjectID());
        // getTheme on the source builds a default theme if it had none, so the copy always
        // receives a theme; the cache seed, created-video count and template fields are not
        // copied.
        mTheme = new Theme(group.getTheme());
    }
    
    /**
     * Constructor.
     */
    public RealTimesGroup(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties)
    {
        // Builds from an object id and prefetched property values; the theme is not read here and
        // is deserialized from the THEME blob on first access.
        super(objectId, isFault, values, prefetchedProperties);
        setGroupType(8);
    }

    /**
     * Creates a group from the passed-in story proxy.
     * 
     * @param proxy story proxy
     */
    public static RealTimesGroup fromStoryProxy(StoryProxy proxy)
    {
        // Captured before any conversion work and stored below as the library insertion date.
        Date insertionDate = new Date();
        
        RealTimesGroup rtGroup = new RealTimesGroup();
        
        // Installing the proxy's theme first means the getTheme calls below return it instead of
        // creating a default.
        Theme theme = Theme.createFromProxy(proxy.getTheme());
        rtGroup.mTheme = theme;
        
        StoryType storyType = StoryType.HOME_EVENT;
        try
        {
            // An ordinal outside the enum throws and is caught, leaving HOME_EVENT as the fallback
            // story type.
            storyType = StoryType.values()[proxy.getStoryType()];
        }
        catch (Exception ex)
        {
        	RtLogger.warn("RP-Application", "Unable to determine storyType from proxy");
        }
        
        // Trips get flag 2048 (0x800) and flashbacks 16777216 (0x1000000), the same bits isTrip
        // and isFlashback test; they must be set before the PID and release date are computed.
        if (storyType == StoryType.TRIP_EVENT)
        {
            rtGroup.setFlags(2048);
        }
        else if (storyType == StoryType.FLASHBACK)
        {
            rtGroup.setFlags(16777216);
        }
        
        // set template name and title (if they exist)
        rtGroup.templateName = proxy.getTemplateName();
        rtGroup.templateTitle = proxy.getTemplateTitle();
        
        // Create the persistent id.
        rtGroup.autoGeneratePID();
        
        // For every subtype except curated, the overridden getLibraryInsertionDate returns the
        // release date, not this value.
        rtGroup.setLibraryInsertionDate(insertionDate);
        
        // Set the default global pid.
        rtGroup.setGlobalPersistentID(rtGroup.getPersistentID());
        
        // Setup the device key.
        Device device = DeviceManager.getInstance().findDeviceByFlags(1);
        // Requires a device matching flags 1; the group takes that device's key as its device ID.
        rtGroup.setDeviceID(device.getKey());
        
        List<String> itemGpids = new ArrayList<String>();
        itemGpids.add(rtGroup.getPersistentID());
        
        // Add the items
        List<MediaItemProxy> mediaItemProxies = proxy.getMediaItems();
        for (MediaItemProxy mediaItemProxy : mediaItemProxies)
        {
            // Items that fromProxy cannot convert (it returns null) are skipped rather than
            // failing the whole conversion.
            MediaItem mediaItem = MediaItem.fromProxy(mediaItemProxy);
            if (mediaItem != null)
            {
                rtGroup.addMediaItem(mediaItem);
            }
        }
        
        // Assign the scene selections only if existing
        {
            // One SceneSelection is built per scene proxy. A single unconvertible scene item
            // abandons the whole list, and the group falls back to the seed-only branch below.
            List<SceneSelection> sceneSelectionList = new ArrayList<SceneSelection>();
            List<SceneProxy> sceneProxies = proxy.getScenes();
            boolean sceneProxiesEmpty = sceneProxies == null || sceneProxies.size() == 0;
            if (!sceneProxiesEmpty)
            {
                for (SceneProxy sceneProxy : sceneProxies)
                {
                    MediaItem mediaItem = MediaItem.fromProxy(sceneProxy.getMediaItem());
                    if (mediaItem == null)
                    {
                        // something went wrong so cancel the scene selection
                        sceneProxiesEmpty = true;
                        break;
                    }
                    
                    // Items of media type 65536 become photo segments without timing. Every other
                    // type becomes a video segment cut from the proxy's start time and duration,
                    // with the duration passed twice.
                    if (mediaItem.getMediaType() == 65536)
                    {
                        PhotoSegment selectedSegment = new PhotoSegment(mediaItem);
                        sceneSelectionList.add(new SceneSelection(selectedSegment, sceneProxy.isSelected()));
                    }
                    else
                    {
                        VideoSegment selectedSegment = new VideoSegment(mediaItem, sceneProxy.getStartTime(), sceneProxy.getDuration(), sceneProxy.getDuration());
                        sceneSelectionList.add(new SceneSelection(selectedSegment, sceneProxy.isSelected()));
                    }
                }
                
                // Seed 0 marks a restored scene selection; getSelectType reports seeds of 1 or
                // less as USER for non-curated groups.
                if (!sceneProxiesEmpty)
                {
                    if (storyType == StoryType.AD_HOC)
                    {
                        rtGroup.setGroupSubtype(RT_ADHOC_BASE_GROUP);
                    }
                    else
                    {
                        rtGroup.setGroupSubtype(RT_EVENT_BASE_GROUP);        
                    }
                    
                    rtGroup.getTheme().setRandomSeed(0);
                    rtGroup.getTheme().setSceneSelectionList(sceneSelectionList);
                }
            }
            
            // With no usable scenes the seed depends on story type: ad hoc gets 1, still reported
            // as USER, and any other type gets 2, reported as AUTO.
            if (sceneProxiesEmpty)
            {
                if (storyType == StoryType.AD_HOC)
                {
                    rtGroup.setGroupSubtype(RT_ADHOC_BASE_GROUP);        
                    rtGroup.getTheme().setRandomSeed(1);
                }
                else
                {
                    rtGroup.setGroupSubtype(RT_EVENT_BASE_GROUP);        
                    rtGroup.getTheme().setRandomSeed(2);
                }
            }
        }
        
        // Create the persistent id again now that the subtype and items are set.
        rtGroup.autoGeneratePID();
        rtGroup.setGlobalPersistentID(rtGroup.getPersistentID());
        
        // Compute and set the last modification date.
        rtGroup.setLastModificationDate(rtGroup.getEndDate());
        // getReleaseDate returns a stored release date or, without one, the inherited date plus
        // 1000 ms (2000 ms for trips); that result is passed to setReleaseDate.
        rtGroup.setReleaseDate(rtGroup.getReleaseDate());
        
        // Compute and set the title.
        String title = proxy.getTitle();
        // setTitle routes the title to the theme when flag 0x200 is set, so the chosen title may
        // land on the theme instead of the group.
        if (title == null)
        {
            // Fall back to the location range, then to the date range of the group.
            title = MediaItemGroup.locationRangeStringForMediaItemGroup(rtGroup);
            if(title == null)
                title = MediaItemGroup.dateRangeStringForMediaItemGroup(rtGroup);
        }
        rtGroup.setTitle(title); 
        
        return rtGroup;
    }
    
    /**
     * Sets a new PID for this group according to the rules for PID generation (see
     * generateGroupPid).
     */
    public void autoGeneratePID()
    {
    	// Call again whenever subtype, flags or items change, because the generated PID depends on
    	// all of them.
    	setPersistentID(generateGroupPid());
    }
    
    /**
     * Sets a new PID for this Real Times group according to the rules for PID generation
     * for "Saved" real times groups, based on the passed in id.
     */
    public void autoGeneratePidForSaved(String uuid)
    {
    	// The uuid becomes optionalParams[0], which only the curated and saved branches of
    	// generateGroupPid read.
    	setPersistentID(generateGroupPid(uuid));
    }
    
    /**
     * Clears the selected items info property.
     */
    public void clearOldContentSelectionBlob()
    {
        // A null blob removes the legacy selection list that recoverSavedGroupItemRelationships
        // reads when the stored theme has no scene selections.
        setValueForBlobProperty(PROPERTY_SELECTED_ITEM_INFO, null);
    }
    
    /**
     * Computes the suggested duration by generating a dummy composition with a local theme.
     * Waits at most 5 seconds for the result.
     */
    public void computeSuggestedDuration(Activity activity)
    {
        // A separate theme keeps the group's own theme, seed and target duration untouched; it
        // uses seed 2 and a target duration of -1 and only produces a dummy composition.
        Theme theme = new Theme();
        theme.setRandomSeed(2);
        theme.setTargetDuration(-1);      
        theme.setGenerateDummyComposition(true);
        
        // The latch blocks the calling thread until the callback fires or five seconds pass; after
        // a timeout the callback may still set mSuggestedDuration later.
        final CountDownLatch fewerThanResolveTime = new CountDownLatch(1);
        
        theme.prepareAsync(
            this,
            null,
            new Theme.CompletionListener()
            {
                @Override
                public void onComplete(Theme theme, Composition composition, Throwable error) 
                {
                    if (composition != null)
                    {
                        // The suggested duration is the target end of the last track section, e.g.
                        // sections ending at 4000, 9000 and 15000 give 15000. With no composition
                        // or no sections the value stays as it was, initially -1.
                        List<TrackSection> sectionList = composition.getCompositionTrack().getSections();
                        if (sectionList.size() > 0)
                        {
                            TrackSection trackSection = sectionList.get(sectionList.size() - 1);
                            mSuggestedDuration = trackSection.getTargetEnd();
                        }
                    }
                    
                    // Counted down on both success and error, so the wait ends as soon as the
                    // theme reports either.
                    fewerThanResolveTime.countDown();
                }
            }, activity);
        
        try 
        {
        	// The await result is not checked, so a timeout and an interrupt both return with
        	// whatever duration has been set so far.
        	fewerThanResolveTime.await(5L, TimeUnit.SECONDS);
        } 
        catch (InterruptedException e) 
        {
        }
    }
    
    
    // Removes the voice narration from the theme and deletes its file unless
    // this is a saved story.
    public void deleteAssociatedVoiceNarrationFile()
    {
    	try
    	{
    		// The GPID is cleared and the theme re-serialized by prepareForSave before the
    		// narration file is deleted; saved stories keep their file, and any exception is
    		// swallowed.
    		Theme theme = getTheme();
    		String voicePid = theme.getVoiceNarrationGpid();
    		if(voicePid != null)
    		{
    			theme.clearVoiceNarrationGpid();
    			prepareForSave();
    			if(!isSavedStory())
    				ThemeUtils.deleteNarration(voicePid);
    		}
    	}
    	catch(Exception e)
    	{
    	}
    }

    /**
     * Generates a GPID for a group.
     * 
     * @param optionalParams Only used for curated and saved groups:
     *        for curated groups optionalParams[0] is appended to the prefix,
     *        for saved groups optionalParams[0] is placed before the library insertion time.  
     * @return the generated GPID
     */
    @Override
    public String generateGroupPid(Object... optionalParams) 
    {
        String uniquefyingId = "";
        int groupType = getGroupSubtype();
        if (groupType == RT_CURATED_BASE_GROUP)
        {
        	uniquefyingId = optionalParams != null ? (String) optionalParams[0] : "";
            uniquefyingId = "curated/" + uniquefyingId;
        }
        else if (groupType == RT_ADHOC_BASE_GROUP)
        {
            // unique id using the time stamp
            uniquefyingId = "adhoc/" + System.currentTimeMillis();
        }
        else if (groupType == RT_SAVED_BASE_GROUP)
        {
            // format: saved/<id>/<library insertion date>
            long libraryDate = getValueForDateProperty(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE).getTime();
            uniquefyingId = "saved/" + (String) (optionalParams != null ? optionalParams[0] : "") + "/" + libraryDate;
        }
        else if (groupType == RT_EVENT_BASE_GROUP)            
        {
        	// Event and trip have the same format except the prefix string
        	boolean isTrip = (getFlags() & 0x800) != 0;

        	// Flag 0x800 picks trip/ over event/. The suffix is the start date number from
        	// MediaItemGroup, so it depends on the items already added.
        	long firstMediaItemDate = MediaItemGroup.getGroupStartDateNumber(this);
            uniquefyingId = (isTrip ? "trip/" : "event/") + firstMediaItemDate;
        }
        else
        {
            long firstMediaItemDate = MediaItemGroup.getGroupStartDateNumber(this);
            // Generic and any unmatched subtype use generic/ with the same start date number.
            uniquefyingId = "generic/" + firstMediaItemDate;
        }
        
        return "rltms://" + uniquefyingId;    
    }
    
    /**
     * Retrieve type of RealTimes group which is saved in generate group id
     * @return
     */
    public RTEventTrackerWrapper.GenerationType getBaseType()
    {
    	// A saved group reports the type name parsed from its PID rather than SAVED, and that name
    	// is mapped back to a GenerationType.
    	String originalGroupType = this.getOriginalGroupTypeName();
    	return RTEventTrackerWrapper.GenerationType.fromOriginalGroupTypeName(originalGroupType);
    }
    
    /**
     * Returns the MediaItemGroup that defined this RealTimes group, if any.
     */
    public MediaItemGroup getContentDefiningGroup()
    {
        return mContentDefiningGroup;
    }
    
    /**
     * Retrieves the conversation event from the content-defining group, if any.
     */
    @Override
    public ShareEvent getConversationEvent()
    {
        // When built from a MediaItemGroup, sharing data comes from that group instead of this
        // group's own properties.
        if (mContentDefiningGroup != null)
        {
            return mContentDefiningGroup.getConversationEvent();
        }
        else
        {
            return super.getConversationEvent();
        }
    }
    
    /**
     * Returns the time estimate to prepare a playable composition.
     *
     * @return The time estimate, or 0 if there is no theme.
     */
    public long getEstimatedTimeForResolvingPlayableComposition()
    {
        Theme theme = getTheme();
        if (theme == null)
        {
            return 0;
        }
        
        // The current items are passed with mCacheSeed, which addMediaItem and invalidateCacheSeed
        // change whenever items are added.
        long duration = theme.estimateTotalDuration(getItems(), mCacheSeed);
        
        return duration;
    }
     
    public String getGPIDForSavedRealTimes()
    {
        Theme theme = getTheme();
        
        // sig is getSignature, st the selection type code, gt the generation type code and bt the
        // base type code. Changing any signature input, such as title, seed or selected scenes,
        // changes the whole GPID.
        String gPID = String.format("%s?sig=%s&st=%s&gt=%s&bt=%s",
                this.getPersistentID(),
                this.getSignature(),
                getSelectType().getCode(),
                getGenerationType().getCode(),
                getBaseType().getCode()
                
                );
        // Featured tracks add only the file name of their audio GPID and bundled tracks the full
        // GPID, both URL-encoded; other audio asset types add no rta parameter.
        if(theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK)
        {
        	String fileName = PathUtils.getFileName(theme.getAudioGpid());
        	gPID += "&rta=" + UrlEncoder.encode(fileName); 
        }
        else if(theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK)
        	gPID += "&rta=" + UrlEncoder.encode(theme.getAudioGpid());
        
        return gPID;
    }
    
    public String getGPIDForSavedRealTimes(Composition composition)
    {
        if (composition == null)
        {
            return getGPIDForSavedRealTimes();
        }
        
        String gPID = getGPIDForSavedRealTimes();
        EglVisualSurface.AutoScaling autoScaling = composition.getAutoScaling();
        // Auto-scaling parameters are added only when the composition uses auto-scaling. E.g. cut
        // time 2000, max track length 30000 and transition time 1000 give pr=2000 and pt=29000.
        if (autoScaling != EglVisualSurface.AutoScaling.none)
        {
            String withType = gPID + "&" + AUTO_SCALING_TYPE_GPID_PARAM_NAME + "=" + autoScaling.getCode();
            long startTime = composition.getCutTime();
            String withStart = withType + "&" + AUTO_SCALING_START_TIME_GPID_PARAM_NAME + "=" + startTime;
            long endOffset = composition.getMaxTrackLength() - composition.getTransitionTime();
            gPID = withStart + "&" + AUTO_SCALING_END_OFFSET_TIME_GPID_PARAM_NAME + "=" + endOffset;
        }
        
        return gPID;
    }
    
    public MediaItem getMostRecentlySavedRealTimesVideo(int selectedDeviceClass)
    {
    	Theme theme = getTheme();
    	// Returns null unless the theme's selection matches this group, so a group whose selection
    	// differs from its theme finds no saved video.
    	boolean setProductionMode = theme.isSelectionSameAs(this); 
    	if(!setProductionMode)
    		return null;
    	Device device = null;
    	// Every device matching the given flags contributes its key, so the query searches all of
    	// them.
    	List<Device> allDevices = DeviceManager.getInstance().getDevicesByFlags(selectedDeviceClass);
		ArrayList<String> deviceKeys = new ArrayList<String>(allDevices.size());
		Iterator<Device> devIt = allDevices.iterator();
		while ( devIt.hasNext() )
		{
		    device =  devIt.next();
		    deviceKeys.add(device.getKey());
		}
    	MediaQuery query = MediaQuery.forSavedRealTimes(this, deviceKeys, null);
    	
    	// Blocks until the query finishes and returns its first result, so which video counts as
    	// most recent depends on the query's ordering.
    	List<MediaItem> items = MediaLibrary.getInstance().executeBlockingQuery(query);
    	
    	if(items.size() > 0)
    		return items.get(0);
    	else
    		return null;
    }
      
    public int getNumberOfCreatedVideos()
    {
    	return mNumberOfCreatedVideos;
    }
    
    public String getOriginalGroupTypeName()
    {
    	RTEventTrackerWrapper.GenerationType generationType = getGenerationType();
    	if(generationType != RTEventTrackerWrapper.GenerationType.SAVED)
    		return generationType.getOriginalGroupTypeName();
    	else
    		return getOriginalGroupTypeNameFromPid();
    }
    
    /**
     * Premium flag.
     */
    public boolean getPremiumFlag()
    {
    	// Bit 0x10000 of the flags, the same bit setPremiumFlag sets and clears.
    	return ((getFlags() & 0x10000) != 0);
    }
    
    /**
     * Gets the presentation description of this group.
     * 
     * @return The presentation description.
     */
    @Override
    public String getPresentationDescription()
    {
    	// Flag bit 64 or a null title yields an empty description; otherwise the description is
    	// the group's date range string.
    	boolean isSavedRTGroup = ((getFlags() & 64) == 64);
    	String title = getTitle();
       
    	String description = "";
    	
    	if (!isSavedRTGroup  && title != null)
    	{
    		description = MediaItemGroup.dateRangeStringForMediaItemGroup(this);
    	}
    	
        return description;
    }
    
    /** Gets the presentation title of this group.
     * 
     * @return
     */
    @Override
    public String getPresentationTitle()
    {
        // Title.
        String title = getTitle();
        
        // Computed start date range.
        if(title == null)
            title = MediaItemGroup.dateRangeStringForMediaItemGroup(this);
        
        return title;
    }
    
    @Override
    public Date getReleaseDate()
    {
    	// A stored release date is returned unchanged; only the inherited fallback gets the time
    	// offset.
    	Date releaseDate = getValueForDateProperty(MediaEntity.PROPERTY_RELEASE_DATE);
    	if (releaseDate == null) {
    		releaseDate = super.getReleaseDate();
    		if (releaseDate != null) {
    			// Trips are adjusted by 2 sec, all other RT groups by 1 sec
    			// (see RT_GROUP_TIME_ADJUSTMENT)
    			boolean isTrip = (getFlags() & 0x800) != 0;
    			// RT_GROUP_TIME_ADJUSTMENT << 1 is 2000 ms, so an inherited date at 10000 ms
    			// becomes 12000 ms for a trip and 11000 ms otherwise.
    			long timeAdjustment = (isTrip ? (RT_GROUP_TIME_ADJUSTMENT << 1) : RT_GROUP_TIME_ADJUSTMENT);
    			releaseDate = new Date(releaseDate.getTime() + timeAdjustment);
    		}
    	}
    	
    	return releaseDate;
    }

    public RTEventTrackerWrapper.SelectionType getSelectType()
    {
    	// Reads mTheme directly, so the theme must already be loaded. Seeds 0 and 1 give USER
    	// unless the group is curated, and higher seeds such as 2 give AUTO; e.g. ad hoc seed 1 is
    	// USER, curated seed 0 is AUTO.
    	return mTheme.getRandomSeed() <= 1L ? 
    						isCuratedVideoStory() ? RTEventTrackerWrapper.SelectionType.AUTO : RTEventTrackerWrapper.SelectionType.USER 
    						: 
    						RTEventTrackerWrapper.SelectionType.AUTO;
    }
    
    /**
     * Retrieves the shared-from participants of the content-defining group, if any.
     */
    @Override
    public List<ShareParticipant> getSharedFromParticipants()
    { 
        if (mContentDefiningGroup != null)
        {
            return mContentDefiningGroup.getSharedFromParticipants();
        }
        else
        {
            return super.getSharedFromParticipants();
        }
    }
    
    /**
     * Retrieves the shared-to participants of the content-defining group, if any.
     */
    @Override
    public List<ShareParticipant> getSharedToParticipants()
    {
        if (mContentDefiningGroup != null)
        {
            return mContentDefiningGroup.getSharedToParticipants();
        }
        else
        {
            return super.getSharedToParticipants();
        }
    }
    
    /**
     * Application signature.
     * 
     * @return The Base64 encoded MD5 digest of the group's signature input.
     */
    public String getSignature()
    {
        // Signature is Base64 encoded MD5 digest of:
        //     - startDate
        //     - endDate
        //     - item count
        //     - randomSeed
        //     - duration (target duration)
        //     - filter
        //     - transition
        //     - music track GPID
        //     - audio start time (if set)
        //     - preroll background color
        //     - preroll background item GPID and start time
        //     - selected scene items
        //     - title
        //     - description
    	Theme theme = getTheme();
    	
    	List<MediaItem> items = getItems();
    	theme.getMediaItems();
        
        // The full date-time format is part of the hashed input, so changing that format changes
        // every signature.
        SimpleDateFormat dateFormat = DateFormats.getInstance().getFullDateTime();
        Date startDate = this.getStartDate();
        Date endDate = this.getEndDate();
        
        StringBuilder signatureInput = new StringBuilder(512);
        // Null dates are left out entirely rather than written as empty fields.
        if (startDate != null)
        {
            signatureInput.append("startDate=")
                          .append(dateFormat.format(startDate))
                          .append(';');
        }
        if (endDate != null)
        {
            signatureInput.append("endDate=")
                          .append(dateFormat.format(endDate))
                          .append(';');
        }
        // Fixed-order key=value; pairs, e.g. count=3;randSeed=2;duration=...; the order matters
        // because MD5 is taken over this exact string.
        signatureInput.append("count=")
                      .append(items.size())
                      .append(';')
                      .append("randSeed=")
            		  .append(theme.getRandomSeed())
            		  .append(';')
                      .append("duration=")
                      .append(theme.getTargetDuration())
                      .append(';')
                      .append("filter=")
                      .append(theme.getFilterType())
                      .append(';')
                      .append("transition=")
                      .append(theme.getRealTransitionType())
                      .append(';')
                      .append("music=")
                      .append(theme.getAudioGpid())
                      .append(';');
        
        int audioStartTime = theme.getAudioStartTime();
        // Optional fields are written only when they differ from their defaults: an audio start of
        // 0, the default background colour and a null background item are all omitted.
        if(audioStartTime != 0)
            signatureInput.append("audioStartTime=")
                          .append(audioStartTime)
                          .append(';');
        
        int backgroundColor = theme.getBackgroundColor();
        if(backgroundColor != Theme.DEFAULT_BACKGROUND_COLOR)
    		signatureInput.append("prerollBackgroundColor=")
        				.append(backgroundColor)
        				.append(';');
        String backgroundItemGPID = theme.getBackgroundItemGpid();
	    	if(backgroundItemGPID != null)
	    	{
        		signatureInput.append("prerollBackgroundItemGPID=")
        					.append(backgroundItemGPID)
        					.append(';');
	    		long startTime = theme.getBackgroundItemStartTime();
	    		signatureInput.append("prerollBackgroundItemStartTime")
	    					.append(startTime)
	    					.append(';');
	    	}
        signatureInput.append("items=");
        // Only selected scenes contribute, each GPID followed by a comma, e.g. items=g1,g2,; the
        // title and description follow, and StringBuilder writes null for either when absent.
        if(theme.hasSceneSelections()){
        	List<SceneSelection> scenes = theme.getSceneSelectionList();
        	for(SceneSelection scene : scenes){
        		if(scene.isSelected())
        			signatureInput.append(scene.getSegment().getGlobalPersistentId())
        					.append(',');        		
        	}
        }
        
        signatureInput.append(';')
        			  .append("title=")
        			  .append(getTitle())
        			  .append(';')
        			  .append("description=")
                      .append(getDescription())
                      .append(';');
        
        // Use MD5 to digest the input string, and then encode the digest as base64.
        String signature = "";
        try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so the same text hashes the same only
	        // under the same charset.
	        md.update(signatureInput.toString().getBytes());
	        byte[] digest = md.digest();
	        // The 16-byte MD5 digest is Base64-encoded with flags value 10. If the digest fails,
	        // the stack trace is printed and an empty signature is returned.
	        signature = Base64.encodeToString(digest, 10);
	        
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return signature;
    }
    
    /**
     * Returns the suggested duration.
     * 
     * @return The suggested duration, or -1 if this value has not yet been computed, or if
     * a playable composition could not be formed.
     */
    public long getSuggestedDuration()
    {
        return mSuggestedDuration;
    }
    
    /**
     * Theme.
     * 
     * @return The theme. Lazy loaded when this object is loaded from the persistent store.
     */
    public Theme getTheme()
    {
        // Fall back to the default theme.
        if(xGetTheme() == null)
        {
            // Assigning mTheme makes this default permanent for the object, so later xGetTheme
            // calls return it instead of reading the THEME blob.
            mTheme = new Theme();
            
            // Determine which max duration to use.
            long maxDuration = -1;
            if (this.isEventRtGroup() || this.isIntrinsicRtGroup()) 
            {
                // Event and intrinsic groups get seed 2 and a target duration: the default max
                // duration in preview, otherwise the default target duration. Other subtypes get
                // seed 1 and the theme's own target.
                maxDuration = (this.isPreview() ? Theme.getDefaultMaxDuration() : Theme.getDefaultTargetDuration());
                mTheme.setRandomSeed(2);
                mTheme.setTargetDuration(maxDuration);
            }
            else
            {
                mTheme.setRandomSeed(1);
            }
        }
        
        return mTheme;
    }
    
    /**
     * Overriding to provide custom behavior if the title is set by the theme.
     */
    @Override
    public String getTitle()
    {
    	// With flag 0x200 a non-empty theme presentation title wins; an empty one falls back to
    	// the stored group title.
    	boolean titleFromTheme = ((getFlags() & 0x200) != 0);
    	if (titleFromTheme)
    	{
    		Theme theme = getTheme();
    		String themeTitle = theme.getPresentationTitle();
    		
    		if (IMPUtil.isNotEmpty(themeTitle))
    			return themeTitle;
    	}
    	
    	return super.getTitle();
    }
    
    @Override
    public Object getValueForProperty(MediaProperty key)
    {
        // These three keys go through the overridden getters, so generic property reads see the
        // computed insertion, modification and played dates.
        if (MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE.equals(key))
        {
            return getLibraryInsertionDate();
        } else if (MediaEntity.PROPERTY_LAST_MODIFICATION_DATE.equals(key))
        {
            return getLastModificationDate();
        } 
        else if (PROPERTY_LAST_GROUP_PLAYED_DATE.equals(key))
        {
            return getLastPlayedDate();
        } 
        else
        {
            return super.getValueForProperty(key); 
        }
    }
    
    public boolean hasNonFreeOptionsSet()
    {
    	Theme theme = getTheme();
    	
        // A featured track counts as non-free only when its GPID is not one of these ten and the
        // configuration marks featured tracks as premium.
        Set<String> freeTracks = new HashSet<String>();
        freeTracks.add("rta://RTACloud/7");
        freeTracks.add("rta://RTACloud/5");
        freeTracks.add("rta://RTACloud/2");
        freeTracks.add("rta://RTACloud/3");
        freeTracks.add("rta://RTACloud/1");
        freeTracks.add("rta://RTACloud/4");
        freeTracks.add("rta://RTACloud/10");
        freeTracks.add("rta://RTACloud/6");
        freeTracks.add("rta://RTACloud/8");
        freeTracks.add("rta://RTACloud/9");
        
        boolean featuredTrack = freeTracks.contains(theme.getAudioGpid());
        
        // True when any premium option is in use: a premium transition, a non-free featured track,
        // or a missing watermark while watermark removal is premium.
        return
        		theme.getRealTransitionType().isPremiumAvailable() || 
        		(theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK && !featuredTrack && ConfigManager.getInstance().isFeaturedTracksPremium()) ||  
        		(!theme.hasWatermark() && ConfigManager.getInstance().isWatermarkRemovalPremium());
    }
    
    /**
     * Increments the cache seed due to either an addition or removal of MediaItems.
     */
    public void invalidateCacheSeed()
    {
        // We don't care if this overflows.
        mCacheSeed++;
    }
    
    public boolean isAdHocRtGroup()
    {
        // A bit test, so a subtype combining several base bits answers true to each matching
        // isXxxRtGroup check.
        return (getGroupSubtype() & RT_ADHOC_BASE_GROUP) != 0;
    }
    
    public boolean isContentDefinedByGroup()
    {
        return mContentDefiningGroup != null;
    }
    
    @Override
    public boolean isCuratedVideoStory()
    {
        // Equality rather than a bit test, as in isSavedStory and isSuggestedStory.
        return getGroupSubtype() == RT_CURATED_BASE_GROUP;
    }
    
    public boolean isEventRtGroup()
    {
        return (getGroupSubtype() & RT_EVENT_BASE_GROUP) != 0;
    }
    
    public boolean isFlashback()
    {
        return (getFlags() & 0x1000000) != 0;
    }
    
    @Override
    public final boolean isPlayable()
    {
        // A RealTimes group is always playable.
        return true;
    }
    
    public boolean isPlayableInOfflineMode()
    {
    	// getTheme builds a default theme when none is stored, so this always has a theme to ask.
    	return getTheme().allItemsUsable(this.getItems());
    }
    
    public boolean isIntrinsicRtGroup()
    {
        return (getGroupSubtype() & RT_INTRINSIC_BASE_GROUP) != 0;
    }
    
    @Override
    public boolean isSavedStory()
    {
        return getGroupSubtype() == RT_SAVED_BASE_GROUP;
    }
    
    @Override
    public boolean isSuggestedStory()
    {
        // All groups except for user-saved groups are suggested.
        return getGroupSubtype() != RT_SAVED_BASE_GROUP;
    }
    
    /**
     * Always returns true for a RealTimes group.
     */
    @Override
    public final boolean isVideoStory()
    {
        return true;
    }
    
    public boolean isTrip()
    {
        // The same 0x800 bit that fromStoryProxy sets for trip stories, which also selects the
        // trip/ PID prefix and the 2000 ms release offset.
        return (getFlags() & 0x800) != 0;
    }
       
    @Override
    public void prepareForSave()
    {
        // The owner ID is set on every save, before the theme is written.
        setOwnerID(AppConfig.getSubscriberId());
        
        // Save the theme.
        Theme theme = getTheme();
        if(theme != null)
        {
        	ObjectOutputStream s = null;
        	try
        	{
        		// Save the theme.
        		ByteArrayOutputStream bs = new ByteArrayOutputStream();
        		s = new ObjectOutputStream(bs);
        		// Java serialization of the whole Theme; xGetTheme reads these bytes back with
        		// ObjectInputStream, so Theme must stay serializable and compatible with blobs
        		// already stored.
        		s.writeObject(theme);
        		
        		byte[] bytes = bs.toByteArray();
        		setValueForBlobProperty(PROPERTY_THEME, bytes);
        	}
        	catch(Exception x)
        	{
        		// On failure the THEME blob keeps its previous value and only a debug line is
        		// logged.
        		RtLogger.debug("RP-MediaLibrary", "can't write theme: " + getPersistentID() + ", error: " + x);
        	}
        	finally
        	{
        		try
        		{
        			s.close();
        		}
        		catch(Exception x)
        		{
        		}
        	}
        }
        else
        {
            setValueForBlobProperty(PROPERTY_THEME, null);
        }
    }
    
    /**
     * Restores group items from the scene selections stored in the theme, or
     * from the old selected item info property.
     * 
     * WARNING: this method overrides part of group items and
     * must be followed or accompanied with updating group DB
     * 
     * @return false if nothing was changed/attached, true otherwise
     */
    public boolean recoverSavedGroupItemRelationships()
    {
    	boolean resultSomethingAdded = false;
        List<String> knownPids = new ArrayList<String>();
        // This reads the theme without the default-theme fallback of getTheme(), so a group with
        // neither a loaded nor a stored theme uses the old selection info below.
        Theme storedTheme = xGetTheme();
        // Every scene selection contributes its GPID, whether selected or not.
        List<SceneSelection> sceneSelectionList = storedTheme != null ? storedTheme.getSceneSelectionList() : null;
        if(sceneSelectionList != null)
        {
	        for (SceneSelection scene : sceneSelectionList)
	        {
	        	String gpid =   scene.getSegment().getGlobalPersistentId();
	        	knownPids.add(gpid);
	        }
        }
        else
        {
        	// Fall back: the information about selected items might be still
        	// available in old Group property named PROPERTY_SELECTED_ITEM_INFO
            knownPids.addAll(readGpidsFromOldContentSelectionList());
        }
        
        List<String> distinctDevices = new ArrayList<String>();
        // Items are searched on the devices found by flags 8 and 33795; each lookup must find a
        // device for getKey to succeed.
        distinctDevices.add(DeviceManager.getInstance().findDeviceByFlags(8).getKey());
        distinctDevices.add(DeviceManager.getInstance().findDeviceByFlags(33795).getKey());
        
        MediaQuery query = MediaQuery.forGlobalAndDeviceIds(knownPids, distinctDevices, null);
        List<MediaItem> items = MediaLibrary.getInstance().executeBlockingQuery(query);
        
        // remove duplicates by choosing just one item per global pid
        Map<String, MediaItem> distinctGlobalPids = new HashMap<String, MediaItem>();
        for(MediaItem item : items)
        {
        	// A local-device item always replaces an earlier entry, while a non-local one is kept
        	// only if its GPID is unseen. So whether a cloud copy of G comes before or after a
        	// local copy, the local one remains.
        	if(item.isOnLocalDevice() || !distinctGlobalPids.containsKey(item.getGlobalPersistentID()))
        		distinctGlobalPids.put(item.getGlobalPersistentID(), item);
        }
        
        // remove all known items
        List<MediaItem> groupItems = getItems();
        // Items already in the group are dropped, so only missing ones are re-added; each
        // addMediaItem call also bumps the cache seed.
        if(groupItems != null)
	        for(MediaItem it : groupItems)
	        	distinctGlobalPids.remove(it.getGlobalPersistentID());
        
        for(MediaItem item : distinctGlobalPids.values())
        {
        	addMediaItem(item);
        	resultSomethingAdded = true;
        }
        
        return resultSomethingAdded;
    }

    public void resolvePlayableComposition(final ProgressHandler progressHandler, final CompletionHandler completionHandler, final Activity activity)
    {        
        
        // All work happens in resolvePlayableCompositionContd; this public entry only forwards its
        // three arguments.
        resolvePlayableCompositionContd(progressHandler, completionHandler, activity);
        
    }

    private void resolvePlayableCompositionContd(final ProgressHandler progressHandler, final CompletionHandler completionHandler, final Activity activity)
    {
        Theme theme = getTheme();
        if (theme == null)
        {
            completionHandler.realTimesGroupDidResolvePlayableComposition(this, null, new IllegalStateException());
        }
        
        // The presentation title is always pushed to the theme, but the description only when the
        // theme has none, so a description set through setPresentationDescription is kept.
        theme.setPresentationTitle(getPresentationTitle());
        if (!IMPUtil.isNotEmpty(getTheme().getPresentationDescription()))
        {
            theme.setPresentationDescription(getPresentationDescription());
        }
        
        theme.prepareAsync(
                this,
                new Theme.ProgressListener()
                {
                    @Override
                    public void onProgress(Theme theme, int operationID, float progress) {
                        // RealTimesGroup.this is needed because this inside the anonymous listener
                        // refers to the listener.
                        progressHandler.realTimesGroupDidUpdateProgress(RealTimesGroup.this, operationID, progress);
                    }
                },
                new Theme.CompletionListener()
                {
                    @Override
                    public void onComplete(Theme theme, Composition composition, Throwable error) 
                    {
                        // Save the theme after its first completion so the generated random seed is kept.
                        if (theme.getCompletionCount() == 1 && !isSavedStory() && RealTimesGroup.this.getObjectID() != 0)
                        {
                        	try
                    		{
                        		MediaLibrary.getInstance().saveEntity(RealTimesGroup.this, null);
                    		}
                    		catch(Exception x)
                    		{
                    			
                    		}
                        }
                        
                        // Starts a second, dummy preparation and can hold this callback for up to
                        // five seconds before the handler sees the composition.
                        computeSuggestedDuration(activity);
                        
                        completionHandler.realTimesGroupDidResolvePlayableComposition(RealTimesGroup.this, composition, error);
                    }
                },
                activity);
    }
       
    /**
     * Saves this group to the media library.
     */
    protected void saveGroupToMediaLibrary()
    {
    	RealTimesGroup group = this;
        // The theme is serialized first so the saved entity carries the current THEME blob;
        // endChanges runs in the save callback whether or not the save failed.
        prepareForSave();
        group.beginChanges();
        MediaLibrary.getInstance().saveEntity(this, new MediaLibrarySaveListener()
        {
        	@Override
        	public void mediaLibraryDidSave(MediaLibrary medialibrary, Exception exception)
        	{
        		group.endChanges();
        	}
        });
    }
    
    @Override
    public void addMediaItem(MediaItem mediaItem)
    {
        // Every addition changes the cache seed, including items added by fromStoryProxy and
        // recoverSavedGroupItemRelationships.
        super.addMediaItem(mediaItem);

        // Adding a new item to the group results in a cache seed change.
        invalidateCacheSeed();
    }
    
    public void setAndSavePremiumFlag(boolean isPremium)
    {
    	try
    	{
	    	beginChanges();
	    	setPremiumFlag(isPremium);
	    	Integer flagsValue = getFlags();
	    	MediaQuery query = new MediaQuery(1);
	        // Updates only the flags column of the row whose primary key is this object ID, rather
	        // than saving the whole entity; endChanges in the callback closes the beginChanges
	        // above.
	        query.addPredicate(new MediaPropertyPredicate(Long.valueOf(this.getObjectID()), MediaEntity2.COLUMN_PRIMARY_KEY, 0));
	        List<UpdateOperation> updates = new ArrayList<UpdateOperation>(1);
			updates.add(new UpdateOperation(flagsValue, MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.SET));
			MediaLibrary.getInstance().applyUpdates(query, updates, new MediaLibrarySaveListener()
	        {
	        	@Override
	        	public void mediaLibraryDidSave(MediaLibrary medialibrary, Exception exception)
	        	{
	        		endChanges();
	        	}
	        });
    	}
    	catch(Exception x)
    	{
    		RtLogger.error("RP-RealTimes", "setAndSavePremiumFlag error " + x);
    	}
    }
    
    /**
     * Sets the last group played date.
     */
    public void setLastPlayedDate(Date lastPlayedDate)
    {
    	setValueForDateProperty(PROPERTY_LAST_GROUP_PLAYED_DATE, lastPlayedDate);
    }
    
    public void setNumberOfCreatedVideos(int value)
    {
    	mNumberOfCreatedVideos = value;
    }
    
    public void setPremiumFlag(boolean isPro)
    {
    	Integer flags = getFlags();
    	// Bit 0x10000 is set or cleared without touching other flags, e.g. 0x200 becomes 0x10200
    	// and back.
    	if(isPro)
    		flags |= 0x10000;
    	else
    		flags &= ~0x10000;
    	setFlags(flags);
    }
    
    /**
     * Sets the presentation description value.
     * 
     * @param presentationDescription
     */
    public void setPresentationDescription(String presentationDescription)
    {
        // Writes straight to the theme, and resolvePlayableCompositionContd then keeps it instead
        // of computing the date range description.
        getTheme().setPresentationDescription(presentationDescription);
    }
    
    /**
     * Set the theme seed value.
     * 
     * @param themeSeed
     */
    public void setRandomSeed(long themeSeed)
    {
        // The seed feeds getSelectType and the signature, so changing it changes the GPID built
        // for saved RealTimes.
        Theme theme = getTheme();
        theme.setRandomSeed(themeSeed);
    }
    /**
     * Sets the title on the theme if the theme-title flag is set.
     */
    @Override
    public void setTitle(String title)
    {
    	// Mirrors getTitle: with flag 0x200 the title goes to the theme and the stored group title
    	// is left unchanged.
    	boolean titleFromTheme = ((getFlags() & 0x200) != 0);
    	if (titleFromTheme)
    	{
    		Theme theme = getTheme();
    		theme.setPresentationTitle(title);
    	}
    	else
    	{
    		super.setTitle(title);
    	}
    }
    
    public StoryProxy toStoryProxy(String name, int storyType, int storyRank)
    {
    	List<MediaItemProxy> mediaItemProxies = new ArrayList<MediaItemProxy>();
    	List<SceneProxy> sceneProxies = new ArrayList<SceneProxy>();
    	
    	List<MediaItem> mediaItemList = getItems();    	
    	for(MediaItem mediaItem : mediaItemList)
    	{
    		// Each item becomes a media item proxy. Each scene selection becomes a scene proxy
    		// with its segment's source start time, duration and selected state, which
    		// fromStoryProxy reads back.
    		mediaItemProxies.add(mediaItem.toProxy());
    	}
    	
    	List<SceneSelection> sceneSelectionList = this.getTheme().getSceneSelectionList();
    	if(sceneSelectionList != null && sceneSelectionList.size() > 0){
	    	sceneSelectionList = this.getTheme().getSceneSelectionList();
	    	for(SceneSelection selection:sceneSelectionList){
	    		SceneProxy scene = new SceneProxy(selection.getSegment().getMediaItem().toProxy(),
	    				selection.getSegment().getSourceStartTime(),
	    				selection.getSegment().getDuration(),
	    				selection.isSelected());
	    		sceneProxies.add(scene);
	    	}
    	}
    	
    	// A storyType of -1 derives the type from the group with precedence ad hoc, then trip,
    	// then flashback, else home event. E.g. an ad hoc group carrying the trip flag is reported
    	// as AD_HOC.
    	if (storyType == -1)
    	{
			StoryType rtStoryType = StoryType.HOME_EVENT;
			if (this.isAdHocRtGroup())
			{
				rtStoryType = StoryType.AD_HOC;
			}
			else if (this.isTrip())
			{
				rtStoryType = StoryType.TRIP_EVENT;
			}
			else if (isFlashback())
			{
				rtStoryType = StoryType.FLASHBACK;
			}
			
    		storyType = rtStoryType.ordinal();
    	}
    	
    	// A null name uses the group's PID as the proxy id.
    	String id = name == null ? this.getPersistentID(): name;
    	
    	StoryProxy proxy = new StoryProxy(id, this.getTheme().createProxy(), this.getTitle(), false, 
    			storyType, storyRank, templateName, sceneProxies, mediaItemProxies);
    	proxy.setTemplateTitle(templateTitle);
    	
    	return proxy;
    }
    
    /**
     * Last group played date.
     * 
     * @return The last played date.
     */
    @Override
    public Date getLastPlayedDate()
    {
    	return getValueForDateProperty(PROPERTY_LAST_GROUP_PLAYED_DATE);
    }
    
    /**
     * Last modification date: the later of the last played date and the library insertion date.
     * 
     * @return The last modification date.
     */
    @Override
    public Date getLastModificationDate()
    {
    	Date lastPlayedDate = getLastPlayedDate();
    	Date insertionDate = getLibraryInsertionDate();
    	// The played date is chosen only when it is strictly after the insertion date, e.g. played
    	// 2000 ms and inserted 1000 ms give 2000. A null played date gives the insertion date,
    	// which may itself be null.
    	Date result = lastPlayedDate != null && (insertionDate == null || insertionDate.before(lastPlayedDate)) ? lastPlayedDate : insertionDate;
    	return result;
    }
    
    @Override
    public Date getLibraryInsertionDate()
    {
        // Curated groups read the stored property; every other subtype reports its release date,
        // including the 1000 or 2000 ms offset when none is stored.
        if(getGroupSubtype() == RT_CURATED_BASE_GROUP)
            return getValueForDateProperty(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
        
        return getReleaseDate();
    }
    
    /**
     * Deserializes the old content selection blob.
     */
    private List<String> readGpidsFromOldContentSelectionList()
    {
    	List<String> contentSelectionGpids = new ArrayList<String>();

    	ObjectInputStream s = null;

    	try
    	{
    		// A null blob or truncated data ends the read in the empty catch, returning the GPIDs
    		// read so far (none for a null blob).
    		byte[] bytes = getValueForBlobProperty(PROPERTY_SELECTED_ITEM_INFO);

    		// Layout: an int version that is skipped, an int count, then count pairs of a UTF GPID
    		// and a selected flag; every GPID is returned regardless of its flag.
    		s = new ObjectInputStream(new ByteArrayInputStream(bytes));

    		// content selection version
    		s.readInt();

    		int count = s.readInt();

    		for(int i = 0; i < count; i++)
    		{
    			String gpid = s.readUTF();
    			contentSelectionGpids.add(gpid);
    			// selected flag
    			s.readBoolean();
    		}
    	}
    	catch(Exception x)
    	{
    	}
    	finally
    	{
    		if (s != null)
    		{
    			try
    			{
    				s.close();
    			}
    			catch (Exception e3){}
    		}
    	}

        return contentSelectionGpids;
    }
    
    /**
     * Deserializes the theme. 
     */
    private Theme xGetTheme()
    {
        // A theme already in memory, whether deserialized, set by fromStoryProxy or defaulted by
        // getTheme, is returned without reading the blob.
        Theme result = mTheme;
        if (result != null)
        {
            return result;
        }
        
        // Deserialize the theme.
        byte[] bytes = getValueForBlobProperty(PROPERTY_THEME);
        if(bytes != null)
        {
        	ObjectInputStream s = null;
        	try
        	{
        		s = new ObjectInputStream(new ByteArrayInputStream(bytes));
        		// The result is cached in mTheme. On failure null is returned, and getTheme then
        		// installs a default that hides the stored blob from later calls.
        		result = mTheme = (Theme)s.readObject();
        		
        	}
        	catch(Exception x)
        	{
        		RtLogger.debug("RP-MediaLibrary", "can't read theme: " + getPersistentID() + ", error: " + x);
        	}
        	finally
        	{
        		if(s != null)
        		{
	        		try
	        		{
	        			s.close();
	        		}
	        		catch(Exception x)
	        		{
	        		}
        		}
        	}
        }
        
        return result;
    }
    
    private String getOriginalGroupTypeNameFromPid()
    {
	    String baseName = "";
	    String pid = getPersistentID();
	    if(pid != null && pid.length() > 14)
	    {
	    	baseName = pid.substring(14);
	    	if(baseName.indexOf("/") > 0)
	    		baseName = baseName.substring(0, baseName.indexOf("/"));
	    	else
	    		baseName = "other";
	    }
	    
	    return baseName;
    }

    public RTEventTrackerWrapper.GenerationType getGenerationType()
    {
        // The trip flag outranks the subtype, so a trip reports TRIP even with the event subtype;
        // the switch compares whole values, so generic or combined subtypes give OTHER.
        boolean isTrip = ((getFlags() & 0x800) != 0);

    	if (isTrip)
    	{
    		return RTEventTrackerWrapper.GenerationType.TRIP;
    	}
    	
        switch (getGroupSubtype())
        {
            case RealTimesGroup.RT_EVENT_BASE_GROUP:
                return RTEventTrackerWrapper.GenerationType.EVENT;
                
            case RealTimesGroup.RT_CURATED_BASE_GROUP:
                return RTEventTrackerWrapper.GenerationType.CURATED;
                
            case RealTimesGroup.RT_ADHOC_BASE_GROUP:
                return RTEventTrackerWrapper.GenerationType.ADHOC;
                
            case RealTimesGroup.RT_SAVED_BASE_GROUP:
                return RTEventTrackerWrapper.GenerationType.SAVED;
                
            case RealTimesGroup.RT_INTRINSIC_BASE_GROUP:
                return RTEventTrackerWrapper.GenerationType.ALBUM;
                
            default:
                return RTEventTrackerWrapper.GenerationType.OTHER;
        } 
    }
    
    @Override
    public RealTimesGroup getIntrinsicRealTimesGroup()
    {
        // A RealTimes group serves as its own intrinsic RealTimes group.
        return this;
    }

}
