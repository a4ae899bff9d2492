package com.altarel.util;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A utility class that can determine if a media item is likely to be
 * a screenshot from the filename.
 */
public class ScreenshotFilter {
	/**
	 * Check if this is an ios camera asset that looks like a screenshot
	 * @param item the media item to check
	 * @return true if the item is an ios camera image or png
     */
	private static boolean isIosCameraImage(MediaItem item) {
		if ("ios_camera".equals(item.getAssetSource())) {
			String persistId = item.getGlobalPersistentID();
			// Assumes that ios_camera items always carry a persistent ID; a null ID throws here.
			if(persistId.startsWith("iosimg")) {
				return true;
			}

			// The extension check is case-insensitive, because getExtension lowercases it; a null
			// file name throws here.
			String extension = PathUtils.getExtension(item.getFileName());
			if("png".equals(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if it is screenshot based on the file name
	 * @param item the media item to check
     * @return true if the file name starts with "screenshot_"
     */
	private static boolean isScreenshotName(MediaItem item) {
		String fileName = item.getFileName();
		return ( fileName != null  &&  fileName.toLowerCase().startsWith("screenshot_"));
	}

	/**
	 * Check if the item is a screen shot
	 * @param item the media item to check
     * @return true if the item is a screen shot
     */
	public static boolean isScreenshot(MediaItem item) {
		// The name check runs first and returns false on a null file name, without throwing.
		return isScreenshotName(item) || isIosCameraImage(item);
	}
}
