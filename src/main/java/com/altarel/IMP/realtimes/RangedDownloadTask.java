/*
 * HTTP file download that can limit itself to a leading byte range and that reports itself ready
 * only while the network monitor says a connection exists.
 */
package com.altarel.IMP.realtimes;

import app.curation.HttpFileDownload;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

public class RangedDownloadTask extends HttpFileDownload
{
	public RangedDownloadTask(URL srcUrl, URL dstUrl)
	{
		super(srcUrl, dstUrl);
	}
	
	public RangedDownloadTask(URL srcUrl, URL dstUrl, long clipDuration)
	{
		super(srcUrl, dstUrl);
		
		// request only the first clipDuration bytes of the file
		final String range = "bytes=0-" + (clipDuration-1);
		// Byte range ends are inclusive, so clipDuration 1000 gives "bytes=0-999"; a clipDuration
		// of 0 would give "bytes=0--1".
		putHeader("Range", range);
	}

	@Override
	public boolean canDownload()
	{
		// The connection is checked on every call, so a later call succeeds once the network comes
		// back.
		boolean isConnected = NetworkMonitor.getInstance().isConnected();
		
		if (!isConnected) {
			
			RtLogger.verbose("RP-Transfer", "download waiting for network");
		}
		
		return isConnected;
	}
}
