/*
 * Downloads one remote item into a temporary ".part__" file, then moves it to its final path and
 * writes the new local path into the item's metadata row. run() is the entry point. It fills a
 * blank remote URL, calls download(), and when a failure leaves errorCode at 1007 it refreshes the
 * URL and calls download() once more. download() resumes from the length of any existing temp
 * file, checks storage space for media sources, checks the size, then calls finishDownload(),
 * which subclasses may override. errorCode is shared state written along every path: it starts at
 * 1000 on each run and becomes -1 only on success. cancel3() sets the cancelled flag and stops the
 * active downloader under lock.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.UrlHelper;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sync task for downloading data from a remote location to a local file.
 *
 */
public class ItemDownloadTask extends ItemTask implements HttpDownloader.DownloadListener {

    /**
     * The remote path of the item to download
     */
    protected String remoteUrl;

    /**
     * The base path of the local file (without file name)
     */
    protected String basePath;

    /**
     * The target local file to create
     */
    protected String targetPath;

    /**
     * Path of the partial file written during download. It includes the item id, so two items with
     * the same file name get different partial files.
     */
    protected String tempPath;
    
    /**
     * The error code reported by this download task
     */
    protected int errorCode;

    /**
     * Downloader for retrieving the binary content from the remote location
     */
    private HttpDownloader downloader;      
    
    /**
     * Creates a new instance of ItemDownloadTask
     */
    public ItemDownloadTask(String remoteUrl, String fileName, 
            Long itemId, String basePath, String tempBasePath, Table metadataTable) {
        super(itemId, metadataTable);
        this.remoteUrl = remoteUrl;
        this.basePath = basePath;
        // Both paths go through checkInsideFolder, so a fileName whose ".." segments escape its
        // folder makes the constructor throw IllegalArgumentException.
        this.targetPath = buildFullName(fileName, basePath);

        this.tempPath = buildTempPath(fileName, tempBasePath);
    }

    /**
     * Example: tempBasePath "/tmp/dl", fileName "a.jpg" and itemId 42 give
     * "/tmp/dl/a.jpg.42.part__". A separator is added only when the folder does not already end
     * with one.
     */
    private String buildTempPath(String fileName, String basePath){
        StringBuilder sb = new StringBuilder(basePath);
        String separator = String.valueOf(LocalFile.getSeparator());
        if (!basePath.endsWith(separator)) {
            sb.append(separator);
        }
        sb.append(fileName).append(".").append(itemId).append(".part__");
        String path = sb.toString();
        checkInsideFolder(basePath, path);
        return path;
    }

    /**
     * Makes sure that the given full name resolves to a location inside the
     * given folder.
     */
    private static void checkInsideFolder(String folder, String fullName) {
        // Canonical paths resolve ".." and symbolic links before comparing. For example, folder
        // "/data/media" with "/data/media/../x.jpg" resolves to "/data/x.jpg", which lacks the
        // prefix "/data/media/" and throws.
        try {
            String base = new File(folder).getCanonicalPath();
            String full = new File(fullName).getCanonicalPath();
            // Appending the separator keeps a sibling such as "/data/media2/x" from passing as
            // inside "/data/media".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!full.equals(base) && !full.startsWith(prefix)) {
                throw new IllegalArgumentException("File name resolves outside of its folder: " + fullName);
            }
        } catch (IOException ioe) {
            // An unresolvable path is rejected the same way, so callers see only
            // IllegalArgumentException from this check.
            throw new IllegalArgumentException("Cannot resolve file name: " + fullName);
        }
    }
    
    /**
     * Finishes the download renaming the temp file and updating metadata,
     * could be override to customize the way a downloaded file is saved 
     * and how the metadata are updated.
     */
    protected boolean finishDownload(StorageRecord storageRecord, String tempPath) throws IOException{
        // Returning false leaves metadata untouched, and download() then sets errorCode 1009 and
        // calls clearLocalPaths on the row. Passing null as itemUri lets updateMetadata decide
        // whether item_path is written.
        if (!renameFile(tempPath)) {
            AppLogger.error("ItemDownloadTask", () -> "Failed rename file: " + tempPath + " to final" + targetPath );
            return false;
        }
        
        updateMetadata(storageRecord, targetPath, null);    
        return true;
    }
    
    /**
     * Return true if the task is cancelled
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * Return true if the task has not completed successfully
     */
    @Override
    public boolean cancel() {
        // Only reports status and stops nothing. errorCode becomes -1 only after run() succeeds,
        // so this returns true before run(), after any failure and after cancellation.
        return errorCode != -1;
    }

    /**
     * Cancels the download if it is running
     */
    public void cancel3() {
    	// Only the first call acts. The lock is shared with the assignment in download(), so the
    	// downloader read here is the one most recently published. download() also polls the flag
    	// before and after the transfer.
    	if (!cancelled) {
    		cancelled = true;
	    	// If a downloader is present, cancel it too
            synchronized (lock) {
                AppLogger.debug("ItemDownloadTask", () -> "Cancelling current download task");
                if (downloader != null) {
                    downloader.cancel();
                }
            }
        }
    }

    /**
     * Factory hook, called once per download() attempt, so subclasses can supply another
     * HttpDownloader.
     */
    protected HttpDownloader createDownloader(){
        return new HttpDownloader();
    }

    /**
     * Download the data, does NOT use a separate thread
     */
    protected boolean download() throws Exception {
        // A cancelled task fails fast with 1004 before touching the disk.
        if (cancelled) {
            AppLogger.info("ItemDownloadTask", () -> "Download got cancelled");
            errorCode = 1004;
            return false;
        } else if("___MISSING___".equals(remoteUrl)){
            // check if I have to recover metadata
            AppLogger.debug("ItemDownloadTask", () -> "Special marker \"___MISSING___\" was found");
            // This exception is thrown before the try block, so the code mapping in the catch
            // below does not apply. errorCode is set to 1007 here directly, which lets run()
            // refresh the URL and retry.
            errorCode = 1007;
            throw new DownloadException("Remote URL must be restored after local removal", 0, 403);
        }
        // First check if the directory exists, or make it
        AppLogger.info("ItemDownloadTask", () -> "Start downloading component for id " + itemId );
        
        try {
            // Only SecurityException is handled while checking or creating the base folder, and it
            // becomes errorCode 1000.
            LocalFile basedir = new LocalFile(basePath);
            if (!basedir.exists()) {
                basedir.mkdirs();
            }
        } catch (SecurityException ioe) {
            AppLogger.error("ItemDownloadTask", () -> "Problem in checking or creating base directory " + basePath, ioe);
            errorCode = 1000;
            throw new DownloadException("Failed to create base directory", 0, 0);
        }

        LocalFile file = null;
        OutputStream output = null;
        try {
            // getting recordStore
            StorageRecord storageRecord = MediaMetadataUtils.findItem(itemId, getTable());
            // The metadata row supplies the expected size and is needed for the later update. A
            // missing row aborts with SyncException 400, which is not a DownloadException, so
            // errorCode keeps its earlier value.
            if (storageRecord == null) {
                AppLogger.error("ItemDownloadTask", () -> "Cannot open metadata table, item not found " + itemId);
                // cannot open metadata table, cannot download the item
                throw new SyncException(
                        400, "Cannot download remote item (metadata access failure)");
            }
            // Stays -1 for non-media sources, so the "already downloaded" shortcut below can never
            // match a real file length.
            long remoteFileSize = -1;
            
            // We try to optimize in the case of media sync source       
            if ( syncSource instanceof GallavioMediaSyncSource) {
                AppLogger.debug("ItemDownloadTask", () -> "This is a Gallavio media sync source");
                GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)syncSource;
                // here is the correct call to update the remote size.
                remoteFileSize = storageRecord.getLong(storageRecord.getColumnIndex("size"));
                if(AppLogger.isLoggable(2)){
                    AppLogger.debug("ItemDownloadTask", "Expected (or assumed) file size: " + remoteFileSize);
                }
                
                try {
                    // A StorageLimitException records 1008. With shouldStopOnStorageLimit()
                    // returning false the download proceeds, and run() overwrites the code with -1
                    // if it then succeeds.
                    mediaSyncSource.checkStorageSpace(remoteFileSize, basePath);
                } catch (StorageLimitException ex) {
                    errorCode = 1008;
                    if(shouldStopOnStorageLimit()){
                        AppLogger.debug("ItemDownloadTask", () -> "Download has to be stopped because of local storage limit");
                        return false;
                    }else{
                        AppLogger.debug("ItemDownloadTask", () -> "Download attempt continues notwithstanding local storage limit");
                    }
                }
            }else{
                AppLogger.debug("ItemDownloadTask", () -> "This is not a gallavio media sync source");
            }

            file = new LocalFile(tempPath);
            // A leftover temp file from an earlier attempt sets the resume offset. For example,
            // 300 bytes on disk of a 1000-byte item resumes at byte 300.
            long initialLength = 0;
            if (file.exists()) {
                initialLength = file.length();
            }
            // Checked again before any network work, since the storage check may have taken time.
            if (cancelled) {
                AppLogger.info("ItemDownloadTask", () -> "Download got cancelled");
                errorCode = 1004;
                return false;
            } else {
                // Check if downloading has been already started. If it has, try to resume the download
                // at the point where it was interrupted.
                synchronized (lock) {
                    // Assigned under lock so cancel3() can reach the current downloader.
                    downloader = createDownloader();
                }
                downloader.setListener(this);
                
                try {
                    // Opened in append mode so resumed bytes follow the existing content. A
                    // failure to open becomes DownloadException code 2, which maps to errorCode
                    // 1000 below.
                    output = file.openOutputStream(true);
                } catch (IOException ioe) {
                    AppLogger.error("ItemDownloadTask", () -> "Unable to open stream on device", ioe);
                    throw new DownloadException("Unable to open stream on device", 0, 2);
                }
                
                // Example: with size 1000 and 1000 bytes already on disk, the network is skipped.
                // A missing or empty temp file downloads from the start. Any other length,
                // including one longer than expected, asks for a resume.
                if(initialLength == remoteFileSize) {
                    AppLogger.info("ItemDownloadTask", () -> "File content already downloaded");
                } else if (initialLength == 0) {
                    downloader.download(remoteUrl, output);
                } else {
                    try {
                        downloader.resume(remoteUrl, output, initialLength);
                    } catch (ResumeException e) {
                        // Resume cannot be done, download the remote file from scratch
                        try {
                            // First close the existing file output stream, then open
                            // a new stream on the same file with append = false
                            output.close();
                        } catch (IOException e2) {
                            // Not a significant error
                        }
                        
                        // A 403 on resume is rethrown with the offset, so the catch below maps it
                        // to 1007 and run() can retry with a refreshed URL. Other resume failures
                        // restart from byte zero.
                        if(e.getHttpError()==403){
                            throw new DownloadException("Cannot resume download because url is forbidden", initialLength, 403);
                        }
                        
                        output = file.openOutputStream();
                        downloader.download(remoteUrl, output);
                    }   
                }
            }
            // Checked again because cancel3() may have stopped the downloader mid-transfer, which
            // leaves a partial temp file for a later resume.
            if (cancelled) {
                AppLogger.info("ItemDownloadTask", () -> "Download got cancelled");
                errorCode = 1004;
                return false;
            } else {
                // Closed and nulled before the move so the finally block does not close it twice.
                file.close();
                file = null;
                // Only a file shorter than expected fails here. The temp file is kept, so a later
                // attempt can resume it.
                if(isSizeWrong(storageRecord)){
                    return false;
                }else{
                    if(!finishDownload(storageRecord, tempPath)){
                        AppLogger.error("ItemDownloadTask", () -> "Failed handle temp file: " + tempPath);
                        errorCode = 1009;
                        MediaMetadataUtils.clearLocalPaths(storageRecord, getTable());
                        return false;
                    }
                    // Reassigned to the final file so the finally block closes that handle.
                    file = new LocalFile(targetPath);
                    onDownloadCompleted();
                }
            }
        } catch (DownloadException dwe) {
            AppLogger.error("ItemDownloadTask", () -> "Download failed", dwe);
            // DownloadException codes map as follows: 403 and 400 to 1007, 2 to 1000, 1 to 1004,
            // 404 to 1006, anything else to 1001. The exception is then rethrown so run() sees it.
            if(dwe.getCode() == 403){
                errorCode = 1007;
            }else if(dwe.getCode() == 400){
                errorCode = 1007;
            }else if(dwe.getCode() == 2){
                errorCode = 1000;
            }else if(dwe.getCode() == 1){
                errorCode = 1004;
            }else if(dwe.getCode() == 404){
                errorCode = 1006;
            } else {
                errorCode = 1001;
            }
            throw dwe;
        } finally {
            // Runs on every exit, including early returns, so open handles are closed even when
            // cancelled.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e1) {
                    // Most unlikely case
                }
                output = null;
            }
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e1) {
                    // Most unlikely case
                }
                file = null;
            }
        }
        return true;
    }

    /**
     * Hook called only after finishDownload succeeded.
     */
    protected void onDownloadCompleted() {
        AppLogger.trace("ItemDownloadTask", () -> "downloadCompleted");
    }
    
    /** 
     * Sends back a failure message carrying the error code of this task.
     */
    public void sendFailedMessage() {
        // createMessage() returns null in this class, so posting depends on a subclass override
        // that builds the message. Type 3 is used for failure here and type 1 for start below.
        DownloadTaskMessage msg = createMessage(3);
        msg.setItemId(itemId);
        msg.setFullName(targetPath);
        msg.setErrorCode(errorCode);
        msg.setSyncSource(syncSource);
        BusRegistry.post(msg);
    }

    /** 
     * Sends back a message telling that the download task has started.
     */
    public void sendStartedMessage() {
        DownloadTaskMessage msg = createMessage(1);
        msg.setItemId(itemId);
        msg.setFullName(targetPath);
        msg.setSyncSource(syncSource);
        BusRegistry.post(msg);
    }

	/**
     * Refreshes the remote url from the sync source metadata.
     *
     * @return true if the sync source could refresh the item metadata
     */
    protected boolean refreshRemoteUrl() {
        // Only sources implementing ItemMetadataRefresher can supply a fresh URL. The
        // item_remote_url column of the refreshed record replaces remoteUrl, even when that value
        // is blank.
        if (syncSource instanceof ItemMetadataRefresher) {
            ItemMetadataRefresher refresher = (ItemMetadataRefresher) syncSource;
            StorageRecord storageRecord = MediaMetadataUtils.findItem(itemId, getTable());
            
            remoteUrl = refresher.refreshMetadata(storageRecord).getString(getTable().getColumnIndex("item_remote_url"));
            return true;
        }
        
        return false;
    }

    protected void refreshRemoteUrlIfMissing() {
	    // The result is ignored, so a URL that is still blank proceeds into download().
	    if(StringUtils.isBlank(remoteUrl)){
		    refreshRemoteUrl();
        }
    }

    /**
     * Runs the download, retrying once with refreshed metadata if the url is missing
     */
    public void run() {
        boolean success = false;
        // Defaults to 1000, so a false return that sets no code of its own still reports a
        // failure.
        errorCode = 1000;

        refreshRemoteUrlIfMissing();

        try {
            success = download();
        } catch (Exception e) {
            AppLogger.error("ItemDownloadTask", () -> "Cannot download item with error code " + errorCode);

            // Only 1007 triggers the retry. It comes from the "___MISSING___" marker or from 403
            // and 400 download errors.
            boolean isForbidden = errorCode==1007;

            if (isForbidden) {
                try {
                    // The retry runs at most once. Anything it throws is logged and swallowed, and
                    // errorCode stays as the retry set it.
                    if(refreshRemoteUrl()){
                        AppLogger.debug("ItemDownloadTask", () -> "Retrying download with refreshed metadata");
                        success = download();
                    }
                } catch(Throwable t){
                    AppLogger.error("ItemDownloadTask", () -> "Cannot retry to download item", t);
                }
            }
        } finally {
            if (success) {
                // -1 is the success marker that cancel() checks.
                errorCode = -1;
            }
        }
    }

    /**
     * Example: "/sd/Pics/a.jpg" becomes "/sd/Pics/.a.jpg", a dot-prefixed name in the same folder
     * that is used as the copy target before the final rename.
     */
    private String withSwappedSuffix(String fullName) {
        int pos = fullName.lastIndexOf(LocalFile.getSeparator());
        String folder = fullName.substring(0, pos);
        String f = "." + fullName.substring(pos + 1);
        return folder + LocalFile.getSeparator() + f;
    }
    
    /**
     * Copies in 1 KB chunks to the dot-prefixed sibling, renames that onto the destination, and
     * deletes the source only afterwards. Any exception returns false.
     */
    private boolean copyFile(final String fromFileName, final String toFileName){
        try {

            AppLogger.debug("ItemDownloadTask", () -> "Copying " + fromFileName + " to " + toFileName);

            final String tmp = withSwappedSuffix(toFileName);

            LocalFile in = new LocalFile(fromFileName);
            LocalFile out = new LocalFile(tmp);

            InputStream inStream = in.openInputStream();
            OutputStream outStream = out.openOutputStream();
            
            byte[] buffer = new byte[1024];
            int bytesRead;
            while((bytesRead = inStream.read(buffer))>0){
                outStream.write(buffer, 0, bytesRead);
            }
            inStream.close();
            outStream.close();

            out.rename(toFileName);
            in.delete();
        } catch (Exception e) {
            AppLogger.error("ItemDownloadTask", () -> "Failed to rename file through copy", e);
            return false;
        }
        return true;
    }
    
    /**
     * 
     * @param initialName the initial temporary name  
     */
    boolean renameFile(final String initialName) throws IOException {
        // Moves across storages always copy. Moves on the same storage try a rename first and fall
        // back to a copy if it fails. A missing source returns false.
        AppLogger.debug("ItemDownloadTask", () -> "Renaming " + initialName + " to " + targetPath + " check if them belong to the same storage: " + PlatformLocator.getFileSystem().areOnSameStorage(initialName, targetPath));
                
        if(!PlatformLocator.getFileSystem().areOnSameStorage(initialName, targetPath)){
            return copyFile(initialName, targetPath);
        }
            
        LocalFile fileOld = new LocalFile(initialName);

        if (!fileOld.exists()) {
            AppLogger.error("ItemDownloadTask", () -> "Cannot rename missing file");
            return false;
        }
        LocalFile fileNew = new LocalFile(targetPath);
        // An existing target is only logged. Whether the rename then succeeds is left to
        // LocalFile.rename, with the copy as fallback.
        if (fileNew.exists()) {
            AppLogger.info("ItemDownloadTask", () -> "Rename may fail as target file already exists " + targetPath);
        }
        
        if (!fileOld.rename(targetPath)) {
            AppLogger.info("ItemDownloadTask", () -> "failed rename, we try to rename trough a copy");
            return copyFile(initialName, targetPath);
        }
        
        return true;
    }


    /**
     * Updates the metadata of the downloaded item.
     *
     * @param storageRecord that is updated
     * @param targetPath the value used to set the PATH value
     * @param itemUri can be null to leave the automatic value (set as file:// + targetPath) else it set directly
     */
    protected void updateMetadata(StorageRecord storageRecord, String targetPath, String itemUri){
        try{
            getTable().open();

            // Changes are collected on a blank record keyed by itemId rather than written onto the
            // fetched row.
            StorageRecord rBlank = getTable().createRecord(itemId);

            boolean hasOwner = storageRecord.hasColumn("owner");
            String owner = hasOwner ? storageRecord.getString(storageRecord.getColumnIndex("owner")) : null;

            // Without an itemUri, item_path is written only for rows matching isOriginOmhOrEmpty
            // or isDropboxItem, or rows with a non-null owner.
            if(itemUri==null && (MediaMetadataUtils.isOriginOmhOrEmpty(storageRecord)
                    || MediaMetadataUtils.isDropboxItem(storageRecord)
                    || owner!=null)){

                rBlank.setString(getTable().getColumnIndex("item_path"), "file://" + targetPath);
                // native_folder_name holds only the parent folder's name. For example,
                // "/sd/Pictures/a.jpg" gives "Pictures".
                final String relativePath = new File(targetPath).getParentFile().getName();
                rBlank.setString(getTable().getColumnIndex("native_folder_name"), relativePath);
            }

            // With an itemUri, the URI and the file path are both stored.
            if(itemUri!=null){
                rBlank.setString(getTable().getColumnIndex("item_uri"), itemUri);
                rBlank.setString(getTable().getColumnIndex("item_path"), "file://" + targetPath); //itemUri can be  different from targetPath eg. "content://media/external/audio/media/137_audio.dat"
                final String relativePath = new File(targetPath).getParentFile().getName();
                rBlank.setString(getTable().getColumnIndex("native_folder_name"), relativePath);
            }
            // The dirty flag is set to 0 on every successful update.
            rBlank.setLong(getTable().getColumnIndex("item_remote_dirty"), 0L);
            String mime = storageRecord.getString(storageRecord.getColumnIndex("mime"));
            // A blank mime is derived from the extension of the task's targetPath field through
            // the platform UrlHelper.
            if(StringUtils.isBlank(mime)){
                UrlHelper urlHelper = PlatformLocator.getUrlHelper();
                mime = urlHelper.getMimeTypeFromExtension(urlHelper.getUrlExtension(this.targetPath));
                rBlank.setString(rBlank.getColumnIndex("mime"), mime);
            }

            getTable().update(rBlank);
        } catch (Exception e){
            // Any failure, including opening the table, becomes SyncException 400. This is not a
            // DownloadException, so download() does not remap its code.
            AppLogger.error("ItemDownloadTask", () -> "Cannot update metadata table, this item has failed and cannot be resumed", e);
            throw new SyncException(
                    400, "Cannot download remote item (metadata update failure)");
        }
    }

    /**
     * Returns true if the downloaded file is smaller than the expected size
     *
     * @param storageRecord
     */
    protected boolean isSizeWrong(StorageRecord storageRecord){
        // Reads the temp file, which must still be in place; a missing file has length 0. Only a
        // smaller file fails: for example, 900 bytes against a size of 1000 sets 1000 and returns
        // true, while a larger file passes.
        File fileNew = new File(tempPath);
        long tempFileSize = fileNew.length();

        long finalFileSize = storageRecord.getLong(storageRecord.getColumnIndex("size"));

        if (tempFileSize < finalFileSize) {
            final long tempFileSizeFinal = tempFileSize;
            final long finalFileSizeFinal = finalFileSize;
            AppLogger.error("ItemDownloadTask", () -> "Downloaded failed. File size is wrong: tempFileSize=" + tempFileSizeFinal + " expectedFileSize=" + finalFileSizeFinal);
            errorCode = 1000;
            return true;
        }
        return false;
    }

    /**
     * Example: "/sd/Pics" and "a.jpg" give "/sd/Pics/a.jpg", which is then checked to stay inside
     * the folder.
     */
    private String buildFullName(String fileName, String targetDir) {
        StringBuilder sb = new StringBuilder(targetDir);
        final String folder = targetDir;
        AppLogger.trace("ItemDownloadTask", () -> "get file full name from " + fileName + " directory: " + folder);
        String separator = String.valueOf(LocalFile.getSeparator());
        if(targetDir != null && !targetDir.endsWith(separator)) {
            sb.append(separator);
        }
        sb.append(fileName);
        String fullName = sb.toString();
        checkInsideFolder(targetDir, fullName);
        return fullName;
    }

    /**
     * Returns null in this class. Subclasses return the message that sendStartedMessage and
     * sendFailedMessage post.
     */
    protected DownloadTaskMessage createMessage(int messageType) {
        return null;
    }

    /**
     * The default lets downloads continue past a StorageLimitException.
     */
    protected boolean shouldStopOnStorageLimit() {
        return false;
    }

    /**
     * Progress callback from HttpDownloader, registered in download(). It does nothing here.
     */
    @Override
    public void onBytesReceived(long bytes) {

    }
}
