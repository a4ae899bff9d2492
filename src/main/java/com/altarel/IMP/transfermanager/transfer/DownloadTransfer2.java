package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.StorageHelper;
import com.altarel.util.URL;

import bd.com.robi.mydrive.R;

import app.curation.DownloadTask;
import app.curation.DownloadTransfer;
import app.curation.HttpFileDownload;
import app.curation.MimeTypes;
import app.curation.TransferListener2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for transfers that download an item from a source device.
 */
public abstract class DownloadTransfer2 extends Transfer implements Device.MetadataCallback
{
    protected URL contentUrl;                                // URL for transferred content
    protected URL localUrl;                   // URL of the destination file before a size suffix is added
    protected URL previewUrl;                 // URL of the artwork preview on the source device
    protected boolean useCache;                                // whether to allow the device to use cached assets and preview
    protected DownloadTransfer request;                             // current image or http request
    protected int retryCount2;                             // retry count
    private boolean deletePartial = false;                       // true when we want to delete any existing partial download

    /**
     * Creates a download transfer for the given item on the source device.
     * @param device the source device
     * @param mediaItem the media item
     */
    public DownloadTransfer2(Device device, MediaItem mediaItem)
    {
        super(device, mediaItem);
        initState();
    }
    
    /**
     * Cancels the transfer.  The destination asset/preview files will be deleted if they
     * exist.
     */
    @Override
    public void cancel()
    {
        cleanupFiles();
        super.cancel();
    }
    
    /**
     * Terminates the transfer with an error.  Any downloaded files are deleted.
     */
    @Override
    public void fail()
    {
        cleanupFiles();
        super.fail();
    }
    
    /**
     * Gets the transfer time estimate in seconds, or one day when no rate is known.
     * @return the estimate in seconds
     */
    @Override
    public int getTimeRemaining()
    {
        long nTime = 0;
        int nBytesPerSecond = 0;
        if (request != null) {
            nTime = request.getRemainingBytes();
            nBytesPerSecond = Math.round(tracker.getLongRate());
        }
        
        if (nBytesPerSecond > 0) {
            return (int)((nTime + nBytesPerSecond - 1) / nBytesPerSecond);
        } else {
            return 60 * 60 * 24;        // 1 day (in seconds)
        }
    }
    
    /**
     * Receives the item metadata from the source device and starts the content download.
     * @param device the source device
     * @param properties the returned properties, may be null
     * @param complete the completion flag reported by the device
     * @param error the error, or null on success
     */
    @Override
    public void onResult(Device device, HashMap<MediaProperty, Object> properties, boolean complete, Exception error)
    {
        if (error != null) {
            fail();
            return;
        }

        if ((properties != null) && properties.containsKey(MediaItem.assetUrl)) {
            sourceUrl = (URL) properties.get(MediaItem.assetUrl);
        } else {
            sourceUrl = sourceItem.getAssetURL();
        }
        requestType = Device.resolveRequestType(device.getType(), sourceItem.getMediaType());

        if (!isRestarted()) {
            destinationUrl = resolveContentUrl(sourceUrl);
            File dir = getDownloadDir();
            String tempName = destinationUrl.getFileNameWithoutExtension() + ".tmp";
            contentUrl = URL.fromFile(new File(dir, tempName));
            if (deletePartial) {
                deletePartialDownload();
            }
        }

        if (!isRestarted()) {
            RtLogger.warn("RP-Transfer", "Downloading from " + sourceUrl.getHost() + " (" + device.getName() + ")");
        }
        startContentDownload();
    }
    
    
    //
    // private methods
    //
    
    /**
     * A restarted transfer already has its content file from the first run.
     */
    protected boolean isRestarted()
    {
        return contentUrl != null;
    }

    private void restart(boolean delete)
    {
        super.restart();
        requestDownload(delete);
    }
    
    /**
     * Deletes any downloaded files.
     */
    private void cleanupFiles()
    {
        if (request != null) {
            request.markFinished();
        }
        
        if (contentUrl != null) {
            RtLogger.debug("RP-Transfer", "cancel cleanup; deleting " + contentUrl.getExtension());

            File file = contentUrl.toFile();
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                } else {
                    RtLogger.debug("RP-Transfer", "Content file " + file.getName() + " does not exist");
                }
            }
        }
        
        if (artworkUrl != null) {
            File file = artworkUrl.toFile();
            if (file != null) {
                file.delete();
            }
        }
    }
    
    /**
     * Tells the user that the download failed because the server returned
     * a 412 status.
     */
    private void showDownloadError()
    {
        AlertDialogController.showAlertFromResources(
                R.string.transfermanager_errortitle_download,
                R.string.transfermanager_error_format,
                R.string.dialog_button_ok,
                new ViewController.PresentationCompletionHandler()
                {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result)
                    {
                        DownloadTransfer2.this.cancel();
                    }
                });
    }
    
    /**
     * Initializes the FSM state.
     * Sub-states: 1 = metadata request, 2 = artwork download, 3 = content download.
     */
    private void initState()
    {
        displayState = 1;
        setFlags(2);
        listener = this;
    
        attempts = 1;
        retryCount2 = 1;
    }
    
    /**
     * Deletes the partial download from the download folder.
     */
    private void deletePartialDownload()
    {
        RtLogger.debug("RP-Transfer", "deleting partial download: " + contentUrl.getExtension());
        
        if (contentUrl != null) {
            File file = contentUrl.toFile();
            if (file.exists()) {
                file.delete();
            }
        }
    }
    
    public static class EdtsFixer
    {
        private static final byte[] edtsTag = {};
        private static final byte[] mdatTag = {};
        private static final byte[] freeTag = {};
        private static final byte[] edtsTagAlt = {};
        private RandomAccessFile file = null;
        private byte[] currentBlock = new byte[10 * 1024];
        private byte[] previousBlock = new byte[10 * 1024];
        private int blockIndex = -1;
        private int bytesInBlock = 0;
        
        public void fixFile(File targetFile)
        {
            try {
                file = new RandomAccessFile(targetFile, "");
                
                AtomScanState scanState = new AtomScanState();
                
                readNextBlock();
                while (bytesInBlock != -1)  /* end of file */{
                    scanForAtoms(scanState);
        
                    if (scanState.edtsMatch == 4) {
                        scanState.edtsMatch = 0;
                        
                        long pos = scanState.position - 7;
                        if (pos < 0) {
                            continue;
                        }
                        
                        int edtsSize = bytesToInt(readBytes(pos, 4));
                        RtLogger.debug("RP-Transfer", "edts = " + edtsSize);
                        
                        int atomSize = 1 + 4;
                        if (edtsSize == 1) {
                            atomSize += 8;
                        }
        
                        byte[] epts = readBytes(scanState.position + atomSize, 4);
                        if ((epts[0] != edtsTagAlt[0]) ||
                            (epts[1] != edtsTagAlt[1]) ||
                            (epts[2] != edtsTagAlt[2]) ||
                            (epts[3] != edtsTagAlt[3])) {
                            RtLogger.warn("RP-Transfer", "skipped next " + atomSize + "bytes, next box is not elst, but {" + epts[0] + "," + epts[1] + "," + epts[2] + "," + epts[3] + "}");
                            continue;
                        }
                        
                        long savePosition = file.getFilePointer();
                        file.seek(scanState.position - 3);
                        file.write(freeTag);
                        
                        RtLogger.warn("RP-Transfer", "FIX: overwritting \"edts\" box with \"free\" at position: " + (scanState.position - 3));
                        file.seek(savePosition);
                        
                    } else if (scanState.mdatMatch == 4) {
                        RtLogger.debug("RP-Transfer", "mdat found - fix is completed.");
                        break;  // no more "edts" boxes are expected after mdat
                    } else {
                        readNextBlock();
                    }
                }
            } catch (FileNotFoundException fnfe) {
                RtLogger.errorWithTrace("RP-Transfer", "File doesn't exist.", fnfe);
            } catch (IOException ioe) {
                RtLogger.errorWithTrace("RP-Transfer", "Exception encountered:", ioe);
            } finally {
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (IOException ie) {
                    RtLogger.errorWithTrace("RP-Transfer", "Exception encountered:", ie);
                }
            }    
        }
            
        private void readNextBlock() throws IOException
        {
            if (blockIndex != -1) {
                System.arraycopy(currentBlock, 0, previousBlock, 0, bytesInBlock);
            }
            ++blockIndex;
            bytesInBlock = file.read(currentBlock);
        }
        
        private byte[] readBytes(long startPosition, int length) throws IOException
        {
            if (length == 0) {
                throw new IOException("Must at least return 1 byte.");
            }
            
            int segIndex = (int)(startPosition / (10 * 1024));
            if (segIndex < blockIndex - 1) {
                throw new IOException("Expecting to get data from previous segment (and not earlier).");
            }
            
            if ((int)((length + startPosition)/(10 * 1024)) > blockIndex + 1) {
                throw new IOException("Expecting to get data from next segment (and not later).");
            }
    
            int start = (int)(startPosition - segIndex * (10 * 1024));
            int end = start + length;
    
            if (bytesInBlock != 10 * 1024) {
                if ((startPosition + length) > (blockIndex * (10 * 1024)) + bytesInBlock) {
                    throw new IOException("Too much bytes are requested (more than the EOF).");
                }
            }
    
            byte[] bytes = new byte[length];
                
            if (end < 10 * 1024) {
                if (segIndex == blockIndex) {
                    System.arraycopy(currentBlock, start, bytes, 0, length);
                } else if (segIndex == blockIndex - 1) {
                    System.arraycopy(previousBlock, start, bytes, 0, length);
                } else {
                    readNextBlock();
                    if (length < bytesInBlock) {
                        System.arraycopy(currentBlock, start, bytes, 0, length);
                    } else {
                        throw new IOException("Requested more bytes than read.");
                    }
                }
            } else {
                if (segIndex == blockIndex) {
                    readNextBlock();
                }
    
                int prevSize = 10 * 1024 - start;
                if (prevSize < bytesInBlock) {
                    System.arraycopy(previousBlock, start, bytes, 0, prevSize);
                        
                    System.arraycopy(currentBlock, 0, bytes, prevSize, length - prevSize);
                } else {
                    throw new IOException("Requested more bytes than read.");
                }
            }
    
            return bytes;
        }
    
        private int bytesToInt(byte[] bytes) throws IOException
        {
            if (bytes.length != 4) {
                throw new IOException("Expected (working only with) byte[4] array.");
            }
            
            int result = ((bytes[0] << 24) + (bytes[1] << 16) + (bytes[2] << 8) + bytes[3]);
            RtLogger.verbose("RP-Transfer", "{" + bytes[0] + "," + bytes[1] + "," + bytes[2] + "," + bytes[3] + "} = " + result);
        
            return result;
        }
        
        private void scanForAtoms(AtomScanState scanState)
        {
            int startIndex = (int)(scanState.position - (blockIndex * (10 * 1024)));
            if (startIndex < 0) {
                startIndex = 0;
            }
            
            /* use long to avoid overflow */
            long maxPosition = 20 * 1024 * 1024;          // get max first 20MB
            long currentPosition = (long)blockIndex * (10 * 1024);
            long step = startIndex;                       // first step jumps to the start index, then one byte at a time
            
            while (startIndex < bytesInBlock) {
                currentPosition += step;
    
                if (currentPosition > maxPosition) {
                    scanState.mdatMatch = 4;
                    break;
                }
    
                if (currentBlock[startIndex] == edtsTag[scanState.edtsMatch]) {
                    if (++scanState.edtsMatch == 4) {
                        scanState.position = currentPosition;
                        RtLogger.debug("RP-Transfer", "found edts at " + currentPosition + "(" + startIndex + ")");
                        break;
                    }
                } else {
                    scanState.edtsMatch = 0;    // reset
                }
                
                if (currentBlock[startIndex] == mdatTag[scanState.mdatMatch]) {
                    if (++scanState.mdatMatch == 4) {
                        RtLogger.debug("RP-Transfer", "found mdat at " + currentPosition);
                        break;
                    }
                } else {
                    scanState.mdatMatch = 0;    // reset
                }
    
                ++startIndex;
                step = 1;
            }
        }
        
        private static class AtomScanState
        {
            int edtsMatch = 0;
            int mdatMatch = 0;
            long position = 0;
        }
    }
    
    /**
     * Finishes the transfer if there is not need to download the artwork.
     */
    protected abstract void finishWithoutArtwork();
    
    
    //
    // Transfer methods
    //

    /**
     * Starts the transfer.
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#start()
     */
    @Override
    public void start()
    {
        super.start();
    
        switch (attempts) {
            case 1:
                restart(false);
                break;
            case 3:
                requestType = Device.resolveRequestType(sourceDeviceFlags, sourceItem.getMediaType());

                startContentDownload();
                break;

            case 2:
                applyArtwork();
                break;

            default:
                RtLogger.verbose("RP-Transfer", "unhandled download restart substate " + attempts);
                break;
        }
    }

    /**
     * Resumes the transfer.
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#resume()
     */
    @Override
    public void resume()
    {
        super.resume();

        switch (attempts) {
            case 3:
                requestDownload(false);
                break;
            
            default:
                RtLogger.verbose("RP-Transfer", "unhandled download resume substate " + attempts);
                break;
        }
    }
    
    /**
     * Restarts the transfer.
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#restart()
     */
    @Override
    public void restart()
    {
        restart(true);
    }
    
    /**
     * Aborts the transfer.
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#abort()
     */
    @Override
    public void abort()
    {
        if (request != null) {
            request.markFinished();
        }
        super.abort();
    }
    
    /**
     * Fails the transfer with a given code.
     * @param errorCode the error code
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#failWithCode(int)
     */
    @Override
    public void failWithCode(int errorCode)
    {
        cleanupFiles();
        super.failWithCode(errorCode);
    }
    
    /**
     * Cancels the transfer with a given error code.
     * @param errorCode the error code
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#cancelWithReason(int)
     */
    @Override
    public void cancelWithReason(int errorCode)
    {
        cleanupFiles();
        super.cancelWithReason(errorCode);
    }
    
    /** 
     * Stops the current request and requeues the transfer.
     */
    @Override
    public void requeueAfterPause()
    {
        if (request != null) {
            request.markFinished();
        }
        
        super.requeueWith(false);
    }
    
    /** 
     * Restarts the transfer.
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#restartTransfer()
     */
    @Override
    public void restartTransfer()
    {
        super.restartTransfer();
    }
    
    /** 
     * @return A string representation of this transfer object.  For debug purposes only.
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#toString()
     */
    @Override
    public String toString()
    {
        if (sourceUrl != null) {
            return "Download from " + sourceUrl.getSpec();
        } else {
            return super.toString();
        }
    }
    
    /**
     * Asks the source device for the item metadata; the content download
     * starts from the metadata callback.
     */
    protected void requestDownload(boolean delete)
    {
        deletePartial = delete;
        sourceDevice.resolveItem(sourceItem, 33795, null, useCache, this);
    }
    
    /**
     * Starts downloading the asset file.
     */
    protected void startContentDownload()
    {
        // Create the request and start it.  This will result in calls back
        // to the listener as the download progresses.
        request = new HttpFileDownload(sourceUrl, contentUrl);
        
        // if the destination file already exists, try simple resume
        File file = contentUrl.toFile();
        if (file.exists()) {
            // advance the offset to the end of the file
            long filesize = file.length();
            request.setResumeOffset(filesize);
            setStartOffset(filesize);
            request.setBytesReceived(filesize);
            request.putHeader("Range", "bytes=" + filesize + "-");
            tracker.resetBytes(filesize);
        }
        applyHeaders(request);
        request.setTransfer(this);
        request.setListener(listener);
        request.enqueue();
        
        attempts = 3;
    }
    
    /**
     * Starts downloading the artwork.
     * Does nothing unless both the preview URL and the artwork URL are set.
     */
    protected void startArtworkDownload()
    {
        if ((previewUrl == null) || (artworkUrl == null)) {
            return;
        }
        
        // Create the request and start it.  This will result in calls back
        // to the listener as the download progresses.
        request = new HttpFileDownload(previewUrl, artworkUrl);
        applyHeaders(request);
        request.setTransfer(this);
        request.setListener(listener);
        request.enqueue();
        
        attempts = 2;
    }
    
    /**
     * Gets the asset download directory for subclasses.
     * @return the download directory
     */
    protected File getDownloadDir()
    {
        boolean hidden = true;
        return targetDevice.getStorageDirectory(hidden);
    }
    
    /**
     * Tells if the transfer is nearly complete, which means that the
     * asset is at least 80% transferred.
     * @return true if the transfer is nearly complete, false otherwise
     */
    protected boolean isNearlyComplete()
    {
        boolean complete = false;
        
        float bytes = getBytesTransferred();
        float total = getTotalBytes();
        if ((total > 0) && ((bytes / total) >= 0.8f)) {
            complete = true;
        }
        
        return complete;
    }

    /**
     * Fetches the item artwork through the source device and downloads it;
     * finishes without artwork for media type 65536 or when no image is available.
     */
    protected void applyArtwork()
    {
        if (sourceItem.getMediaType() != 65536) {
            ImageRequest task = sourceDevice.createImageRequest(
                sourceItem.getArtworkURL(), -1, -1, true);

            if (task != null) {
                onArtworkFetched(task.getUrl());
            } else {
                finishWithoutArtwork();
            }
        } else {
            finishWithoutArtwork();
        }
    }

    protected void applyHeaders(DownloadTransfer task)
    {
        Map<String, String> headers = sourceDevice.getHeaders(previewUrl);

        for (String key : headers.keySet()) {
            task.putHeader(key, headers.get(key));
        }
    }
    
    //
    // HttpListener methods
    //
    
    /**
     * Tells the transfer that the current download finished.
     */
    @Override
    public void onComplete(DownloadTask task)
    {
        // If the host specific file handler was set, we will not try to process
        // the download and instead defer and let the client do that.
        TransferListener2 fileListener = completionListener;
        if (fileListener != null) {
            fileListener.onComplete(this, attempts);
            return;
        }
        
        if (isFinished() || isSuspended()) {
            return;
        }
        
        switch (attempts) {
            case 2:
                finishWithoutArtwork();
                break;

            case 3:
                // continue only when at least 80% of the content arrived
                if (isNearlyComplete()) {
                    applyArtwork();
                }
                else {
                    fail();
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Tells the transfer the download progress.
     */
    @Override
    public void onProgress(DownloadTask task)
    {
        switch (attempts) {
            case 2:
                // force overall progress to 1 at this point, since the content download
                // has finished
                progress = 1;
                notifyProgress();
                return;
                
            case 6:
            case 10:
                return;

            default:
                break;
        }

        long bytes = task.getTotalBytes();
        float progress1 = 0;

        if (bytes > 0) {
            progress1 = (float)bytesTransferred / bytes;
        }

        progress = progress1;

        // never go all the way to 1 until the download actually completes
        progress = Math.min(progress, 0.99f);
    }
    
    /**
     * Tells the transfer that the current download failed.
     */
    @Override
    public void onFailed(DownloadTask task, Exception exception)
    {
        // If the host specific file handler was set, we will not try to process
        // the download and instead defer and let the client do that.
        TransferListener2 fileListener = completionListener;
        if (fileListener != null) {
            fileListener.onError(this, exception, task);
            return;
        }
        
        if (isFinished() || isSuspended()) {
            return;
        }

        if ((attempts == 2) && (exception == null)) {
            finishWithoutArtwork();
            return;
        }
    
        if (exception != null) {
            if (exception instanceof java.io.FileNotFoundException) {
                fail();
                return;
            } else if (exception instanceof SocketException) {
                requeueAfterPause();
                return;
            }
        }
        
        int responseCode = task.getErrorCode();
        if ((responseCode == 403) &&
            (requestType == Transfer.RequestType.DOWNLOAD_PHOTO)) {
            if (!sourceDevice.shouldRetryForStatus(responseCode) || (retryCount2 <= 0)) {
                fail();
                return;
            }
            retryCount2--;

            try {
                sourceDevice.refresh();
                requeueAfterPause();
                return;
            }
            catch (IOException ioe) {
                fail();
                return;
            }
        }

        if (responseCode == 412) {
            // cannot resume after server returns 412 error code
            showDownloadError();
            return;
        }

        if (responseCode == 416) {
            // the requested range is not available; drop the partial file
            deletePartialDownload();
        }

        requeueAfterPause();
    }

    public void onArtworkFetched(URL url)
    {
        if (url != null) {
            previewUrl = url;
            artworkUrl = buildArtworkFile();

            startArtworkDownload();
        } else {
            RtLogger.error("RP-Transfer", "image not downloaded");
            finishWithoutArtwork();
        }
    }
        
    //
    // Transfer protected methods
    // these are Transfer specific methods that allows subclasses to
    // overload behavior
    //

    /**
     * Builds (and returns) an artwork file based on the
     * previewUrl extension.  If the transfer is being restarted, the
     * return value will be null.
     * @return the URL of the artwork file, or null if restarting
     */
    protected URL buildArtworkFile()
    {
        URL url = null;

        if (!isRestarted()) {
            String extension = previewUrl.getFileName();
            if ((extension == null) || extension.isEmpty()) {
                extension = "jpg";
            }

            String artworkFile = destinationUrl.getFileNameWithoutExtension();
            String container = destinationUrl.getFileName();
            String fileNameWithoutExt = Transfer.trimName(artworkFile, container.length());
            File artworkFileObj = new File(StorageHelper.getInstance().ensureNoMediaDir(), fileNameWithoutExt + "_" + container + "." + extension);
            url = URL.fromFile(artworkFileObj);
        }

        return url;
    }

    /**
     * Resolves the content URL for this transfer.
     * @param sourceUrl the transfer source URL
     * @return the destination URL for this transfer
     */
    protected URL resolveContentUrl(URL sourceUrl)
    {
        return buildFileUrl(sourceUrl, sourceItem.getFileSize());
    }
    
    /**
     * Builds the destination file URL from the source URL.
     * If the file already exists, the given value is appended to the name.
     * @param sourceUrl the transfer source URL
     * @param offset the value appended to the name of an existing file
     * @return the destination content file URL
     */
    protected URL buildFileUrl(URL sourceUrl, long offset)
    {
        String filepath = null;
        File dstDir = getDownloadDir();
        String extension = "";

        if (sourceItem.getMediaType() != 1) {
            extension = sourceUrl.getFileName();
        }

        filepath = PathUtils.replaceExtension(sourceItem.getFileName(), extension);
        filepath = Transfer.trimName(filepath, 5);

        File file = new File(dstDir, filepath);
        localUrl = URL.fromFile(file);

        if (file.exists()) {
            extension = PathUtils.getExtension(filepath);
            filepath = PathUtils.replaceExtension(filepath, null);
            filepath = Transfer.trimName(filepath, extension.length() + 10);
            filepath += "_" + offset + "." + extension;
            file = new File(dstDir, filepath);
        }

        return URL.fromFile(file);
    }
    
    /**
     * Applies the container type, file name and asset URLs to the destination item.
     * @param mediaItem the destination media item
     */
    protected void applyMetadata(MediaItem mediaItem)
    {
        if ((sourceItem.getDeviceTypeMask() & 0x200) != 0) {
            mediaItem.setContainerFileType((sourceItem.getFileName() != null) ? MimeTypes.getTypeFromExtension(sourceItem.getFileName()) : 0);
        } else {
            mediaItem.setContainerFileType(14);

            String filename = localUrl.getFileNameWithoutExtension();  // contains only filename

            filename = PathUtils.replaceExtension(filename, "jpg");
            mediaItem.setFileName(filename);

            filename = PathUtils.replaceExtension(mediaItem.getAssetURL().getSpec(), "jpg");
            mediaItem.setAssetURL(new URL(filename));
            mediaItem.setArtworkURL(new URL(filename));
        }
    }
    
    /**
     * Applies the item release date.
     * @param item the media item
     */
    protected void applyReleaseDate(MediaItem item)
    {
        // If the original date for the item is known use it, otherwise
        // fall back to the library insertion date.
        if (sourceItem.getReleaseDate() != null) {
            item.setReleaseDate(sourceItem.getReleaseDate());
        } else {
            item.setReleaseDate(sourceItem.getLibraryInsertionDate());
        }
    }

    /**
     * Pauses the transfer and stops the current request.
     * @see com.altarel.IMP.transfermanager.transfer.Transfer#pause()
     */
    @Override
    public void pause()
    {
        super.pause();
        if (request != null) {
            request.markFinished();
        }
    }
}
