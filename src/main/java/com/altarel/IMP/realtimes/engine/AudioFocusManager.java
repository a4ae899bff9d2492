/*
 * Requests Android audio focus on the music stream for an AudioPlayer and reacts to focus changes.
 * A loss pauses the player and remembers to resume, a later gain restores full volume and resumes
 * only after such a pause, and a duck request lowers the volume to 10%. request returns null when
 * focus is not granted, and release abandons focus.
 */
package com.altarel.IMP.realtimes.engine;

import android.content.Context;
import android.media.AudioManager;

import com.altarel.util.RtLogger;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener
{
	private AudioPlayer player;
	private boolean resumePending;

	private AudioFocusManager(AudioPlayer player)
	{
		this.player = player;
		this.resumePending = false;
	}

	public static AudioFocusManager request(AudioPlayer player, Context context, boolean exclusive)
	{
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		AudioFocusManager afm = new AudioFocusManager(player);
		// Exclusive callers ask for transient focus, and the others ask for permanent focus.
		int result = am.requestAudioFocus(afm, AudioManager.STREAM_MUSIC, exclusive ?
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);
		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			return afm;
		else
			return null;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch(focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				if(player == null)
				{
					throw new IllegalStateException("AudioFocusManager was not initialized properly!");
				}
				else
				{
					player.setVolume(1.0f, 1.0f);
					// Playback restarts only if it was paused by an earlier loss, so a player
					// stopped for any other reason stays stopped.
					if(!player.isPlaying() && resumePending)
					{
						resumePending = false;
						player.start();
						RtLogger.debug("RP-RT-Engine", "AudioFocusMgr Playback started (gained lost focus)");
					}
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if(player.isPlaying())
				{
					RtLogger.debug("RP-RT-Engine", "AudioFocusMgr Playback paused (losing focus)");
					player.pause();
					resumePending = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Volume is lowered only while playing, but the log line is written in either
				// case.
				if(player.isPlaying())
					player.setVolume(0.1f, 0.1f);
				RtLogger.debug("RP-RT-Engine", "AudioFocusMgr Playback ducked to 10% volume");
				break;
		}
	}

	public void release(Context context)
	{
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(this);
	}
}
