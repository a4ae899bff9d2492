/*
 * Records microphone narration into numbered temporary parts and later assembles them into the
 * file of the given audio track's first section. prepare configures the MediaRecorder and picks
 * the next part file, start records into it, and pause stops it and at once prepares the following
 * part, so each pause adds one part. saveNarration stops recording and joins parts 1 to partCount
 * into the output file, copying when there is one part and merging otherwise. Cancelling or
 * releasing before a join deletes the temp parts; after a join, cancelling deletes the joined
 * output instead.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

/*
 * NarrationRecorder wraps a MediaRecorder used to record narration for
 * an existing AudioTrack in the composition. Each pause starts a new
 * recording part; the parts are joined into the track's file on save.
 */
public class NarrationRecorderImpl implements INarrationRecorder, MediaPlayer.OnCompletionListener, 
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	private ErrorListener errorListener;
	private PreparedListener preparedListener;
	
	private MediaRecorder mediaRecorder;
	/**
	 * Index of the latest part file prepared; joinParts reads parts 1 through this value.
	 */
	private int partCount = 0;
	/**
	 * Set once parts are joined; after that joinParts only logs a warning and cancelNarration
	 * deletes the output rather than temp parts.
	 */
	private boolean joined = false;

	private String baseName;
	private String outputName;
	private File outputDir;
	private File tempDir;
	
	private boolean recording;
	private boolean prepared;
	
	// Wrapper handed to the listeners as the reporting media producer
	private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
	
	public NarrationRecorderImpl(AudioTrack backgroundAudioTrack) {

		// get background audio path
		TrackSection section = (AudioTrackSection) backgroundAudioTrack.getSections().get(0);
		String path = section.getFilePath();
		File file = new File(path);
		outputDir = file.getParentFile();
		tempDir = AppConfigProvider.getAppConfig().getTempDirectory(AppSession.getInstance().getApplicationContext(), true);
		
		// get output name from the section's file path
		outputName = file.getName();
		// The base name stops at the first dot, so a file named take.a.m4a gives take; a name with
		// no dot makes indexOf return -1 and substring throw.
		int dot = outputName.indexOf('.');
		baseName = outputName.substring(0, dot);
		
	}
	
	/*
	 * Remove all .vnr.tmp files in the temp dir
	 */
	private void deleteTempFiles(){
		FileFilter  tmpFilesFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Matches every part in the temp directory, whatever its base name.
				return pathname.getName().endsWith(".vnr.tmp");
			}
		};
		File[] files = tempDir.listFiles(tmpFilesFilter);
		for (File f : files){
			f.delete();
		}
	}
	
	/*
	 * Returns the next free temp file path in the temp dir for the base name
	 * Naming Format .../basename[1-n].vnr.tmp
	 */
	private String nextTempFilePath(){
		partCount = IMPUtil.nextNumberedIndex(baseName, ".vnr.tmp", tempDir);
		return tempDir.getAbsolutePath() + "/" + baseName + partCount + ".vnr.tmp";
	}
	
	/* 
	 * Stop the Media recorder safely, tracking status
	 */
	private void stopRecorder(){
		if (recording){
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was captured,
				// such as a stop right after start; it is swallowed so the flags below are still
				// cleared.
				mediaRecorder.stop();
			} catch (RuntimeException e){
				// ignored
			}
		}
		recording = false;
		prepared = false;
	}
	
	/*
	 * Joins recorded parts, if recording conducted over multiple pauses
	 */
	private void joinParts(){

		if(partCount>=1 && !joined){
			
			String path = outputDir.getAbsolutePath() + "/" + outputName;
			ArrayList<String> fileList = new ArrayList<String>();
			for (int i=1; i<=partCount; i++){
				String tempPath = tempDir.getAbsolutePath() + "/" + baseName + i + ".vnr.tmp";
				fileList.add(tempPath);
			}
			
			// Single file is a special case 
			if (fileList.size() == 1){
				IMPUtil.copyFile(fileList.get(0), path);
			} else {
				AudioExtractor.mergeAudioFiles(path, fileList);
			}
			
			deleteTempFiles();
			// Marks the join so a repeated save does not merge again from temp files that were
			// just deleted.
			joined = true;
			RtLogger.info("RP-RT-Engine", "Audio Recorder Joined " + partCount + " recording parts together");
			
		} else {
			RtLogger.warn("RP-RT-Engine", "Audio Recorder - No files to join");
		}
	}
	
	@Override
	public void setRecordingMode(int mode) {
		// Recording mode cannot be changed on this recorder; every call throws.
		throw new RuntimeException("This method is not allowed on current implementation!");
	}
	
	@Override
	public boolean isRecording(){
		return recording;
	}
	
	@Override
	public void pause(){
		RtLogger.debug("RP-RT-Engine", "Audio Recorder Pause requested");
		stopRecorder();
		// Reset returns the recorder to its idle state so prepare can configure it again with the
		// next part file.
		mediaRecorder.reset();
		prepare();
	}
	
	@Override
	public void stop(){
		RtLogger.debug("RP-RT-Engine", "Audio Recorder Stop requested");
		stopRecorder();
	}

	@Override
	public void start(){
		RtLogger.debug("RP-RT-Engine", "Audio Recorder Start requested");
		if (!prepared){
			if (errorListener!=null){
				// Without a successful prepare the start is refused and reported with code -7001
				// instead of recording.
				errorListener.onError(producerWrapper, -7001, 0L);
			}
		return;
		}
		mediaRecorder.start();
		recording = true;
	}
	
	@Override
	public void prepare(){
		if (mediaRecorder == null){
			mediaRecorder = new MediaRecorder();
		}
		// MediaRecorder requires the audio source before the output format, and the encoder and
		// output file after it; reordering these calls makes them throw IllegalStateException.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setOutputFile(nextTempFilePath());
		mediaRecorder.setAudioSamplingRate(44100);
		mediaRecorder.setAudioEncodingBitRate(96000);
		
		try {
			mediaRecorder.prepare();
			prepared = true;
		} catch (IllegalStateException e) {
			prepared = false;
			e.printStackTrace();
		} catch (IOException e) {
			prepared = false;
			e.printStackTrace();
		}
		
		// The listener is called on both success and failure, with the outcome passed in the
		// prepared flag.
		if (preparedListener != null){
			preparedListener.onPrepared(producerWrapper, prepared);
		}
	}
	
	public void cancelNarration(){
		
		RtLogger.debug("RP-RT-Engine", "Audio Recorder Narration cancelled... cleaning up");
		
		if (joined){
			String path = outputDir.getAbsolutePath() + "/" + outputName;
			new File(path).delete();
		} else {
			deleteTempFiles();
		}
	}
	
	public int getMaxAmplitude(){
		if (mediaRecorder!=null && prepared){
			return mediaRecorder.getMaxAmplitude();
		} else {
			// -1 signals that there is no recorder level to read.
			return -1;
		}
	}
	
	public void saveNarration(){
		
		RtLogger.debug("RP-RT-Engine", "Audio Recorder Saving narration...");
		// After a pause the next part is prepared but never started, so it is dropped from the
		// join; for example start, pause, start, pause leaves partCount at 3 with parts 1 and 2
		// recorded, and it becomes 2.
		if (prepared && !recording){ partCount--; }
		stop();
		joinParts();
	}
    
	@Override
	public void release(){
		if (mediaRecorder != null) {
	    	mediaRecorder.release();
	    }
		prepared = false;
		mediaRecorder = null;
		// Unjoined parts are discarded on release, so saveNarration must run before release to
		// keep a recording.
		if (!joined){cancelNarration();}
	}
	
	@Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }
    
    @Override
    public void setPreparedListener(PreparedListener listener) {
        this.preparedListener = listener;
    }
    
	@Override
	public void onTime(long currentTimeMillis) {
	}

	@Override
	public void setCompletionListener(CompletionListener listener) {
	}

	@Override
	public void setSeekListener(SeekListener listener) {
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void onCompletion(MediaPlayer player) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}
}
