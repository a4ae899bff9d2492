/*
 * Plays a track made of timed audio sections through Android's MediaPlayer. Playback follows
 * timeline ticks delivered to onTime. In simple mode, used by the simple and pass-through player
 * types, each section gets a freshly prepared player that is swapped as the timeline crosses
 * section boundaries. In story music mode, one player is prepared for a section and timeline
 * positions are mapped to offsets in its source by seeking. The flags prepared, playing, preparing
 * and silent decide which calls touch the player, and a load failure switches the object to silent
 * mode rather than stopping the timeline. MediaPlayer callbacks reach the registered listeners
 * with the producer wrapper as their source.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.RtLogger;

import java.io.IOException;

public class AudioPlayer implements AudioMixer, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
	
	public enum AudioPlayerType {
		SimpleAudioPlayer,
		StoryMusicPlayer,
		StoryPassThroughPlayer
	}

	/**
	 * Set by each StoryMusicPlayer that is constructed and reused by StoryPassThroughPlayer
	 * instances, which request no focus of their own. A pass-through player built before any music
	 * player therefore gets null and logs the focus error.
	 */
	private static AudioFocusManager sharedAudioFocus;
	
	private String logTag;
	private AudioTrack track;
	private AudioTrackSection currentSection;
	private Activity activity;
	/**
	 * True for the SimpleAudioPlayer and StoryPassThroughPlayer types, which re-prepare on each
	 * section change. False for StoryMusicPlayer.
	 */
	private boolean simpleMode;
	private MediaProducerWrapper producer = new MediaProducerWrapper(this);
	private ErrorListener errorListener;
	private PreparedListener preparedListener;
	private CompletionListener completionListener;
	private SeekListener seekListener;
	private MediaPlayer mediaPlayer;
	private AudioFocusManager audioFocus;
	/**
	 * The volume and lastGain fields hold the section volume and gain that were last applied.
	 * onTime compares against them so that setVolume runs only when either one moves by more than
	 * 0.05.
	 */
	private float volume;
	private float targetVolume;
	private float lastGain;
    /**
     * Set when simple mode has no section at the prepare position or when loading fails. While it
     * is set, pause, stop, start and setVolume leave mediaPlayer alone, and seek completes at
     * once.
     */
    private boolean silent;
    /**
     * Target position stored by prepareAsync in simple mode. onPrepared applies it and resets it
     * to 0.
     */
    private int pendingSeek = 0;
    private volatile boolean preparing;
    private volatile boolean playing;
    private boolean prepared;
    /**
     * Set by handleCompletion for RegularAudio tracks. In story mode the next onPrepared consumes
     * it by starting playback instead of notifying the prepared listener.
     */
    private boolean looping;
    /**
     * Starting at -100 lets a first tick at 0 pass the 100 ms filter, because the gap is exactly
     * 100 and the filter only drops gaps below 100.
     */
    private long lastPosition = -100; // eliminate repetitive events
	
	public AudioPlayer(AudioTrack theTrack, Activity theActivity, AudioPlayerType playerType, float theVolume) {

		track = theTrack;
		activity = theActivity;
		
		switch (playerType) {
			case SimpleAudioPlayer:
				simpleMode = true;
				targetVolume = theVolume;
				logTag = "FTPLAY";
				audioFocus = AudioFocusManager.request(this, activity, true);
				if (audioFocus == null) {
					RtLogger.error("RP-RT-Engine", logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
				}
				break;
			case StoryMusicPlayer:
				simpleMode = false;
				targetVolume = theVolume;
				logTag = "APLAY";
				audioFocus = AudioFocusManager.request(this, activity, false);
				if (audioFocus == null) {
					RtLogger.error("RP-RT-Engine", logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
				}
				sharedAudioFocus = audioFocus;
				break;
			case StoryPassThroughPlayer:
				simpleMode = true;
				targetVolume = theVolume;
				logTag = "APASS";
				audioFocus = sharedAudioFocus;
				if (audioFocus == null) {
					RtLogger.error("RP-RT-Engine", logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
				}
				break;
		}
	}
	
	@Override
	public void seek(final int targetPosition) {
        RtLogger.debug("RP-RT-Engine", logTag + " seek to " + targetPosition + " requested");
        // No player exists, so the seek is reported as complete right away to keep the caller's
        // seek flow moving.
        if (silent) {
            onSeekComplete(null);
            return;
        }
        AudioTrackSection section = track.getAudioSectionAt(targetPosition);
        if (section == null) {
            onSeekComplete(null);
            return;
        }
        // A different section needs a player for its own source. The requested position is carried
        // through pendingSeek and applied when the new player prepares.
        if (simpleMode && (section != currentSection)) {
            releasePlayer(false);
            prepareAsync(targetPosition);
            return;
        }
        // Maps timeline time to source time. For example, with targetStart 10000 and sourceStart
        // 2000, a seek to 12500 seeks the source to 4500.
        if ((!simpleMode && section.getTargetStart() <= targetPosition && section.getTargetEnd() >= targetPosition)) {
            mediaPlayer.seekTo(targetPosition + section.getSourceStart() - section.getTargetStart());
        }
        else if (simpleMode && prepared) {
            mediaPlayer.seekTo(targetPosition + section.getSourceStart() - section.getTargetStart()); // force
        }
        else {
            // In every other case the seek listener is still notified, so a waiting caller is not
            // left blocked.
            RtLogger.warn("RP-RT-Engine", "ignoring seek to " + targetPosition);
            onSeekComplete(null);
        }
	}
	
	@Override
	public boolean isPlaying() {
	    // The local flags are checked before the player is queried.
	    if (!prepared) {
	        return false;
	    }
	    if (!playing) {
	        return false;
	    }
		return mediaPlayer.isPlaying();
	}
	
	@Override
	public void pause() {
        RtLogger.debug("RP-RT-Engine", logTag + " Audio Player Pause requested");
        playing = false;
        if (!silent) {
            mediaPlayer.pause();
        }
		
	}
	
	@Override
	public void stop() {
        RtLogger.debug("RP-RT-Engine", logTag + " Audio Player Stop requested");
        playing = false;
        // Clearing prepared means start reports -8001 until prepareAsync runs again.
        prepared = false;
        if (!silent) {
            mediaPlayer.stop();
        }
	}

	@Override
	public void start() {
        RtLogger.debug("RP-RT-Engine", logTag + " Audio Player Start requested");
        if (!prepared) {
            if (errorListener != null) {
                errorListener.onError(producer, -8001, 0);
            }
            return;
        }
	    playing = true;
        if (!silent) {
            mediaPlayer.start();
        }
	}

    @Override
    public void rewind() {
        // prepareAsync returns -8002 and does nothing while prepared is still true, so this only
        // takes effect after a stop, release or completion.
        prepareAsync(0);
    }
	
	@Override
	public void clear() {
		// Drops references without releasing the player; release() is the call that frees it.
		activity = null;
		producer = null;
		errorListener = null;
		preparedListener = null;
		seekListener = null;
		audioFocus = null;
	}
	
	public int getPosition() {
        // Returns the player's position in source time, not mapped back to the timeline.
        return mediaPlayer.getCurrentPosition();
    }

	// Media Player methods
	/////////////////////////////////////////
	
	@Override
	public void onCompletion(MediaPlayer theMediaPlayer) {
        RtLogger.debug("RP-RT-Engine", logTag + " OnCompletion (inner) requested");
        // A RegularAudio track is marked to loop, so in story mode the next onPrepared restarts
        // playback.
        if (track.getType() == AudioTrack.AudioTrackType.RegularAudio) {
            handleCompletion(theMediaPlayer, true); // loop
        } else {
            handleCompletion(theMediaPlayer, false);
        }
	}

	@Override
	public boolean onError(MediaPlayer theMediaPlayer, int theWhat, int theExtra) {
		if (errorListener != null) {
			// The return value tells MediaPlayer whether the error was handled. If it is false,
			// MediaPlayer goes on to call onCompletion.
			return errorListener.onError(producer, theWhat, theExtra);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer theMediaPlayer) {
        RtLogger.debug("RP-RT-Engine", logTag + " AudioPlayer OnPrepared");
	    preparing = false;
	    prepared = true;
	    // Simple mode lands on the requested position. Story mode seeks to 0, which only moves the
	    // player if a section covers position 0.
	    if (simpleMode) {
	        seek(pendingSeek);
	        pendingSeek = 0;
	    } else {
	        if (track.getSections().size() > 0) {
	            seek(0); // start from the beginning
	        }
	    }
        // In story mode a looping restart starts playback directly instead of notifying the
        // prepared listener.
        if (looping && !simpleMode) {
            RtLogger.info("RP-RT-Engine", logTag + " Audio Player Looping audio track!");
            looping = false;
            start();
        } else {
            if (preparedListener != null) {
                preparedListener.onPrepared(producer, true);
            }
        }
	}

	@Override
	public void onSeekComplete(MediaPlayer theMediaPlayer) {
		if (seekListener != null) {
			seekListener.onSeekComplete(producer);
		}
	}
	
	private void prepareAsync(long position) {
	    RtLogger.debug("RP-RT-Engine", logTag + " Prepare async for " + position + " requested");
		
        // A prepared player must be released first. Otherwise error -8002 is reported and nothing
        // is prepared.
        if (prepared) {
            if (errorListener != null) {
                errorListener.onError(producer, -8002, 0);
            }
            return;
        }
        preparing = true;

		try {
		    currentSection = track.getAudioSectionAt(position);
		    // With no section to play, simple mode goes silent and reports prepared synchronously.
		    // The seek inside onPrepared then completes at once because silent is set.
		    if (currentSection == null && simpleMode) {
		        silent = true;
		        onPrepared(null);
		        preparing = false;
		        RtLogger.debug("RP-RT-Engine", logTag + " Prepare async for " + position + " cancelled (null track)");
		        return;
		    }
		    if (currentSection == null) {
                // If the track has no sections, get(0) throws, and the catch below switches to
                // silent playback.
                currentSection = (AudioTrackSection) track.getSections().get(0); // pick first section
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(null);

            TrackSection.SourceType sourceType = currentSection.getSourceType();
            // Files and HTTP streams are loaded by path. Assets are opened as a descriptor with an
            // offset and length, because they sit inside the package file.
            if (sourceType == TrackSection.SourceType.file || sourceType == TrackSection.SourceType.httpStream) {
                mediaPlayer.setDataSource(currentSection.getFilePath());
            } else if (sourceType == TrackSection.SourceType.asset) {
                AssetManager am = activity.getAssets();
                AssetFileDescriptor afd;
                try {
                    afd = am.openFd(currentSection.getAssetName());
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } catch (IOException e) {
                    preparing = false;
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            } else {
                preparing = false;
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }

            silent = false;
            if (simpleMode) {
                // Stored before prepareAsync so that onPrepared finds it.
                this.pendingSeek = (int) position;
            }
            mediaPlayer.prepareAsync();
            RtLogger.debug("RP-RT-Engine", logTag + " Prepare async for " + position + " completed");
		} catch (Exception e) {
		    // Any failure, including the two thrown above, reports -8003 and goes silent. It still
		    // calls onPrepared, so the caller gets its prepared callback and the timeline keeps
		    // running.
		    if (errorListener != null) {
		        errorListener.onError(producer, -8003, 0);
		    }
		    RtLogger.error("RP-RT-Engine", logTag + " Media player cannot load file. Playing silently!");
		    silent = true;
		    onPrepared(null);
		    preparing = false;
		}
	}

	@Override
	public void release() {
		releasePlayer(true);
	}
	
    private void releasePlayer(boolean fullRelease) {
        RtLogger.debug("RP-RT-Engine", logTag + " Releasing (full=" + fullRelease + ")");
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Only a full release gives up audio focus. Section switches pass false, which keeps focus
        // across successive players.
        if (audioFocus != null && fullRelease) {
            audioFocus.release(activity);
        }
        prepared = false;
        playing = false;
        mediaPlayer = null;
    }
	
	@Override
	public void setCompletionListener(CompletionListener theCompletionListener) {
		completionListener = theCompletionListener;
	}

	@Override
	public void setErrorListener(ErrorListener theErrorListener) {
		errorListener = theErrorListener;
	}

	@Override
	public void setPreparedListener(PreparedListener thePreparedListener) {
		preparedListener = thePreparedListener;
	}

	@Override
	public void setSeekListener(SeekListener theSeekListener) {
		seekListener = theSeekListener;
	}
	
	private void handleCompletion(MediaPlayer theMediaPlayer, boolean loop) {
        RtLogger.debug("RP-RT-Engine", logTag + " OnCompletion (outer) requested");
        // Resets the flags and drops the player, so the next playback needs a new prepareAsync.
        // Errors from release are logged and swallowed so that the completion listener still runs.
        playing = false;
        prepared = false;
        looping = loop;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Throwable t) {
            RtLogger.error("RP-RT-Engine", "Failed to release media player=" + t.getMessage());
        }
        if (completionListener != null) {
            completionListener.onCompletion(producer);
        }
	}
	
	// Time listener methods
	/////////////////////////////////////////

	@Override
	public void onTime(long position) {

		// Only story mode ignores ticks while silent. Simple mode keeps handling them so it can
		// move on to a later section that may load.
		if (silent && !simpleMode) {
			return; // playing silently
		}
		// Ticks within 100 ms of the last handled one are dropped. For example, after 5000 a tick
		// at 5080 is ignored and one at 5100 is handled.
		if (Math.abs(position - lastPosition) < 100) {
            return; // redundant message
        }
		lastPosition = position;
		// Story mode reacts only while playing, whereas simple mode continues so that it can start
		// prepared players itself.
		if (!playing && !simpleMode) {
            return;
        }

        // immediately stop outer audio
        AudioTrackSection sectionAtPostion = track.getAudioSectionAt(position);
        // Past the end of every section, story mode stops. It reports completion only if it was
        // playing, so later ticks do not repeat the report.
        if (sectionAtPostion == null && !simpleMode) {
            boolean isPlayingBeforeStop = playing;
            stop();
            if (isPlayingBeforeStop) {
                handleCompletion(mediaPlayer, false);
            }
            return;
        }

        if (simpleMode) { // pass through: each section of the track hosts an independent player
            // handle switch between the sections
            if (sectionAtPostion == null) { // end of a section
                // In a gap between sections a playing player is stopped and its completion
                // reported. Otherwise the next section is preloaded once it starts within 500 ms;
                // for example, at 9600 with the next start at 10000 the gap is 400, so it
                // prepares.
                if (playing) {
                    stop();
                    handleCompletion(mediaPlayer, false);
                } else {
                    if (!preparing) {
                        int nextStart = track.getNextStartAtOrAfter(position);
                        AudioTrackSection nextSection = track.getAudioSectionAt(nextStart);
                        if (nextStart - position < 500 && nextSection != currentSection) {
                            releasePlayer(false);
                            prepareAsync(nextStart);
                        }
                    }
                }
            } else { //  (sectionAtPostion != null) - start a player for the section
                // Entering a different section releases the old player and prepares one at the
                // current position. In the same section, a prepared but idle player is started
                // automatically.
                if ((currentSection != sectionAtPostion) && !preparing) {
                    currentSection = null;
                    releasePlayer(false);
                    prepareAsync(position);
                } else {
                    if (prepared && !playing) {
                        start();
                    }
                }
            }
        }

		// The applied volume is the section volume at this position times targetVolume. For
		// example, 0.8 times 0.5 gives 0.4.
		if (sectionAtPostion != null) {
		    
			float section_volume = sectionAtPostion.getVolume((int)position);

			// Minimize gain muting/unmuting
			boolean volumeChange = 
					(Math.abs(volume - section_volume) > 0.05f) ||
					(Math.abs(lastGain - targetVolume) > 0.05f);
			
			if (volumeChange) {
				
				volume = section_volume;
				lastGain = targetVolume;
				section_volume *= lastGain;
				
		        setVolume(section_volume, section_volume);
                
			}
		}
	}

    /**
     * @param leftVolume value between 0.0 and 1.0
     * @param rightVolume value between 0.0 and 1.0
     */
    public void setVolume(float leftVolume, float rightVolume) {
        // Ignored while silent or when no player exists.
        if (!silent && mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    
}
