package com.altarel.IMP.realtimes;

import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodeManager;
import com.altarel.transcoder.TranscodingException;

import java.io.File;

/**
 * Transcodes one video file to a profile and time range through the transcode manager, blocking
 * the calling thread until the transcode ends. Progress goes to the listener from 0 to 1.
 */
public final class Transcoder implements HelixVideoTranscoder.TranscodingListener
{
	public interface Listener
	{
		void onTranscodeProgress(Transcoder transcoder, float progress);
	}

	private final File sourceFile;
	private final File targetFile;
	private final HelixVideoTranscoder.Profile profile;
	private final HelixVideoTranscoder.TimeRange range;
	private final String workDir;
	private final Listener listener;
	private final Object lock = new Object();

	private HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_IDLE;
	private Exception error;

	public Transcoder(File sourceFile, File targetFile, HelixVideoTranscoder.Profile profile,
			HelixVideoTranscoder.TimeRange range, String workDir, Listener listener)
	{
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		this.profile = profile;
		this.range = range;
		this.workDir = workDir;
		this.listener = listener;
	}

	/**
	 * Stops the transcode that is running, if any.
	 */
	public static void cancelAll()
	{
		TranscodeManager.getInstance().cancelCurrentSession();
	}

	private static boolean isFinal(HelixVideoTranscoder.State state)
	{
		return state != HelixVideoTranscoder.State.STATE_IDLE && state != HelixVideoTranscoder.State.STATE_TRANSCODING;
	}

	public void run() throws InterruptedException
	{
		TranscodeManager.TranscodeSession session = TranscodeManager.getInstance().createSession(sourceFile, targetFile, profile,
				HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, range, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED,
				workDir, -1, this);

		synchronized (lock)
		{
			// the manager sets a failed state without calling back, so the state is polled too
			while (!isFinal(session.getState()))
			{
				lock.wait(250);
			}
			state = session.getState();
			if (state != HelixVideoTranscoder.State.STATE_FINISHED && state != HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED && error == null)
			{
				error = new TranscodingException(state);
			}
		}
	}

	public HelixVideoTranscoder.State getState()
	{
		synchronized (lock)
		{
			return state;
		}
	}

	public Exception getError()
	{
		synchronized (lock)
		{
			return error;
		}
	}

	@Override
	public void onError(HelixVideoTranscoder.State errorState, HelixVideoTranscoder transcoder)
	{
		synchronized (lock)
		{
			error = new TranscodingException(errorState);
			lock.notifyAll();
		}
	}

	@Override
	public void onProgress(float progress, HelixVideoTranscoder transcoder)
	{
		if (listener != null)
			listener.onTranscodeProgress(this, Math.min(1f, progress / 100f));
	}

	@Override
	public void onStateChanged(HelixVideoTranscoder.State newState, HelixVideoTranscoder transcoder)
	{
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}
}
