/*
 * Runs audio encoding on its own looper thread. The constructor starts the thread and blocks until
 * the thread has created its handler. After that, the request methods and queueAudio post messages
 * that EncoderHandler runs one at a time on that thread, each calling into AVEncoderCore. A
 * stop-recording message ends the stream if that has not happened yet, releases the encoder core,
 * clears running under stopLock and quits the looper, and awaitStop lets another thread block
 * until then. startLock guards the handler and the initialized flag, while stopLock carries the
 * stop notification.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altarel.util.RtLogger;

import java.lang.ref.WeakReference;

public class AudioEncoder implements Runnable
{
	/**
	 * Used only on the encoder thread, by the handle and process methods.
	 */
	private AVEncoderCore encoderCore;
	/**
	 * Written under startLock by the encoder thread and read without the lock by the request
	 * methods, which must not be called before the constructor returns or after the thread has
	 * exited.
	 */
	private volatile EncoderHandler handler;
	private final Object startLock = new Object();
	private boolean initialized;
	private boolean running;
	/**
	 * Set once end of stream has been signalled, so that handleStopRecording does not signal it a
	 * second time.
	 */
	private boolean stopSent;
	private final Object stopLock = new Object();
	private int queueWaits = 0;

	public class AudioChunk
	{
		public final byte data[];
		public final long presentationTimeUs;
		public final float gain;

		public AudioChunk(byte[] data, long presentationTimeUs, float gain)
		{
			this.data = data;
			this.presentationTimeUs = presentationTimeUs;
			this.gain = gain;
		}
	}

	public AudioEncoder(AVEncoderCore encoderCore)
	{
		RtLogger.debug("RP-RT-Engine", "AudioEncoder: startRecording()");

		this.encoderCore = encoderCore;

		// Waits until run() has published the handler and set initialized, so the handler is
		// usable as soon as the constructor returns. An interrupt is ignored and the wait carries
		// on.
		synchronized (startLock)
		{
			if(!running)
			{
				running = true;
				stopSent = false;
				new Thread(this,"AudioEncoder").start();

				while (!initialized)
				{
					try
					{
						startLock.wait();
					}
					catch (InterruptedException ie)
					{
						// don't care
					}
				}
			}
			else
			{
				RtLogger.warn("RP-RT-Engine", "AudioEncoder thread already running");
			}
		}
	}

	private void handleStopAudio()
	{
		RtLogger.debug("RP-RT-Engine", "AudioEncoder handle StopAudio");
		// An empty buffer with the end flag marks end of stream, and the drain that follows is
		// told the stream is ending, so the encoder's remaining output is flushed before stopSent
		// is set.
		encoderCore.encodeAudio(new byte[]{}, 0L, true);
		encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, true);
		stopSent = true;
	}

	private void handleStopRecording()
	{
		RtLogger.debug("RP-RT-Engine", "AudioEncoder handle StopRecording");

		if(!stopSent)
		{
			handleStopAudio();
		}

		// Release comes only after end of stream has been signalled and drained, either here or by
		// an earlier stop-audio message.
		encoderCore.release();

		// running is cleared and waiters are woken under stopLock, which is the monitor awaitStop
		// waits on.
		synchronized (stopLock)
		{
			running = false;
			RtLogger.info("RP-RT-Engine", "Total audio encoder queue waits (2ms): " + queueWaits);
			RtLogger.info("RP-RT-Engine", "Stop encoding completed");
			stopLock.notifyAll();
		}

	}

    public void requestStopRecording()
    {
		RtLogger.debug("RP-RT-Engine", "AudioEnc Sending StopRecording message");
		// Queued after any chunk messages already pending, so those chunks are encoded before the
		// stream is closed.
		handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_RECORDING));
    }

	@Override
	public void run()
	{
        // prepare() must come before the handler is created so the handler binds to this thread's
        // looper. Publishing it under startLock and notifying wakes the waiting constructor.
        Looper.prepare();
	    synchronized (startLock)
	    {
	        handler = new EncoderHandler(this);
	        initialized = true;
	        startLock.notify();
	    }
	    // Dispatches messages until MSG_STOP_RECORDING calls quitSafely.
	    Looper.loop();

		RtLogger.debug("RP-RT-Engine", "AudioEncoder thread exiting");
		// Clearing initialized makes requestStartAudio and queueAudio return early once the thread
		// has gone.
		synchronized (startLock)
		{
			running = false;
			initialized = false;
			handler = null;
		}
	}

	public void requestStartAudio()
	{
		synchronized (startLock)
		{
			if(!initialized)
			{
				RtLogger.warn("RP-RT-Engine", "Trying to start audio while encoder not ready.");
				return;
			}
		}
		handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_START_AUDIO));
	}

	public void requestStopAudio()
	{
		RtLogger.debug("RP-RT-Engine", "AudioEnc Sending StopAudio message");
		handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_AUDIO));
	}

	/**
	 * The chunk keeps a reference to buffer itself, not a copy, so its contents must not change
	 * until the encoder thread has processed it.
	 */
	public void queueAudio(byte[] buffer, long timestampUs, float gain)
	{
		synchronized (startLock)
		{
			if(!initialized)
			{
				RtLogger.warn("RP-RT-Engine", "Trying to start audio while encoder not ready.");
				return;
			}
		}

		// Make sure we didn't flood the queue
		while(handler.hasMessages(EncoderHandler.MSG_AUDIO_CHUNK_AVAILABLE))
		{
			try
			{
				// Each 2 ms sleep while a chunk message is still pending is counted and reported
				// when recording stops. An interrupt only repeats the check.
				queueWaits++;
				Thread.sleep(2);
			}
			catch(InterruptedException e)
			{

			}
		}
		handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_AUDIO_CHUNK_AVAILABLE, new AudioChunk(buffer, timestampUs, gain)));
	}

	/**
	 * Holds the encoder through a weak reference, so messages that arrive after the encoder has
	 * been collected are dropped with a warning.
	 */
	private static class EncoderHandler extends Handler
	{
        public static final int MSG_STOP_RECORDING = 1;
		public static final int MSG_AUDIO_CHUNK_AVAILABLE = 3;
		public static final int MSG_START_AUDIO = 4;
		public static final int MSG_STOP_AUDIO = 5;

		private WeakReference<AudioEncoder> encoderRef;

        public EncoderHandler(AudioEncoder encoder)
        {
            encoderRef = new WeakReference<AudioEncoder>(encoder);
        }

	    @Override // runs on encoder thread
	    public void handleMessage(Message inputMessage)
	    {
	    	int what = inputMessage.what;
	    	Object obj = inputMessage.obj;

	    	AudioEncoder encoder = encoderRef.get();
	        if (encoder == null)
	        {
	            RtLogger.warn("RP-RT-Engine", "AudioEnc EncoderHandler.handleMessage: encoder is null");
	            return;
	        }
	        // An unknown message code throws on the encoder thread.
	        switch(what)
	        {
		        case MSG_STOP_RECORDING:
		        {
			        encoder.handleStopRecording();
			        // Quitting after the stop work lets Looper.loop() in run() return so the
			        // thread can clear its state.
			        Looper.myLooper().quitSafely();
		        }
	        	break;
				case MSG_START_AUDIO:
				{
					encoder.processChunk( null );
				}
				break;
				case MSG_STOP_AUDIO:
				{
					encoder.handleStopAudio();
				}
				break;
				case MSG_AUDIO_CHUNK_AVAILABLE:
				{
					encoder.processChunk( (AudioChunk)obj );
				}
				break;
	        	default:
	        		throw new RuntimeException("Unhandled msg what=" + what);
	        }
	    }
	}

	/**
	 * A null chunk means start: the encoder is drained without the end flag. For a real chunk,
	 * applyGain is called only when gain differs from 1. For example, gain 0.5 goes through
	 * applyGain, while gain 1f passes the data on unchanged.
	 */
	private void processChunk(AudioChunk audioChunk)
	{
		if(audioChunk == null)
		{
			RtLogger.info("RP-RT-Engine", "Audio encoder initial draing (starting)");
			encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, false);
		}
		else
		{
			if(audioChunk.gain != 1f)
			{
				encoderCore.encodeAudio(encoderCore.applyGain(audioChunk.data, audioChunk.gain),
								audioChunk.presentationTimeUs, false);
			}
			else
			{
				encoderCore.encodeAudio(audioChunk.data, audioChunk.presentationTimeUs, false);
			}
		}
	}

	/**
	 * Returns true once running is false. A positive timeout allows a single timed wait and
	 * returns false if running is still true after it. Zero or a negative value waits with no
	 * limit. An interrupt returns false.
	 */
	public boolean awaitStop(long timeoutMs)
	{
		synchronized (stopLock)
		{
			while(running)
			{
				try
				{
					if(timeoutMs > 0)
					{
						stopLock.wait(timeoutMs);
						if(running)
						{
							RtLogger.warn("RP-RT-Engine", "AudioEnc Waiting for stop elapsed allowed acceptable period");
							return false;
						}
					}
					else
					{
						stopLock.wait();
					}
				}
				catch (InterruptedException ie)
				{
					RtLogger.warn("RP-RT-Engine", "AudioEnc Waiting for stop interrupted!");
					return false;
				}
			}
			return true;
		}
	}
}
