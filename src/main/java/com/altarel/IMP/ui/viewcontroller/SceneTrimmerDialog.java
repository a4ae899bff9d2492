/*
 * Lets the user trim a video segment by choosing start and stop times on a range selector while
 * previewing the source video. setSegment stores a new VideoSegment built from the given one. Once
 * the texture surface exists, a MediaPlayer is prepared on it, the selector bounds are set from
 * the segment, and the frame at the range start is shown. The selector works in microseconds and
 * the player in milliseconds, converted by factors of 1000. Taps toggle playback, which seeks to
 * the range start and polls every 60 ms until the stop mark; drags pause, seek to the moved edge
 * and resume. Done writes the range back into the segment before the player is released.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.ActivityScanController;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.MediaTimeView;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.util.NotificationCenter;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.util.HashMap;

import bd.com.robi.mydrive.R;

public final class SceneTrimmerDialog extends ViewController
	implements View.OnClickListener, TextureView.SurfaceTextureListener,
	MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, TimeRangeSelectorView.Delegate {
	
	/**
	 * Working segment, built in setSegment and updated by saveTrimmedRange when the dialog is
	 * dismissed with 1.
	 */
	private VideoSegment segment;
	private String sourcePath;
	private FixedAspectRatioLayout aspectLayout;
	private ImageView thumbnailView, playIconView;
	private TextureView videoView;
	private TimeRangeSelectorView rangeSelector;
	private MediaTimeView durationView;
	private MediaPlayer player;
	private Handler handler;
	/**
	 * prepared becomes true only after player.prepare succeeds; playback and seeks are skipped
	 * until then.
	 */
	private boolean resumeAfterDrag, prepared;
	/**
	 * Range edges seen at the last drag start or range change, used by onRangeChanged to tell
	 * which edge moved.
	 */
	private long lastRangeStart, lastRangeStop;
	
	// Thumbnail fetching
	private HashMap<Object, ImageRequest2> pendingImageRequests;
	/**
	 * Options passed with every thumbnail request in loadThumbnail.
	 */
	private ImageOptions imageLoader;

	/**
	 * Creates a new scene trimmer dialog.
	 */
	public SceneTrimmerDialog() {
		imageLoader = new ImageOptions();
	    imageLoader.setSampleSize(2);
	    imageLoader.setMode(0);
	    imageLoader.setCacheResult(false);
	    pendingImageRequests = new HashMap<Object, ImageRequest2>();
	}
	
	/**
	 * Removes every pending update and drops the handler, so a later startProgressUpdates begins
	 * with a fresh one; the selector mark is reset to -1.
	 */
	private void stopProgressUpdates() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		rangeSelector.setCurrentTimeMark(-1);
	}

	private boolean isPlaying() {
		return ((player != null) && (player.isPlaying()));
	}
	
	/**
	 * Shows the frame at the range start without sound. Playback starts muted and the seek is
	 * issued; when the seek completes, the player is paused, the one-shot listener is removed and
	 * volume is restored.
	 */
	private void startPreviewAtRangeStart() {
		int lastClickTime = (int)(rangeSelector.getTimeRangeStart() / 1000);
		player.setVolume(0.0f, 0.0f);
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				player.pause();
				player.setOnSeekCompleteListener(null);
				player.setVolume(1.0f, 1.0f);
			}
		});
		player.start();
		// The range start is in microseconds, so dividing by 1000 gives milliseconds; the seek
		// target is never below 60 ms, so a start of 0 seeks to 60.
		player.seekTo(Math.max(lastClickTime, 60));
	}

	/**
	 * Converts the player's millisecond position to microseconds and pauses once it reaches the
	 * range stop. For example, a stop of 5,000,000 pauses when the player reports 5000 ms or
	 * later; otherwise the updater reschedules itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			long previewTime = (long)player.getCurrentPosition() * 1000;
			long end = rangeSelector.getTimeRangeStop();
			if (previewTime >= end) {
				pausePlayback(true);
			} else {
				rangeSelector.setCurrentTimeMark(previewTime);
				handler.postDelayed(progressUpdater, 60);
			}
		}
	};
	
	private GestureDetector gestureDetector;
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Always consumes the touch so the detector receives the whole gesture; only a
			// confirmed single tap acts.
			gestureDetector.onTouchEvent(event);
			return true;
		}
	};
	
	private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
	    @Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
	    	togglePlayback();
	    	return true;
	    }
	};

	/**
	 * Ignores taps until the player is prepared.
	 */
	private void togglePlayback() {
		if (!prepared) {
			return;
		}
		if (isPlaying()) {
			pausePlayback(true);
		} else {
			startPlayback(true);
		}
	}
	
	/**
	 * A new handler is created for each playback; stopProgressUpdates discards it.
	 */
	private void startProgressUpdates() {
		handler = new Handler();
		rangeSelector.setCurrentTimeMark(((long)player.getCurrentPosition()) * 1000);
		handler.postDelayed(progressUpdater, 60);
	}
	
	private void saveTrimmedRange() {
	    if (segment != null) {
	    	long start = rangeSelector.getTimeRangeStart();
	        long stop = rangeSelector.getTimeRangeStop();
	        
	        // Selector values are microseconds and the segment stores milliseconds, so a range of
	        // 2,500,000 to 7,500,000 becomes start 2500 with duration 5000.
	        segment.setSourceStartTime(start / 1000);
	        
	        long duration = (stop - start) / 1000;
	        segment.setDuration(duration);
	        // Duration and source duration receive the same trimmed length.
	        segment.setSourceDuration(duration);
	    }
	}
	
	private void updateAspectRatio(int new_width, int new_height) {
		// Uses height over width, or 1.0 when width is not positive. Selector cells use at least
		// 0.75, so 1920x1080 (0.5625) gives 0.75 and 1080x1920 gives about 1.78.
		float aspectRatio = new_width > 0 ? new_height / (float)new_width : 1.0f;
		aspectLayout.setAspectRatioWidth(new_width);
		aspectLayout.setAspectRatioHeight(new_height);
		
		rangeSelector.setCellAspectRatio(Math.max(aspectRatio, 0.75f));
	}

	private long snapToGrid(long time) {
		// Integer division truncates before Math.round, so times snap down to a multiple of
		// 100,000 µs: 1,234,567 becomes 1,200,000 and 99,999 becomes 0.
		return Math.round(time / 100000L) * 100000L;
	}
	
	/**
	 * Without a segment, the selector gets a zero duration and an empty range.
	 */
	private void updateRangeBounds() {
		long duration = 0, start = 0, stop = 0;
		
		if (segment != null) {
			// Player duration and segment times are milliseconds; all are converted to
			// microseconds for the selector.
			duration = (long)player.getDuration() * 1000;
			start = segment.getSourceStartTime() * 1000L;
			long end = start + (segment.getDuration() * 1000L);
			// If end precedes start, both become end and the range is empty: start 10 and end 5
			// give 5..5.
			start = Math.min(start, end);
			stop = Math.max(end, start);
			
			// Fudge a bit to make start/stop values that are near the endpoints stick to them.
			if (start < 100000 || start < 0) {
				start = 0;
			}
			if (Math.abs(duration - stop) < 100000 || stop > duration) {
				stop = duration;
			}
		}
		
		rangeSelector.setMaximumDuration(duration);
		rangeSelector.setTimeRangeStart(start);
		rangeSelector.setTimeRangeStop(stop);

		durationView.setVisibility(View.VISIBLE);
		durationView.setMaxTime(duration);
		// The shown length is the selected span, never negative.
		durationView.setCurrentTime(Math.max(stop - start, 0));
	}
	
	/**
	 * Playback starts only after the seek to the range start completes. The visibility swap and
	 * start are posted to the thumbnail view's thread. The listener removes itself, so later seeks
	 * from dragging do not restart playback.
	 */
	private void startPlayback(boolean animated) {
		int lastClickTime = (int)(rangeSelector.getTimeRangeStart() / 1000);
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				player.setOnSeekCompleteListener(null);
				thumbnailView.post(new Runnable() {
					@Override
					public void run() {
						thumbnailView.setVisibility(View.INVISIBLE);
						videoView.setVisibility(View.VISIBLE);
						player.start();
						playIconView.setVisibility(View.GONE);
						durationView.setVisibility(View.GONE);
						
						startProgressUpdates();
					}
				});
			}
		});
		
		player.seekTo(Math.max(lastClickTime, 60));
		if (animated) {
			rangeSelector.animatePlaybackStarted();
		}
	}
	
	/**
	 * pause can throw IllegalStateException when the player's state does not allow it; that case
	 * is ignored and the UI still switches to paused.
	 */
	private void pausePlayback(boolean animated) {
		try {
			player.pause();
		} catch (IllegalStateException ex) {
		}
		
		playIconView.setVisibility(View.VISIBLE);
		durationView.setVisibility(View.VISIBLE);
		
		stopProgressUpdates();

		if (animated) {
			rangeSelector.animatePlaybackStopped();
		}
	}
	
	// =========================================================================
	// ViewController Overrides
	// =========================================================================

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.scene_trimmer_dialog, container, false);

		View clickView = result.findViewById(R.id.back_button);
		clickView.setOnClickListener(this);
		
		TextView textView = (TextView)result.findViewById(R.id.title);
		textView.setText(R.string.ss_set_scene_start_end_time);
		
		Button rightButton = (Button)result.findViewById(R.id.right_button);
		rightButton.setText(R.string.done);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		
		aspectLayout = (FixedAspectRatioLayout)result.findViewById(R.id.fixed_aspect_ratio_container);
		
		thumbnailView = (ImageView)result.findViewById(R.id.image_view);
		// The thumbnail and the video share one touch listener, so taps on either toggle playback.
		thumbnailView.setOnTouchListener(this.touchListener);

		videoView = (TextureView)result.findViewById(R.id.video_view);
		videoView.setSurfaceTextureListener(this);
		videoView.setOnTouchListener(this.touchListener);
		
		playIconView = (ImageView)result.findViewById(R.id.play_icon_overlay);
		durationView = (MediaTimeView)result.findViewById(R.id.scene_duration_text);
		
		gestureDetector = new GestureDetector(this.getActivity(), this.tapListener);
		rangeSelector = (TimeRangeSelectorView)result.findViewById(R.id.time_range_selector_view);
		rangeSelector.setDelegate(this);
		
		return result;
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		// Paired with the resume and exit calls in willDismiss.
		ActivityScanController.getInstance().enterGallery();
		NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
	}

	@Override
	protected void willDismiss(int reason) {
		// Polling must stop before the player is released below, since the updater reads the
		// player's position.
		stopProgressUpdates();
		
		// Only Done (reason 1) writes the range into the segment; back leaves it as built by
		// setSegment.
		if (reason == 1) {
			saveTrimmedRange();
		}
		
		NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
		ActivityScanController.getInstance().exitGallery();

		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
		}
	}

	@Override
	public int getModalTheme() {
		// Tablets and TVs get a full-screen dark theme; phones get the phone theme.
		return isTablet() || isTv() ? R.style.Theme_RPC_Dark_Dialog_Fullscreen : R.style.Theme_RPC_Dark_Dialog_Phone;
	}

	// =========================================================================
	// View.OnClickListener Implementation
	// =========================================================================
	
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		
		if (id == R.id.back_button) {
			dismiss(0);
		} else if (id == R.id.right_button) {
			dismiss(1);
		}
	}
	
	// =========================================================================
	// TextureView.SurfaceTextureListener Implementation
	// =========================================================================

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Needs setSegment to have been called first, since the video size and source path come
		// from the segment.
		Surface sur = new Surface(surface);
		updateAspectRatio(segment.getMediaItem().getVideoWidth(), segment.getMediaItem().getVideoHeight());
		
		try {
    		player = new MediaPlayer();
			player.setOnVideoSizeChangedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setDataSource(sourcePath);
			player.setSurface(sur);
			// Prepares synchronously on this thread. Any failure in this block is only printed; if
			// prepare itself fails, prepared stays false and taps are ignored.
			player.prepare();
			prepared = true;
			updateRangeBounds();
			startPreviewAtRangeStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the surface texture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	// =========================================================================
	// MediaPlayer.OnVideoSizeChangedListener Implementation
	// =========================================================================

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		updateAspectRatio(width, height);
	}

	// =========================================================================
	// MediaPlayer.OnCompletionListener Implementation
	// =========================================================================

	@Override
	public void onCompletion(MediaPlayer mp) {
		pausePlayback(true);
	}

	// =========================================================================
	// MediaPlayer.OnErrorListener Implementation
	// =========================================================================

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		RtLogger.error("RP-Application", "trimmer.onError(" + what + ", " + extra + ")");
	    // Returning false makes MediaPlayer call onCompletion, which pauses the preview.
	    return false;
	}
	
	// =========================================================================
	// Public Accessors
	// =========================================================================

	public VideoSegment getSegment() {
		return segment;
	}

	public void setSegment(VideoSegment scene) {
	    // Stores a new segment built from the argument, so getSegment returns this instance rather
	    // than the one passed in.
	    this.segment = new VideoSegment(scene);
	    this.sourcePath = segment.getMediaItem().getAssetURL().getPath();
		// If the player is already prepared, the selector is refreshed now; otherwise
		// onSurfaceTextureAvailable does it.
		if (prepared) {
			updateRangeBounds();
		}
	}
	
	// =========================================================================
	// TimeRangeSelectorView.Delegate Implementation
	// =========================================================================
	
	@Override
	public void loadThumbnail(TimeRangeSelectorView tileView, final Object key, long time, int desiredWidth, int desiredHeight) {
		// Snapping makes nearby tile times request the same frame time.
		long timeCopy = snapToGrid(time);
		ImageManager im = ImageManager.getInstance();
		final Activity activity = getActivity();
		// Uses quality 3 when zoomed in or when the video is shorter than 10,000,000 µs (10 s),
		// otherwise 2.
		int quality = (tileView.getZoomFactor() > 1.0f) || (tileView.getMaximumDuration() < 10000000) ? 3 : 2;
	    URL url = im.buildUrl(sourcePath, timeCopy, quality);
	    ImageRequestListener listener = new ImageRequestListener() {
			@Override
			public void imageRequestDidComplete(ImageRequest2 request,
					final ImageData data, Throwable throwable) {
				// The result is applied on the UI thread; a request without data passes a null
				// bitmap to the selector.
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				        Bitmap bitmap = (data != null) ? data.getBitmap() : null;
				        pendingImageRequests.remove(key);
				        rangeSelector.setThumbnail(key, bitmap);
				    }
				});
			}
		};

		ImageRequest2 request = im.requestImage(url, desiredWidth, desiredHeight, 2, imageLoader, listener);
		// Tracked by tile key so cancelThumbnail can cancel it; completion removes the entry.
		pendingImageRequests.put(key, request);
	}

	@Override
	public void cancelThumbnail(TimeRangeSelectorView tileView, Object key) {
		// Keys with no pending request are ignored.
		ImageRequest2 request = pendingImageRequests.remove(key);
		if (request != null) {
		    ImageManager.getInstance().cancelRequest(request);
		}
	}

	@Override
	public void onSelectorTapped(TimeRangeSelectorView view) {
		togglePlayback();
	}
	
	@Override
	public void onDragStarted(TimeRangeSelectorView view) {
		// Remembers whether to resume after the drag, and stores the current edges so
		// onRangeChanged can tell which one moves.
		resumeAfterDrag = isPlaying();
		if (resumeAfterDrag) {
			pausePlayback(false);
		}
		lastRangeStart = view.getTimeRangeStart();
		lastRangeStop = view.getTimeRangeStop();
		playIconView.setVisibility(View.GONE);
	}

	@Override
	public void onDragEnded(TimeRangeSelectorView view) {
		playIconView.setVisibility(View.VISIBLE);
		// Resumes from the range start, not from where the drag left the player.
		if (resumeAfterDrag) {
			resumeAfterDrag = false;
			startPlayback(false);
		}
	}
	
	@Override
	public void onRangeChanged(TimeRangeSelectorView view, long start, long stop) {
		boolean lastStartChanged = lastRangeStart != start;
		boolean lastStopChanged = lastRangeStop != stop;
		long seekTime;
		
		// The condition reduces to "start changed": the preview seeks to the start when it moved,
		// otherwise to the stop. For example, last range 1,000,000..5,000,000 and new range
		// 1,000,000..6,000,000 seeks to 6,000,000 µs, which is 6000 ms.
		if ((lastStartChanged && !lastStopChanged) || (lastStartChanged && lastStopChanged)) {
			seekTime = start;
		} else {
			seekTime = stop;
		}
		lastRangeStart = start;
		lastRangeStop = stop;
		
		durationView.setCurrentTime(Math.max(stop - start, 0));
		seekTime = snapToGrid(seekTime);
		// Seeks are skipped until the player is prepared.
		if (prepared) {
			player.seekTo((int)(seekTime / 1000));
		}
	}
}
