package com.altarel.IMP.transfermanager.transfer;

import android.os.Build;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.RtLogger;

import app.curation.SourceMapper;
import app.curation.LocalDevice;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DownloadTransfer extends DownloadTransfer2 {

	public DownloadTransfer(Device targetDevice, MediaItem sourceItem) {
		super(targetDevice, sourceItem);
	}
    
	/**
	 * Create Copy of new item in library, import it into the target device
	 * and finish the transfer.
	 *
	 */
	@Override
	protected void finishWithoutArtwork() {
		RtLogger.debug("RP-Transfer", "Transfer completed");
		// Reads the downloaded file's location; the library copy below describes it.
		File outputFile = contentUrl.toFile();
	
		// Create Media Item (Final)
		MediaItem libraryItem = createLibraryCopy(null);
		applyReleaseDate(libraryItem);

		// Set Filename (Local File Name)
		if (requestType == RequestType.DOWNLOAD_PHOTO){
			applyMetadata(libraryItem);
		}else {
			libraryItem.setFileName(localUrl.getFileNameWithoutExtension());
			libraryItem.setArtworkURL(artworkUrl);
		}
			
		// Check for cloud request
		if (requestType == RequestType.DOWNLOAD_CLOUD_MP4) {
			// Set codec and container flags
			libraryItem.setVideoCodecs(1);
			libraryItem.setAudioCodecs(1);
			libraryItem.setContainerFileType(1);
			// On devices reporting an Amazon manufacturer, the MP4 is fixed in place before
			// import, so the size read below is measured after the fix.
			if (Build.MANUFACTURER.toLowerCase().contains("amazon")) {
				// Run fixer before any import
				EdtsFixer fixer = new EdtsFixer();
				fixer.fixFile(outputFile);
			}
		}

		// Set Asset Source if available
		if (sourceItem.getAssetSource() != null) {
			libraryItem.setAssetSource(sourceItem.getAssetSource());
			libraryItem.setLocalFileOrigin(SourceMapper.sourceFlags(sourceItem.getAssetSource()));
		}
		else {
			// Items without an asset source get origin 8.
			libraryItem.setLocalFileOrigin(8);
		}

		// Reset share state and set date
		libraryItem.setShareState(0);
		libraryItem.setLastModificationDate(new Date());
		
		// Set file size to final file size
		libraryItem.setFileSize(outputFile.length());
	
		// Import item into the target device
		try {
			// Any target that is not an AppSandboxDevice must be a LocalDevice, or the cast
			// throws.
			if (targetDevice instanceof AppSandboxDevice)
				((AppSandboxDevice) targetDevice).importItem(libraryItem, outputFile);
			else
				((LocalDevice) targetDevice).importItem(libraryItem, outputFile);
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
	
			// Mark as Failed
			fail();
			return;
		}
	
		// Finish
		addToLibrary(null, null);
	}
}
