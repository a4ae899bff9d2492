/*
 * Runs transcode requests on this HandlerThread, which the first addSession starts. addSession
 * closes and removes the earlier sessions, puts the new one at index 0 and notifies the worker,
 * which waits on the running object until a session appears. The worker builds a
 * HelixVideoTranscoder for that session, applies the optional work dir, bitrate and trim range,
 * and blocks in doTranscode. The session is the transcoder's listener: it mirrors state changes
 * into the current session and forwards events to its own listeners, while cancelCurrentSession
 * can stop the running transcoder from another thread.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.os.HandlerThread;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingListener;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingEngine;
import com.altarel.transcoder.HelixVideoTranscoder.TimeRange;
import com.altarel.util.RtLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs transcode sessions one at a time on a background thread.
 */
public class TranscodeManager extends HandlerThread {
	/**
	 * Single shared instance, created by the first getInstance with the application context.
	 */
	private static TranscodeManager instance;
	private List<TranscodeSession> sessions = new ArrayList<TranscodeSession>();
	/**
	 * Loop flag that run() reads under its own lock; the same object is the monitor the worker
	 * waits on and insertAndNotify notifies.
	 */
	private Boolean running = false;
	/**
	 * Keeps Thread.start() from being called twice, which would throw IllegalThreadStateException.
	 */
	private boolean started = false;
	private Context context;
	/**
	 * An enum that describes when to delete the output file of a transcode
	 */
	public enum TranscodeCleanupOption {
		CLEANUP_ALL_ON_CLOSE, PRESERVE_FILE_IF_COMPLETED, DO_NO_CLEANUP
	}

	private TranscodeManager(Context context) {
		super("TranscodeManager");
		this.context = context;
	}
	/**
	 * Each queued session is closed before removal, so its transcoder may be cancelled and its
	 * output deleted according to its cleanupOption.
	 */
	private void clearSessions() {
		synchronized (sessions) {
			Iterator<TranscodeSession> i = sessions.iterator();
			while (i.hasNext()) {
				TranscodeSession session = i.next();
				session.close();
				i.remove();
			}
		}

	}

	public static synchronized TranscodeManager getInstance() {
		if (instance == null) {
			instance = new TranscodeManager(AppSession.getInstance().getApplicationContext());
		}
		return instance;
	}
	private void ensureStarted() {
		synchronized (this) {
			if (!started) {
				started = true;
				running = true;
				start();
			}
		}
	}
	public TranscodeSession createDefaultSession(File inputFile, File outputFile, final Profile profile,
			TimeRange trimRange, TranscodingListener listener) {
		// Uses MP4 non-progressive output, the auto-detected engine and no work dir.
		return createSession(inputFile, outputFile, profile, Format.FORMAT_MP4_NON_PROGRESSIVE, trimRange, TranscodingEngine.AUTO_DETECTED, null, -1, listener);
	}
	public TranscodeSession getCurrentSession() {
		synchronized (sessions) {
			// The newest session is at index 0 because insertAndNotify inserts at the front.
			return sessions.isEmpty() ? null : sessions.get(0);
		}
	}
	@Override
	public void run() {
		boolean isRunning;
		synchronized (running) {
			isRunning = running;
		}
		// Each pass handles at most one session, and running is re-read at the end of the pass.
		while (isRunning) {
			HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_IDLE;
			TranscodeSession current = null;
			boolean finished = false;
			RtLogger.debug("RP-Transfer", "TranscodeManager.run()-> Starting :" + state);
			try {
				// wait for a session to process
				synchronized (running) {
					while (getCurrentSession() == null) {
						running.wait();
					}
				}
				current = getCurrentSession();
				// session was already started, wait
				if (current.getState() != HelixVideoTranscoder.State.STATE_IDLE) {
					synchronized (running) {
						// A session that is not idle has already been taken or finished, so the
						// worker sleeps until the next notify, a newly added session, instead of
						// transcoding it again.
						running.wait();
					}
					continue;
				}
				// The session itself is passed as the listener, so its onStateChanged and
				// onProgress receive this transcoder's events.
				HelixVideoTranscoder transcoder = HelixVideoTranscoder.createTranscoder(current.inputFile, current.outputFile,
						current.format, current.profile, current, current.engine, context);
				// Stored before doTranscode so cancelCurrentSession and close can reach the
				// running transcoder.
				current.setTranscoder(transcoder);
				if (current.workDir != null) {
					transcoder.logMessage(current.workDir);
				}
				// Only a positive value is applied; createDefaultSession passes -1, which leaves
				// the profile's bitrate.
				if (current.bitrate > 0) {
					transcoder.setSessionBitrate(current.bitrate);
				}
				if (current.trimRange != null) {
					transcoder.setTrimRange(current.trimRange);
				}
				
				// blocks until the transcode has finished
				state = transcoder.doTranscode();
				
				RtLogger.debug("RP-Transfer", "TranscodeManager.run()->Transcoding finished with: " + state);
			} catch (TranscodingException e) {
				// Only failures set finished; after a normal return the session state is left to
				// the onStateChanged callbacks.
				finished = true;
				state = e.getResult();
				RtLogger.info("RP-Transfer", "TranscodeManager.run()->Transcoding finished exception with result: " + state);
			
			}catch (Throwable e) {
				finished = true;
				RtLogger.info("RP-Transfer", "TranscodeManager.run()->Transcoding finished with throwable with message " + e.getMessage() + 
						" result: " + state);
				
			}
			if (finished) {
				// A failure before doTranscode returns leaves state at STATE_IDLE. It is turned
				// into STATE_FAILED so the session is not picked up again as new: if
				// createTranscoder throws a RuntimeException, the session ends as STATE_FAILED.
				if (state == HelixVideoTranscoder.State.STATE_IDLE) {
					state = HelixVideoTranscoder.State.STATE_FAILED;
				}
				// current is still null if the wait itself was interrupted.
				if (current!=null) {
					current.setState(state);
				}
			}
			synchronized (running) {
				isRunning = running;
			}
		}
		RtLogger.debug("RP-Transfer", "TranscodeManager.run()-> Exiting processing transcodes :");

	}

	/**
	 * workdir may be null, and bitrate <= 0 means the profile's bitrate. The new session
	 * replaces every earlier one.
	 */
	public TranscodeSession createSession(File inputFile, File outputFile,
			final Profile profile, Format format, TimeRange trimRange,
			final TranscodingEngine engine, String workdir, int bitrate,
			TranscodingListener listener) {
		TranscodeSession session = new TranscodeSession();
		session.inputFile = inputFile;
		session.outputFile = outputFile;
		session.profile = profile;
		session.format = format;
		session.engine = engine;
		session.workDir = workdir;
		session.bitrate = bitrate;
		session.trimRange = trimRange;
		if (listener != null) {
			session.addListener(listener);
		}
		addSession(session);
		return session;
	}
	/**
	 * Inserts at the front, then wakes the worker waiting on running.
	 */
	private void insertAndNotify(TranscodeSession session){
		synchronized (sessions) {
			sessions.add(0, session);
		}
		synchronized (running) {
			try {
				running.notify();
			} catch (Exception e) {
				RtLogger.errorWithThrowable("RP-Transfer", "addTranscodeSession notify not send over", e);
			}
		}

	}
	public void addSession(TranscodeSession session) {
		// The old sessions are closed before the new one is inserted, so clearSessions never
		// closes the new session. The thread is started only after the session is queued.
		clearSessions();
		insertAndNotify(session);
		ensureStarted();
	}
	public void cancelCurrentSession() {
		TranscodeSession session = getCurrentSession();
		// Does nothing when there is no session, or when the worker has not yet created its
		// transcoder.
		HelixVideoTranscoder transcoder = session != null ? session.getTranscoder() : null;
		if (transcoder!=null) {
			transcoder.cancel();
		}
	}
	/**
	 * One transcode request that also acts as its transcoder's listener. state is read and written
	 * under the session's monitor, because the worker and the callback threads both touch it.
	 */
	public class TranscodeSession implements TranscodingListener {
		public void addListener(TranscodingListener listener) {
			// A listener already present by equals is not added again, so it receives each event
			// once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		File inputFile;
		File outputFile;
		Profile profile;
		Format format;
		TranscodingEngine engine;
		String workDir;
		int bitrate;
		TimeRange trimRange;
		HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_IDLE;
		private List<TranscodingListener> listeners = new ArrayList<TranscodingListener>();
		/**
		 * By default the output file is kept once the transcode has completed.
		 */
		TranscodeCleanupOption cleanupOption = TranscodeCleanupOption.PRESERVE_FILE_IF_COMPLETED;
		/**
		 * Transcoder is set if this session was initiated
		 */
		private HelixVideoTranscoder transcoder = null;
		private boolean isFinished() {
			return getState() == HelixVideoTranscoder.State.STATE_FINISHED;
		}
		/**
		 * only called internally
		 * 
		 * @param transcoder
		 */
		void setTranscoder(HelixVideoTranscoder transcoder) {
			this.transcoder = transcoder;
		}
		List<File> getOutputFiles() {
			List<File> files = new ArrayList<File>();
			// Empty until the worker sets a transcoder, and again after close clears it.
			HelixVideoTranscoder transcoder = getTranscoder();
			if (transcoder != null) {
				files.add(transcoder.getOutputFile());
			}
			return files;
		}
		public HelixVideoTranscoder getTranscoder() {
			return transcoder;
		}
		public HelixVideoTranscoder.State getState() {
			synchronized (this) {
				return this.state;
			}
		}
		void close() {
			// STATE_UKNOWN marks a session that never got a transcoder, so nothing is cancelled
			// for it.
			HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_UKNOWN;
			HelixVideoTranscoder transcoder = getTranscoder(); 
			if (transcoder !=null) {
				state = getState();
			}
			// The cancel covers STATE_TRANSCODING and STATE_FINISHED; other states, such as
			// failures, skip it.
			if (state == HelixVideoTranscoder.State.STATE_TRANSCODING
					|| state == HelixVideoTranscoder.State.STATE_FINISHED) {
				transcoder = getTranscoder();
				if (transcoder != null) {
					transcoder.cancel();
				}
			}
			// DO_NO_CLEANUP has no case, so the file is kept and the transcoder reference is not
			// cleared.
			switch (cleanupOption) {
			case CLEANUP_ALL_ON_CLOSE:
				deleteOutputFiles(true);
				setTranscoder(null);
				break;

			case PRESERVE_FILE_IF_COMPLETED:
				deleteOutputFiles(false);
				setTranscoder(null);
				break;
			}
		}
		/**
		 * delete all the output files associated with this transocde if it
		 * hasn't completed or if ignoreStatus is set
		 * 
		 */
		void deleteOutputFiles(boolean ignoreStatus) {
			boolean check = ignoreStatus;
			// With ignoreStatus false, files are deleted only when the state is not
			// STATE_FINISHED. A STATE_FAILED session loses its partial output, while a finished
			// one keeps it.
			if (!ignoreStatus) {
				check = !isFinished();
			}
			if (check) {
				for (File outputFile : getOutputFiles()) {
					RtLogger.debug("RP-Transfer",
							"Deleting transcode file " + outputFile.getAbsolutePath());
					outputFile.delete();
				}
			}
		}
		
		void setState(HelixVideoTranscoder.State state) {
			synchronized (this) {
				this.state = state;
			}

		}
		@Override
		public void onProgress(float progress, HelixVideoTranscoder transcoder) {
			for (TranscodingListener listener : listeners) {
				listener.onProgress(progress, transcoder);
			}
		}
		@Override
		public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
			RtLogger.info("RP-Transfer", "onStateChanged: State:" + state);
			// The state is copied to the current session, not necessarily this one, and only when
			// the event comes from that session's transcoder; events from a replaced session's
			// transcoder change nothing.
			TranscodeSession current = getCurrentSession();
			HelixVideoTranscoder currentTranscoder = current != null ? current.getTranscoder() : null;
			if (currentTranscoder != null && currentTranscoder.equals(transcoder)) {
				current.setState(state);
			}
			for (TranscodingListener listener : listeners) {
				listener.onStateChanged(state, transcoder);
			}
		}

		@Override
		public void onError(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
			RtLogger.info("RP-Transfer", "onCompleted: State:" + state);
			// Errors are only forwarded, and the session state is not changed here.
			for (TranscodingListener listener : listeners) {
				listener.onError(state, transcoder);
			}
		}
	}
}
