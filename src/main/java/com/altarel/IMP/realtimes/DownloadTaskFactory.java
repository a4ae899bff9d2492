/*
 * Picks the download task for a media item: external source URLs get ExternalMediaDownloadTask,
 * others RangedDownloadTask, and photos use the constructor without a start value while other
 * items pass start along.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

public class DownloadTaskFactory
{
	protected static RangedDownloadTask createTask(MediaItem item, URL srcUrl, URL dstUrl, long start, ExternalMediaQualityOptions externalMediaQualityOptions)
	{
		if (ExternalMediaDownloadTask.isExternal(srcUrl)) {
            if (item.isPhoto()) {
            	return new ExternalMediaDownloadTask(srcUrl, dstUrl, externalMediaQualityOptions);
            } else {
            	return new ExternalMediaDownloadTask(srcUrl, dstUrl, start, externalMediaQualityOptions);
            }
		}
		else {
            if (item.isPhoto()) {
                return new RangedDownloadTask(srcUrl, dstUrl);
            } else {
                // For RangedDownloadTask, start becomes the byte count of the Range header, so
                // start 500 requests bytes 0-499.
                return new RangedDownloadTask(srcUrl, dstUrl, start);
            }
		}
	}
}
