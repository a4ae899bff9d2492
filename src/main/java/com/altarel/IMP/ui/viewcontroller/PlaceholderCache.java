/*
 * Holds placeholder bitmaps and colors for the media views in static fields, so each is decoded
 * from resources once rather than once per view. loadResources must run first: it decodes every
 * bitmap, reads theme colors and records the tallest overlay per variant. Until it has run, the
 * bitmap getters return null and the array-backed lookups throw NullPointerException.
 * recycleBitmaps drops most of the bitmap references again, while the color fields keep their
 * values. Lookup methods map an entity's device mask, a transition or a filter onto a cached
 * bitmap, and the button getters build new state-list drawables from the cached colors on each
 * call.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.application.AppSession;

import app.curation.CapsuleDrawable;
import bd.com.robi.mydrive.R;

/**
 * Manages a cache of placeholder resources (bitmaps and colors).
 */
public final class PlaceholderCache
{
	/**
	 * Each two-element bitmap array holds variant 0 and variant 1 of the same icon; for
	 * collectionIcons and folderIcons, slot 0 is decoded from the white resource and slot 1 from
	 * the plain one.
	 */
	private static Bitmap[] collectionIcons;
	/**
	 * Index 0 and index 1 hold the tallest height among variant 0 and variant 1 of the six overlay
	 * arrays, filled in by loadResources; collection and folder icons do not count toward it.
	 */
	private static int[] overlayHeights;
	/**
	 * The overlay arrays are indexed by the pressState argument of getOverlayBitmap, so that
	 * argument must be 0 or 1.
	 */
	private static Bitmap[] overlayCloudBitmaps;
	private static Bitmap[] tabletCloudBitmaps;
	private static Bitmap[] tabletOverlayBitmaps;
	private static Bitmap[] tabletConnectBitmaps;
	private static Bitmap[] pcOverlayBitmaps;
	private static Bitmap[] facebookOverlayBitmaps;
	private static Bitmap[] folderIcons;
	private static Bitmap overlayPlayIcon;
	private static Bitmap overlayPlayBigIcon;
	private static Bitmap overlayRealtimesBigIcon;
	private static Bitmap overlayRealtimesIcon;
	private static Bitmap tileBackgroundBitmap;
	/**
	 * Set to a fixed value in loadResources rather than read from resources, so the theme does not
	 * affect it.
	 */
	private static int scrimColor;
	private static int prerollBackgroundColor;
	private static int titleOnDarkColor;
	/**
	 * Five fixed colors; getAvatarColor folds any long index into 0..4 to pick one.
	 */
	private static int[] avatarColors;
	private static Bitmap noteIcon;
	private static Bitmap editTracksIcon;
	/**
	 * Pressed, selected, normal and disabled colors for each of the three gallery button sizes,
	 * read with the theme in loadResources and combined by createStateDrawable.
	 */
	private static int galleryButtonPressedColor;
	private static int galleryButtonSelectedColor;
	private static int galleryButtonNormalColor;
	private static int galleryButtonDisabledColor;
	private static int smallGalleryButtonPressedColor;
	private static int smallGalleryButtonSelectedColor;
	private static int smallGalleryButtonNormalColor;
	private static int smallGalleryButtonDisabledColor;
	private static int largeGalleryButtonPressedColor;
	private static int largeGalleryButtonSelectedColor;
	private static int largeGalleryButtonNormalColor;
	private static int largeGalleryButtonDisabledColor;

	/**
	 * One preview bitmap per filter, returned by getFilterPlaceholder.
	 */
	private static Bitmap blackAndWhiteFilterBitmap;
	private static Bitmap nightFallFilterBitmap;
	private static Bitmap originalFilterBitmap;
	private static Bitmap livelyFilterBitmap;
	private static Bitmap livelyWarmFilterBitmap;
	private static Bitmap livelyFreshFilterBitmap;
	private static Bitmap noirFilterBitmap;
	private static Bitmap nostalgiaFilterBitmap;
	private static Bitmap sepiaFilterBitmap;
	private static Bitmap instantFilterBitmap;
	private static Bitmap vibrantFilterBitmap;
	private static Bitmap azureFilterBitmap;
	private static Bitmap posterFilterBitmap;
	private static Bitmap surrealFilterBitmap;
	private static Bitmap avantgardeFilterBitmap;

	/**
	 * Preview bitmaps returned by getTransitionPlaceholder.
	 */
	private static Bitmap crossfadeTransitionBitmap;
	private static Bitmap cutTransitionBitmap;
	private static Bitmap barSwipeTransitionBitmap;
	private static Bitmap swipeTransitionBitmap;
	/**
	 * These three are decoded from the squares, flash and action transition images and are read
	 * only by getTransitionPlaceholder; they are separate from the overlayPlayIcon and
	 * overlayRealtimesBigIcon fields.
	 */
	private static Bitmap overlayPlayBitmap;
	private static Bitmap overlayPlayBigBitmap;
	private static Bitmap overlayRealtimesBigBitmap;
	private static Bitmap premiumBadgeBitmap;

	/**
	 * Gets the event info drawable.
	 * @return the event info drawable.
	 */
	public static Drawable getEventInfoDrawable()
	{
		// Unlike the cached values, this color is looked up through the application session on
		// every call, so it does not depend on loadResources having run.
		int color = AppSession.getInstance().getResources().getColor(R.color.event_info_color);
		return new ColorDrawable(color);
	}

	/**
	 * Gets the tile background drawable.
	 * @return the tile background drawable.
	 */
	public static Drawable getTileBackgroundDrawable()
	{
		// Each call wraps the one shared bitmap in a new drawable; before loadResources, or after
		// recycleBitmaps, the wrapped bitmap is null.
		return new BitmapDrawable(tileBackgroundBitmap);
	}

	/**
	 * Gets the scrim color.
	 * @return the scrim color.
	 */
	public static int getScrimColor()
	{
		// Holds the default zero until loadResources sets it.
		return scrimColor;
	}

	/**
	 * Gets the note icon.
	 * @return the note icon.
	 */
	public static Bitmap getNoteIcon()
	{
		return noteIcon;
	}

	/**
	 * Returns null until loadResources runs, and again after recycleBitmaps.
	 */
	public static Bitmap getEditTracksIcon()
	{
		return editTracksIcon;
	}

	/**
	 * Gets the gallery button drawable.
	 * @return the gallery button drawable.
	 */
	public static StateListDrawable getGalleryButtonDrawable()
	{
		// 0xb2 is the alpha applied to all four state colors;
		// getSmallGalleryButtonDrawableWithAlpha lets the caller choose the alpha instead.
		return createStateDrawable(galleryButtonPressedColor, galleryButtonSelectedColor, galleryButtonNormalColor, galleryButtonDisabledColor, 0xb2);
	}

	/**
	 * Gets the large gallery button drawable.
	 * @return the large gallery button drawable.
	 */
	public static StateListDrawable getLargeGalleryButtonDrawable()
	{
		return createStateDrawable(largeGalleryButtonPressedColor, largeGalleryButtonSelectedColor, largeGalleryButtonNormalColor, largeGalleryButtonDisabledColor, 0xb2);
	}

	/**
	 * Gets the small gallery button drawable.
	 * @return the small gallery button drawable.
	 */
	public static StateListDrawable getSmallGalleryButtonDrawable()
	{
		// Uses the same colors as getSmallGalleryButtonDrawableWithAlpha, with the fixed alpha of
		// the other gallery buttons.
		return createStateDrawable(smallGalleryButtonPressedColor, smallGalleryButtonSelectedColor, smallGalleryButtonNormalColor, smallGalleryButtonDisabledColor, 0xb2);
	}

	/**
	 * Gets the preroll background color.
	 * @return the preroll background color.
	 */
	public static int getPrerollBackgroundColor()
	{
		// Resolved against the theme of the context given to loadResources; zero until then.
		return prerollBackgroundColor;
	}

	/**
	 * Gets the title on dark color.
	 * @return the title on dark color.
	 */
	public static int getTitleOnDarkColor()
	{
		return titleOnDarkColor;
	}

	/**
	 * Releases all cached bitmaps.
	 */
	public static void recycleBitmaps()
	{
        // Each array is emptied slot by slot and then dropped; the null check in the loop
        // condition makes a second call, or a call before loadResources, do nothing for that
        // array.
        for (int i = 0; overlayCloudBitmaps != null && i < overlayCloudBitmaps.length; i++)
            overlayCloudBitmaps[i] = null;
        overlayCloudBitmaps = null;

		for (int i = 0; tabletCloudBitmaps != null && i < tabletCloudBitmaps.length; i++)
			tabletCloudBitmaps[i] = null;
		tabletCloudBitmaps = null;

		for (int i = 0; tabletOverlayBitmaps != null && i < tabletOverlayBitmaps.length; i++)
			tabletOverlayBitmaps[i] = null;
		tabletOverlayBitmaps = null;
        
        for (int i = 0; tabletConnectBitmaps != null && i < tabletConnectBitmaps.length; i++)
			tabletConnectBitmaps[i] = null;
		tabletConnectBitmaps = null;

        for (int i = 0; pcOverlayBitmaps != null && i < pcOverlayBitmaps.length; i++)
        	pcOverlayBitmaps[i] = null;
		pcOverlayBitmaps = null;

        for (int i = 0; facebookOverlayBitmaps != null && i < facebookOverlayBitmaps.length; i++)
            facebookOverlayBitmaps[i] = null;
        facebookOverlayBitmaps = null;

		for (int i = 0; collectionIcons != null && i < collectionIcons.length; i++)
			collectionIcons[i] = null;
		collectionIcons = null;

		for (int i = 0; folderIcons != null && i < folderIcons.length; i++)
			folderIcons[i] = null;
		folderIcons = null;

		// From here on, the getters for these icons return null until loadResources runs again.
		overlayPlayIcon = null;
		overlayPlayBigIcon = null;
		overlayRealtimesBigIcon = null;
		overlayRealtimesIcon = null;
		noteIcon = null;
		editTracksIcon = null;

		// The filter and transition previews are cleared too, so getFilterPlaceholder and
		// getTransitionPlaceholder return null for a listed constant rather than throw.
		tileBackgroundBitmap = null;
		blackAndWhiteFilterBitmap = null;
		nightFallFilterBitmap = null;
		originalFilterBitmap = null;
		livelyFilterBitmap = null;
		livelyWarmFilterBitmap = null;
		livelyFreshFilterBitmap = null;
		noirFilterBitmap = null;
		nostalgiaFilterBitmap = null;
		sepiaFilterBitmap = null;
		vibrantFilterBitmap = null;
		instantFilterBitmap = null;
		azureFilterBitmap = null;
		posterFilterBitmap = null;
		avantgardeFilterBitmap = null;
		surrealFilterBitmap = null;

		crossfadeTransitionBitmap = null;
		cutTransitionBitmap = null;
		barSwipeTransitionBitmap = null;
		swipeTransitionBitmap = null;
		overlayPlayBitmap = null;
		overlayPlayBigBitmap = null;
		overlayRealtimesBigBitmap = null;
	}

	/**
	 * Gets the overlay height at the specified index.
	 * @param index The index.
	 * @return the overlay height at the specified index.
	 */
	public static int getOverlayHeight(int index)
	{
		// Only indices 0 and 1 exist; any other index throws ArrayIndexOutOfBoundsException, and
		// the array is null until loadResources runs.
		return overlayHeights[index];
	}

	/**
	 * Gets the overlay bitmap.
	 * @param entity Object in question.
	 * @param pressState Index of the overlay variant.
	 * @param defaultDeviceMask The device type to use if the original is not known.
	 * @return Bitmap that is used to set the overlay drawable based on device. 
	 */
	public static Bitmap getOverlayBitmap(MediaEntity entity, int pressState, int defaultDeviceMask)
	{
		// A non-zero mask on the entity wins; the caller's default is used only when the entity
		// reports zero.
		int deviceMask = entity.getDeviceTypeMask();
		if (deviceMask != 0)
			defaultDeviceMask = deviceMask;
		// Bit tests on the mask: 0x8 sets isCloud, any of the bits in 0x8403 sets isTablet, and
		// 0x200 sets isShared. For example, mask 0x8 gives cloud only, 0x9 gives cloud and tablet,
		// and 0x201 gives tablet and shared.
		boolean isCloud = (defaultDeviceMask & 0x8) != 0;
		boolean isTablet = (defaultDeviceMask & 0x8403) != 0;
		boolean isShared = (defaultDeviceMask & 0x200) != 0;

		// An entity that AvatarHelper reports as shared never gets a cloud overlay, which can let
		// the tablet or shared branch below apply instead.
		if (AvatarHelper.isShared(entity))
			isCloud = false;
        
        Bitmap ret = null;

		// The branches test disjoint flag combinations, so at most one assigns. Trace: mask 0x9
		// skips this branch, and the next one picks tabletCloudBitmaps[pressState].
		if (isCloud && !isTablet)
			ret = overlayCloudBitmaps[pressState];

		if (ret == null && isCloud && isTablet)
			ret = tabletCloudBitmaps[pressState];

		if (ret == null && !isCloud && isTablet)
			ret = tabletOverlayBitmaps[pressState];
        
        // Shared applies only when neither cloud nor tablet is set, as with mask 0x200; with mask
        // 0x201 the tablet overlay is returned instead.
        if (ret == null && isShared && !isCloud && !isTablet)
            ret = facebookOverlayBitmaps[pressState];

		// Null means no overlay, for example a zero entity mask combined with a zero default.
		return ret;
	}

	/**
	 * Gets the play overlay icon.
	 * @param isSmall <code>true</code> to use the small play overlay.
	 * @return the play overlay icon.
	 */
	public static Bitmap getPlayIcon(boolean isSmall)
	{
		return isSmall ? overlayPlayIcon : overlayPlayBigIcon;
	}

	/**
	 * Gets the realtimes overlay icon.
	 * @param isSmall <code>true</code> to use the small realtimes overlay.
	 * @return the realtimes overlay icon.
	 */
	public static Bitmap getOverlayRealtimesIcon(boolean isSmall)
	{
		return isSmall ? overlayRealtimesIcon : overlayRealtimesBigIcon;
	}

	/**
	 * Gets the avatar color at the specified index.
	 * @param index The index.
	 * @return the avatar color at the specified index.
	 */
	public static int getAvatarColor(long index)
	{
		// The remainder of a long divided by 5 lies in -4..4, so its absolute value is always a
		// valid index from 0 to 4. For index -7, -7 % 5 is -2 and the color at index 2 is used;
		// index 12 also maps to 2.
		int safeIdx = (int) (Math.abs(index % 5));
		return avatarColors[safeIdx];
	}

	/**
	 * Loads all the resources.
	 * @param context The context to load resources from.
	 */
	public static void loadResources(Context context)
	{
		// Allocated first because every overlay pair below folds its heights into it with
		// Math.max, starting from zero.
		overlayHeights = new int[2];
		Resources.Theme theme = context.getTheme();
		Resources standardRes = context.getResources();
		
		overlayCloudBitmaps = new Bitmap[2];
		// decodeResource returns null for an image it cannot decode, which would make the
		// getHeight calls after each pair throw.
		overlayCloudBitmaps[0] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_cloud);
		overlayCloudBitmaps[1] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_cloud_dark);
		// Slot 0 tracks variant 0 and slot 1 tracks variant 1, so after the six pairs each slot
		// holds the tallest bitmap of its variant.
		overlayHeights[0] = Math.max(overlayHeights[0], overlayCloudBitmaps[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], overlayCloudBitmaps[1].getHeight());
		
		tabletCloudBitmaps = new Bitmap[2];
		tabletCloudBitmaps[0] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_tablet_cloud);
		tabletCloudBitmaps[1] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_tablet_cloud_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletCloudBitmaps[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletCloudBitmaps[1].getHeight());
		
		tabletOverlayBitmaps = new Bitmap[2];
		tabletOverlayBitmaps[0] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_tablet);
		tabletOverlayBitmaps[1] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_tablet_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletOverlayBitmaps[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletOverlayBitmaps[1].getHeight());
        
        tabletConnectBitmaps = new Bitmap[2];
		tabletConnectBitmaps[0] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_tablet_connect);
		tabletConnectBitmaps[1] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_tablet_connect_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletConnectBitmaps[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletConnectBitmaps[1].getHeight());

		pcOverlayBitmaps = new Bitmap[2];
		pcOverlayBitmaps[0] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_pc);
        pcOverlayBitmaps[1] = BitmapFactory.decodeResource(standardRes,
				R.drawable.icn_overlay_pc_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], pcOverlayBitmaps[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], pcOverlayBitmaps[1].getHeight());
        
        facebookOverlayBitmaps = new Bitmap[2];
        facebookOverlayBitmaps[0] = BitmapFactory.decodeResource(standardRes,
                R.drawable.icn_overlay_facebook);
        facebookOverlayBitmaps[1] = BitmapFactory.decodeResource(standardRes,
                R.drawable.icn_overlay_facebook_dark);
        overlayHeights[0] = Math.max(overlayHeights[0], facebookOverlayBitmaps[0].getHeight());
        overlayHeights[1] = Math.max(overlayHeights[1], facebookOverlayBitmaps[1].getHeight());

		// The collection and folder icons are not part of the overlay height calculation.
		collectionIcons = new Bitmap[2];
		collectionIcons[0] = BitmapFactory.decodeResource(standardRes, R.drawable.icn_collection_white);
		collectionIcons[1] = BitmapFactory.decodeResource(standardRes, R.drawable.icn_collection);
		
		folderIcons = new Bitmap[2];
		folderIcons[0] = BitmapFactory.decodeResource(standardRes, R.drawable.icn_folder_white);
		folderIcons[1] = BitmapFactory.decodeResource(standardRes, R.drawable.icn_folder);
		
		overlayPlayBigIcon = BitmapFactory.decodeResource(standardRes, R.drawable.icn_overlay_play_big);
		overlayPlayIcon = BitmapFactory.decodeResource(standardRes, R.drawable.icn_overlay_play);
		
		overlayRealtimesBigIcon = BitmapFactory.decodeResource(standardRes, R.drawable.icn_overlay_realtimes_big);
		overlayRealtimesIcon = BitmapFactory.decodeResource(standardRes, R.drawable.icn_overlay_realtimes);
		
		noteIcon = BitmapFactory.decodeResource(standardRes, R.drawable.icn_note);
		editTracksIcon = BitmapFactory.decodeResource(standardRes, R.drawable.img_edit_tracks);
		// A fixed color rather than a resource, so unlike the colors below it ignores the theme.
		scrimColor = 0x99000000;

		tileBackgroundBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.tile_bg_gradient);

		// ResourcesCompat resolves the color with the theme of the context passed in, so these
		// values follow that context's theme.
		prerollBackgroundColor = ResourcesCompat.getColor(standardRes, R.color.story_preroll_background_color, theme);
		titleOnDarkColor = ResourcesCompat.getColor(standardRes, R.color.text_title_on_dark, theme);
		
		// Must stay five entries long, because getAvatarColor reduces its index modulo 5.
		avatarColors = new int[5];
		avatarColors[0] = 0xffaa66cc;
		avatarColors[1] = 0xfff18815;
		avatarColors[2] = 0xff00b2b2;
		avatarColors[3] = 0xff4ab471;
		avatarColors[4] = 0xffff4d4d;

		blackAndWhiteFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_black_and_white);
		nightFallFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_nightfall);
		originalFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_original);
		livelyFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_lively);
		livelyWarmFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_lively_warm);
		livelyFreshFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_lively_fresh);
		noirFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_noir);
		nostalgiaFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_nostalgia);
		instantFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_instant);
		sepiaFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_sepia);
		vibrantFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_vibrant);
		azureFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_azure);
		posterFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_poster);
		avantgardeFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_avantgarde);
		surrealFilterBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_filter_surreal);

		crossfadeTransitionBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_transition_crossfade);
		cutTransitionBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_transition_cut);
		barSwipeTransitionBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_transition_barswipe);
		swipeTransitionBitmap= BitmapFactory.decodeResource(standardRes, R.drawable.img_transition_swipe);
		// These three transition images go into fields named for play and realtimes overlays;
		// getTransitionPlaceholder is what reads them.
		overlayPlayBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_transition_squares);
		overlayPlayBigBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_transition_flash);
		overlayRealtimesBigBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_transition_action);

		// Read once here; the button getters turn these colors into new drawables on every call.
		galleryButtonNormalColor = ResourcesCompat.getColor(standardRes, R.color.gallery_button_color_normal, theme);
		galleryButtonPressedColor = ResourcesCompat.getColor(standardRes, R.color.gallery_button_color_pressed, theme);
		galleryButtonSelectedColor = ResourcesCompat.getColor(standardRes, R.color.gallery_button_color_selected, theme);
		galleryButtonDisabledColor = ResourcesCompat.getColor(standardRes, R.color.gallery_button_color_disabled, theme);

		smallGalleryButtonNormalColor = ResourcesCompat.getColor(standardRes, R.color.gallery_small_button_color_normal, theme);
		smallGalleryButtonPressedColor = ResourcesCompat.getColor(standardRes, R.color.gallery_small_button_color_pressed, theme);
		smallGalleryButtonSelectedColor = ResourcesCompat.getColor(standardRes, R.color.gallery_small_button_color_selected, theme);
		smallGalleryButtonDisabledColor = ResourcesCompat.getColor(standardRes, R.color.gallery_small_button_color_disabled, theme);

		largeGalleryButtonNormalColor = ResourcesCompat.getColor(standardRes, R.color.gallery_large_button_color_normal, theme);
		largeGalleryButtonPressedColor = ResourcesCompat.getColor(standardRes, R.color.gallery_large_button_color_pressed, theme);
		largeGalleryButtonSelectedColor = ResourcesCompat.getColor(standardRes, R.color.gallery_large_button_color_selected, theme);
		largeGalleryButtonDisabledColor = ResourcesCompat.getColor(standardRes, R.color.gallery_large_button_color_disabled, theme);
		
		premiumBadgeBitmap = BitmapFactory.decodeResource(standardRes, R.drawable.img_badge_premium);
	}

	public static Bitmap getTransitionPlaceholder(RealTimesTransition transition)
	{
		// Switching on a null enum throws NullPointerException before any case is reached; an enum
		// constant without a case here reaches the default and throws IllegalArgumentException.
		switch (transition)
		{
			case BLEND:
				return crossfadeTransitionBitmap;
				
			case CUT:
				return cutTransitionBitmap;
				
			case SWIPE:
				return swipeTransitionBitmap;
				
			case BAR_SWIPE:
				return barSwipeTransitionBitmap;
				
			// SQUARES, FLASH and ACTION return the bitmaps decoded from the squares, flash and
			// action transition images.
			case SQUARES:
				return overlayPlayBitmap;
				
			case FLASH:
				return overlayPlayBigBitmap;
				
			case ACTION:
				return overlayRealtimesBigBitmap;
				
			default:
				throw new java.lang.IllegalArgumentException("getPlaceholderImageForTransitionType invalid transition: " + transition);
		}
	}

	public static Bitmap getFilterPlaceholder(RealTimesFilter filter)
	{
		// Same null and unlisted-constant behaviour as getTransitionPlaceholder; after
		// recycleBitmaps, a listed filter returns null.
		switch (filter)
		{
			case ORIGINAL:
				return originalFilterBitmap;
				
			case LIVELY:
				return livelyFilterBitmap;
				
			case LIVELY_WARM:
				return livelyWarmFilterBitmap;
				
			case LIVELY_FRESH:
				return livelyFreshFilterBitmap;
				
			case BLACK_AND_WHITE:
				return blackAndWhiteFilterBitmap;
				
			case SEPIA:
				return sepiaFilterBitmap;
				
			case NIGHT_FALL:
				return nightFallFilterBitmap;
				
			case VIBRANT:
				return vibrantFilterBitmap;
				
			case AZURE:
				return azureFilterBitmap;
				
			case POSTER:
				return posterFilterBitmap;
				
			case AVANTGARDE:
				return avantgardeFilterBitmap;
				
			case SURREAL:
				return surrealFilterBitmap;
				
			case NOIR:
				return noirFilterBitmap;
				
			case NOSTALGIA:
				return nostalgiaFilterBitmap;
				
			case INSTANT:
				return instantFilterBitmap;
				
			default:
				throw new java.lang.IllegalArgumentException("getPlaceholderImageForFilterType invalid filter: " + filter);
		}
	}

	/**
	 * Factory for button state lists.
	 * @param pressed The pressed color.
	 * @param selected The selected color.
	 * @param normal The normal color.
	 * @param disabled The disabled color.
	 * @param alpha The alpha
	 * @return Newly created StateListDrawable for button based on input parameters.
	 */
	public static StateListDrawable createStateDrawable(int pressed,
														int selected,
														int normal,
														int disabled,
														int alpha)
	{
		// CapsuleDrawable is assigned to a ColorDrawable variable, so setAlpha below is called
		// through the ColorDrawable type; each state gets its own drawable, all with the same
		// alpha.
		ColorDrawable pressedDrawable = new CapsuleDrawable(pressed);
		pressedDrawable.setAlpha(alpha);

		ColorDrawable selectedDrawable = new CapsuleDrawable(selected);
		selectedDrawable.setAlpha(alpha);

		ColorDrawable normalDrawable = new CapsuleDrawable(normal);
		normalDrawable.setAlpha(alpha);

		ColorDrawable disabledDrawable = new CapsuleDrawable(disabled);
		disabledDrawable.setAlpha(alpha);

		StateListDrawable drawable = new StateListDrawable();

		// StateListDrawable picks the first entry whose states all match, so the order of these
		// calls sets priority. A view that is both pressed and selected shows the pressed color,
		// and a disabled view shows the disabled color only when it is neither pressed nor
		// selected.
		drawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		drawable.addState(new int[] {android.R.attr.state_selected}, selectedDrawable);
		// The negative attribute id matches views whose enabled state is false.
		drawable.addState(new int[] {-android.R.attr.state_enabled}, disabledDrawable);
		// The empty state set matches any view, so it must stay last; an entry added after it
		// would never be chosen.
		drawable.addState(new int[] {}, normalDrawable);

		return drawable;
	}

	/**
	 * Gets the small gallery button drawable with an alpha value.
	 * @param alpha The alpha value.
	 * @return the small gallery button drawable with an alpha value.
	 */
	public static StateListDrawable getSmallGalleryButtonDrawableWithAlpha(int alpha)
	{
		// Builds fresh drawables on each call, so the alpha chosen here is applied only to the
		// returned drawable.
		return createStateDrawable(smallGalleryButtonPressedColor, smallGalleryButtonSelectedColor,
				smallGalleryButtonNormalColor, smallGalleryButtonDisabledColor, alpha);
	}
}
