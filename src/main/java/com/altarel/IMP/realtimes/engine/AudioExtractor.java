/*
 * Decodes the audio of file or asset sources with MediaCodec on a background thread. Each decoded
 * chunk is announced to a frame listener, and the decoder then waits until onTimestamp reports it
 * was consumed before passing the chunk to an optional AudioEncoder sink. openSource prepares the
 * extractor and codec; start7 then runs decodeFrom passes, and on a RegularAudio track it reopens
 * the source at the next time offset after each pass that reached end of stream. The state field
 * moves through Retrieving, Playing and Stopped under stateLock, and waitForStop blocks on that
 * lock. Static helpers count samples, read a source's duration and concatenate the audio of
 * several files into one MP4 track.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.RtLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for accessing and decoding audio parts of compressed sources
 * in order to play it in sync with video
 */
public class AudioExtractor implements TimestampListener {

    /**
     * Hands each chunk between the decode thread and onTimestamp: the decode thread waits on it
     * after announcing a chunk, and onTimestamp sets outputConsumed and calls notifyAll.
     */
    private final Object outputLock = new Object();
    /**
     * Guards state; decodeFrom calls notifyAll on it once state becomes Stopped, which wakes
     * waitForStop.
     */
    private final Object stateLock = new Object();

    /**
     * Receives decoded chunks with their track timestamp and volume; when null, chunks are only
     * announced to the listener.
     */
    private AudioEncoder chunkSink;

    /**
     * Set in start7 from the first section's file extension and read by seekExtractor to pick a
     * seeking strategy.
     */
    private boolean seekableDirect;
    protected MediaExtractor extractor;
    protected MediaCodec codec;
    protected int inputBufferIndex;
    /**
     * Counts input-buffer dequeue attempts across passes; start7 resets it to zero.
     */
    protected int inputCount;
    private VisualExtractor.FrameCallback frameListener;
    /**
     * Set by requestStop and at the end of every decodeFrom pass, cleared by the decode thread
     * before each pass, and checked on every decode loop iteration.
     */
    protected Boolean stopRequested = false;

    /**
     * openSource sets 44100 and 2 as defaults first, then replaces them with the values from the
     * decoder's track format.
     */
    protected int sampleRate;
    protected int channelCount;
    private Thread decodeThread;

    /**
     * True between an onTimestamp call and the decode thread's check of it, which resets it for
     * the next chunk.
     */
    private volatile boolean outputConsumed;
    /**
     * Track position in microseconds, written by setPosition and converted to milliseconds by
     * hasSectionAtPosition.
     */
    private volatile long positionUs;

    public enum State {
        Retrieving,
        Stopped,
        Playing
    }

    /**
     * The constructor replaces this with Stopped, so a new instance reads as stopped until start7
     * runs.
     */
    State state = State.Retrieving;

    protected AudioTrack track;

    public AudioExtractor(VisualExtractor.FrameCallback frameListener, AudioTrack at)
    {
        super();

        synchronized (stateLock)
        {
            state = State.Stopped;
        }
        this.frameListener = frameListener;
        track = at;
    }

    /**
     * Checks if track format is supported for seeking directly by {@link MediaExtractor}
     * @param format audio track format
     * @return if audio track can be seeked directly
     */
    private static boolean isNotFlac(String format) {
        // A null extension also counts as not FLAC, because "flac".equals(null) is false, so that
        // source is seeked directly.
        return !"flac".equals(format);
    }

    public boolean isPlaying()
    {
        synchronized (stateLock)
        {
            return state == State.Playing;
        }
    }

    /**
     * decodeFrom calls this at the end of every pass, so openSource must create a new codec before
     * the next pass; the null check makes repeated calls no-ops.
     */
    public void releaseCodec()
    {
        if(codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    public boolean hasSectionAtPosition()
    {
        // The position is converted from microseconds to the milliseconds the track lookup uses;
        // for example, 2,500,000 becomes 2500.
        return track.getAudioSectionAt(positionUs / 1000) != null;
    }

    /**
     * The interrupt wakes a decode thread blocked in outputLock.wait, which then leaves its loop;
     * the flag stops the loop at its next check when the thread is not waiting.
     */
    public void requestStop()
    {
        RtLogger.debug("RP-RT-Engine", "AudioXtract Stop requested");
        if(decodeThread != null)
            decodeThread.interrupt();

	    stopRequested = true;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    @Override
    public void onTimestamp(long ts)
    {
        // The timestamp argument is ignored; any call counts as consumption of the chunk most
        // recently announced.
        synchronized (outputLock)
        {
            outputConsumed = true;
            outputLock.notifyAll();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
	public boolean waitForStop(long timeOutMs)
    {
        // Returns true at once if already Stopped. With a positive timeout the wait happens once,
        // so a wakeup that still sees another state returns false instead of waiting again; a
        // timeout of zero or less waits until Stopped.
        synchronized ( stateLock )
        {
            while ( state != State.Stopped )
            {
                try
                {
                    if ( timeOutMs <= 0 )
                    {
                        // no timeout required
                        stateLock.wait();
                    }
                    else
                    {
                        // wait with timeout
                        stateLock.wait( timeOutMs );

                        if ( state != State.Stopped )
                        {
                            RtLogger.warn( "RP-RT-Engine", "AudioXtract Waiting for stop elapsed allowed acceptable period" );
                            return false;
                        }
                    }
                }
                catch ( InterruptedException e )
                {
                    RtLogger.warn( "RP-RT-Engine", "AudioXtract Waiting for stop interrupted." );
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Feeds extractor samples into the codec and drains decoded output until output end of stream,
     * a stop request, or 50 iterations in a row without a non-empty output chunk. It returns true
     * only when end of stream was seen, which start7 uses to decide whether to continue with
     * another pass.
     */
    @SuppressWarnings("deprecation")
	private boolean decodeFrom(long startTime)
    {
        ByteBuffer[] codecInputBuffers = null;

        ByteBuffer[] codecOutputBuffers  = null;

        // Below API 21 the codec buffers come as arrays fetched once; newer levels look each
        // buffer up by index.
        if (Build.VERSION.SDK_INT < 21) {
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
        }

        boolean inputDone = false;
        boolean outputDone = false;
        // Each iteration can block up to 2 ms on the input dequeue and 2 ms on the output dequeue.
        final long kTimeOutUs = 2000;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int NumInputTimeoutsBeforeBreak = 50;
        int inputTimeoutToDecode = 0;

        // The section at startTime (milliseconds) supplies the source start used below to move
        // codec timestamps onto the track timeline.
        AudioTrackSection at = track.getAudioSectionAt(startTime);

        while (!outputDone && inputTimeoutToDecode < NumInputTimeoutsBeforeBreak &&
                !stopRequested)
        {
            // Reset only when an output buffer carries data, so the idle limit counts consecutive
            // iterations without output.
            inputTimeoutToDecode++;

            if (!inputDone)
            {
                // Read data from the file into the codec.
                inputBufferIndex = codec.dequeueInputBuffer(kTimeOutUs);
                inputCount++;

                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer =
                            Build.VERSION.SDK_INT < 21 ? codecInputBuffers[inputBufferIndex] : codec.getInputBuffer(inputBufferIndex);

                    int sampleSize =
                            extractor.readSampleData(inputBuffer, 0);

                    long presentationTimeUs = 0;

                    // A negative size means no samples remain; an empty buffer flagged
                    // END_OF_STREAM is queued so the codec flushes what it holds.
                    if (sampleSize < 0) {
                        RtLogger.debug("RP-RT-Engine", "AudioXtract saw input EOS.");
                        inputDone = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }

                    codec.queueInputBuffer(
                            inputBufferIndex,
                            0,  //offset
                            sampleSize,
                            presentationTimeUs,
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!inputDone)
                    {
                        extractor.advance();
                    }
                } else
                {
                    RtLogger.warn("RP-RT-Engine", "AudioXtract Error, cannot get input buffers! inputBufIndex " + inputBufferIndex);
                }

            } // !inputDone

            int res = codec.dequeueOutputBuffer(info, kTimeOutUs);

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                RtLogger.debug("RP-RT-Engine", "AudioXtract saw output EOS.");
                outputDone = true;
            }

            if (res >= 0 && !outputDone) {
                if (info.size > 0) {
                    inputTimeoutToDecode = 0;
                }

                ByteBuffer buf = Build.VERSION.SDK_INT < 21 ? codecOutputBuffers[res] : codec.getOutputBuffer(res);
                // Copying into a new array lets the data outlive releaseOutputBuffer below.
                final int chunkSize = info.size;
                final byte[] data = new byte[chunkSize];

                buf.get(data); // Read the buffer all at once
                buf.clear();

                // The first non-empty chunk switches the state to Playing.
                if (chunkSize > 0) {
                    synchronized (stateLock)
                    {
                        state = State.Playing;
                    }

                    // Microseconds on the track timeline. For example, startTime 0,
                    // presentationTimeUs 1,200,000 and source start 1000 ms give 0 + 1,200,000 −
                    // 1,000,000 = 200,000.
                    long processingTimestamp = startTime * 1000L + info.presentationTimeUs - at.getSourceStart() * 1000;

                    // The listener is notified while this lock is held, so an onTimestamp call
                    // from another thread blocks until wait releases the lock and its notifyAll
                    // cannot be lost. The wait is capped at 5 seconds.
                    synchronized (outputLock) {
                        notifyFrameListener(processingTimestamp,
                                VisualExtractor.OutputStatus.newFrame);
                        try {
                            outputLock.wait(5000);
                        } catch (InterruptedException e) {
                            // Reached when requestStop interrupts the thread during the wait; the
                            // pass ends and cleanup below runs.
                            break;
                        }
                        // Without consumption after the wait, a stop request ends the pass
                        // quietly; otherwise the exception leaves decodeFrom and ends the decode
                        // thread through start7's catch block.
                        if (!outputConsumed) {
                            if (!stopRequested) {
                                RtLogger.error("RP-RT-Engine", "Audio Output NOT consumed with Original Timestamp: " +
                                        info.presentationTimeUs);
                                throw new RuntimeException("Waiting for output consumed timeout!");
                            }
                            break;
                        } else {
                            // Cleared so the next chunk needs its own onTimestamp call.
                            outputConsumed = false;
                        }
                    }

                    if (chunkSink != null) {
                        // Volume is looked up in milliseconds of track time. For example,
                        // presentationTimeUs 2,500,000 with startTime 30000 and source start 0
                        // gives 32500.
                        chunkSink.queueAudio(data, processingTimestamp, at.getVolume((int) (processingTimestamp / 1000)));
                    }
                }

                // Returns the buffer to the codec after its bytes were copied; false means nothing
                // is rendered to a surface.
                codec.releaseOutputBuffer(res, false);
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Only the pre-21 array path caches buffers, so only that path needs to refresh
                // them.
                if (Build.VERSION.SDK_INT < 21) {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
                RtLogger.debug("RP-RT-Engine", "output buffers have changed.");
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                RtLogger.debug("RP-RT-Engine", "output format has changed to " + format);
            } else {
                RtLogger.debug("RP-RT-Engine", "dequeueOutputBuffer returned " + res);
            }
        }

        RtLogger.debug("RP-RT-Engine", "AudioXtract stopping...");

        // Reached on every normal exit of the loop, including the breaks above; waitForStop
        // waiters wake at the notifyAll.
        releaseCodec();

        synchronized (stateLock)
        {
            state = State.Stopped;
            stateLock.notifyAll();
        }
	    stopRequested = true;
        
        RtLogger.debug("RP-RT-Engine", "AudioXtract Stop completed");

        return outputDone;
    }

    public void setPosition(long pos)
    {
        // An unchanged value returns early; positions are in microseconds.
        if(pos == positionUs)
            return;

        positionUs = pos;

        long currentPosition = positionUs / 1000;
    }

	public void setChunkSink(AudioEncoder chunkSink)
    {
        this.chunkSink = chunkSink;
	}

    /**
     * Starts decoding the audio track on a background thread
     * @param activity activity to get assets from
     */
    public void start7(final Activity activity)
    {
        // openSource must have run before this, because the first decodeFrom pass uses codec and
        // extractor without opening them.
        synchronized (stateLock)
        {
            state = State.Retrieving;
        }
        inputCount = 0;

        decodeThread = new Thread("AudioDecoder Loop")
        {
            @Override
            public void run()
            {
                try
                {
                    // The length is measured once, from the section at time 0, and used as the
                    // offset step for every pass.
                    TrackSection ts = track.getAudioSectionAt((long) 0);
                    final long sourceLength = getSourceLength(ts, activity); // millisec
                    RtLogger.info("RP-RT-Engine", "Audio source length = " + sourceLength);

                    // Milliseconds on the track timeline. For example, with a source length of
                    // 30000 the passes start at 0, 30000 and 60000.
                    long startProcessingAt = 0;

                    boolean continueWithNext = true;
                    // A FLAC source is seeked by stepping through samples, not by seekTo.
                    seekableDirect = isNotFlac(ts.getUrl().getExtension());

                    while (continueWithNext)
                    {
                        // decodeFrom leaves the flag set when it finishes, so it is cleared before
                        // each pass.
                        stopRequested = false;

                        continueWithNext = decodeFrom(startProcessingAt);

                        startProcessingAt += sourceLength;

                        // Another pass runs only for a RegularAudio track whose previous pass
                        // reached end of stream; in every other case the sink is told to stop and
                        // the loop ends.
                        if(continueWithNext && track.getType() == AudioTrack.AudioTrackType.RegularAudio)
                        {
                            openSource(startProcessingAt, activity);
                        }
                        else
                        {
                            RtLogger.debug("RP-RT-Engine", "Finished audio extraction. Closing audio stream.");
                            stopRequested = true;
                            if(chunkSink != null)
                                chunkSink.requestStopAudio();
                            continueWithNext = false;
                        }

                        RtLogger.debug("RP-RT-Engine", "AudioXtract Audio track finished. Will loop again=" + continueWithNext +
                                " Time offset for next playback=" + startProcessingAt);
                    }

                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        };

	    decodeThread.start();
    }

    /**
     * Counts number of audio frames in given source path
     * @param audioFilePath full path to audio source
     * @return number of frames, or -1 on error
     */
    public static int countFrames(String audioFilePath)
    {
        // advance returns true only when it moves to another sample, so a file with N samples
        // yields N − 1, and a one-sample file yields 0. Track 0 is selected whatever its type, and
        // any failure gives −1.
        MediaExtractor me = new MediaExtractor();
        int totalFrames = 0;

        try
        {
            me.setDataSource(audioFilePath);
            me.selectTrack(0);
            while(me.advance() == true)
                totalFrames++;
        }
        catch(Throwable e)
        {
            totalFrames = -1;
        }
        // Runs on both the success path and the error path, because the catch block does not
        // return.
        me.release();
        return totalFrames;
    }

    /**
     * Looks for audio media format
     * @param extractor media extractor
     * @return index of the first audio track, or -1 if there is none
     */
    private static int findAudioTrack(MediaExtractor extractor) {
        int audioIndex = -1;

        int numTracks = extractor.getTrackCount();

        // The first track whose MIME type starts with "audio/" wins; −1 means none matched.
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                audioIndex = i;
                break;
            }
        }

        return audioIndex;
    }

    /**
     * Opens audio file source and configures extractor to access it
     * @param position starting time
     * @param activity activity to get assets from
     * @throws IOException exception
     */
    public void openSource(long position, Activity activity) throws IOException
    {
        // A new extractor is created on every call; start7 calls this again for each later pass.
        extractor = new MediaExtractor();
        sampleRate = 44100;
        channelCount = 2;

        TrackSection at;

        try
        {
            // The position is in milliseconds, as passed by start7.
            at = track.getAudioSectionAt((long) position);

            // Only file and asset sections are accepted here, while getSourceLength also accepts
            // httpStream.
            if(at.getSourceType() != TrackSection.SourceType.file && at.getSourceType() != TrackSection.SourceType.asset)
                throw new RuntimeException("AudioTrackSection source type unknown!");

            if(at.getSourceType() == TrackSection.SourceType.file)
                extractor.setDataSource(at.getFilePath());
            else if(at.getSourceType() == TrackSection.SourceType.asset)
            {
                AssetManager assetManager = activity.getAssets();
                try
                {
                    AssetFileDescriptor audioDescriptor = assetManager.openFd(at.getAssetName());
                    extractor.setDataSource(audioDescriptor.getFileDescriptor(),
                            audioDescriptor.getStartOffset(), audioDescriptor.getLength());
                    audioDescriptor.close();
                }
                catch(IOException e)
                {
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            }
        }
        catch(Exception e)
        {
            // Every failure inside the block, including the RuntimeExceptions above, is reported
            // with this single message.
            throw new RuntimeException("Cannot load data from the source!");
        }

        int idx = findAudioTrack(extractor);
        MediaFormat format = extractor.getTrackFormat(idx);

        String mime = format.getString(MediaFormat.KEY_MIME);
        // The decoder is chosen by the track's MIME type, configured without an output surface and
        // started before any sample is queued.
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null /* surface */, null /* crypto */, 0 /* flags */);
        codec.start();

        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        RtLogger.debug("RP-RT-Engine", "AudioXtract mime " + mime);
        RtLogger.debug("RP-RT-Engine", "AudioXtract sampleRate " + sampleRate);
        RtLogger.debug("RP-RT-Engine", "AudioXtract numChannels " + channelCount);

        // Selecting the track makes readSampleData and the seek below work on the audio track
        // only.
        extractor.selectTrack(idx);

        // seek to given position
        RtLogger.debug("RP-RT-Engine", "AudioXtract startSeekToRequested " + at.getSourceStart());
        // The section's source start is converted from milliseconds to microseconds.
        seekExtractor(extractor, at.getSourceStart() * 1000);
        RtLogger.debug("RP-RT-Engine", "AudioXtract startSeekToObtained " + extractor.getSampleTime());
    }

    /**
     * Seeks to position t (microseconds)
     * @param extractor extractor
     * @param t seeking time
     */
    private void seekExtractor(MediaExtractor extractor, long t)
    {
        if(seekableDirect)
        {
            // Lands on the sync sample closest to t, which can be before or after it.
            extractor.seekTo(t, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        else
        {
            long tm = extractor.getSampleTime();

            // Stops at the first sample at or after t, or at the end of stream (−1). For example,
            // with samples every 20,000 µs from 0 and t = 1,000,000, it stops after 50 advances.
            while(tm != -1 && tm < t)
            {
                extractor.advance();
                tm = extractor.getSampleTime();
            }
        }
    }

    public int getChannelCount()
    {
        return channelCount;
    }

    private void notifyFrameListener(long ts, VisualExtractor.OutputStatus status)
    {
        // Passes this extractor as the source and null as the last argument; nothing happens when
        // no listener was given.
        if(frameListener != null)
            frameListener.onFrame(this, ts, status, null);
    }

    /**
	 * Extracts source length of audio track
     * @param ts audio section source
     * @param activity activity to get assets from
     * @return source length of audio track in milliseconds, or -1 on error
	 */
    @SuppressWarnings("deprecation")
	public static int getSourceLength(TrackSection ts, Activity activity)
    {
        // Any failure, including missing duration metadata that makes parseInt throw, leaves this
        // at −1.
        int audioDuration = -1; // in millisec
        MediaMetadataRetriever mediaRetriever = null;

        try
        {
            mediaRetriever = new MediaMetadataRetriever();
            TrackSection.SourceType type = ts.getSourceType();
            if(type == TrackSection.SourceType.file)
                mediaRetriever.setDataSource( ts.getFilePath() );
            else if (type == TrackSection.SourceType.asset)
            {
                AssetManager assetManager = activity.getAssets();
                try
                {
                    AssetFileDescriptor audioDescriptor = assetManager.openFd(ts.getAssetName());

                    mediaRetriever.setDataSource(audioDescriptor.getFileDescriptor(),
                            audioDescriptor.getStartOffset(), audioDescriptor.getLength());
                    audioDescriptor.close();
                }
                catch(IOException e)
                {
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            }
            else if(type == TrackSection.SourceType.httpStream) {
                // HTTP streams are opened with an empty header map.
                mediaRetriever.setDataSource(ts.getUrl().toString(), new HashMap<String, String>());
            }
            else
                throw new RuntimeException("AudioTrackSection source type unknown!");

            String durationStr = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            audioDuration = Integer.parseInt(durationStr);
        }
        catch ( Throwable t )
        {
            t.printStackTrace();
            RtLogger.error("RP-RT-Engine", "AudioXtract Cannot determine audio source length!");
        } finally
        {
            try {
                // The retriever is released on every path; an IOException from release is ignored.
                if ( mediaRetriever != null ) mediaRetriever.release();
            } catch (java.io.IOException e) {
            }
        }
        return ( audioDuration );
    }

    /**
     * merges audio files to one file
     * @param outputFilePath path of the output merged file
     * @param files files to merge
     */
    @SuppressWarnings("deprecation")
	public static void mergeAudioFiles(String outputFilePath, ArrayList<String> files)
    {
        // Copies compressed samples, without decoding, from each file's audio track into a single
        // muxer track, shifting each file's timestamps by the accumulated offset. The muxer track
        // format comes from the first file that has audio.
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        int atIndex = -1;
        try
        {
            muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Grown per file to the track's maximum input size when the format gives one.
            ByteBuffer inputBuffer = ByteBuffer.allocate(1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int totalFrames;
            int currentFrame;
            long totalOffset = 0;
            boolean done;

            for ( int i = 0; i < files.size(); i++ )
            {
                // find number of frames in each file
                // if this number > 0, then audio exists
                totalFrames = AudioExtractor.countFrames( files.get( i ) );

                // Files whose count is below 1 are skipped: read errors, files without samples and
                // one-sample files.
                if( totalFrames < 1 )
                    continue; // skip current file, no audio there

                extractor = new MediaExtractor();
                extractor.setDataSource( files.get( i ) );
                int at = AudioExtractor.findAudioTrack( extractor );

                if( at < 0 )
                    throw new RuntimeException( "Cannot find audio track in given file" );

                extractor.selectTrack( at );
                MediaFormat trackFormat = extractor.getTrackFormat( at );
                // Grows the read buffer when the track declares a larger maximum sample size; it
                // never shrinks.
                if ( trackFormat.containsKey( MediaFormat.KEY_MAX_INPUT_SIZE )
                        && trackFormat.getInteger( MediaFormat.KEY_MAX_INPUT_SIZE ) > inputBuffer.capacity() )
                    inputBuffer = ByteBuffer.allocate( trackFormat.getInteger( MediaFormat.KEY_MAX_INPUT_SIZE ) );
                // The track is added and the muxer started only once, at the first usable file.
                if ( atIndex < 0 )
                {
                    atIndex = muxer.addTrack( extractor.getTrackFormat( at ) );
                    muxer.start();
                }

                currentFrame = 0;
                done = false; // will loop until there is no frame in this file
                // Holds the time of the last sample read from the current file; it becomes the
                // offset step at end of file.
                long frameTimeStamp = 0;
                while ( !done )
                {
                    bufferInfo.offset = 0;    // reset for each frame
                    bufferInfo.size = extractor.readSampleData( inputBuffer, 0 );
                    if ( bufferInfo.size < 0 )
                    {
                        bufferInfo.size = 0;
                        // For example, if the first file's last sample is at 9,980,000 µs, every
                        // sample of the next file is shifted by 9,980,000.
                        totalOffset += frameTimeStamp; // increase for each of inputs
                        done = true;         // we reached the end of the file
                    }
                    else
                    {
                        frameTimeStamp = extractor.getSampleTime();
                        bufferInfo.presentationTimeUs = totalOffset + extractor.getSampleTime();
                        bufferInfo.flags = extractor.getSampleFlags();
                        extractor.getSampleTrackIndex();

                        // Because totalFrames is one less than the sample count, this drops the
                        // last sample of every file except the final one. For example, a
                        // 100-sample file writes indexes 0 to 98.
                        if ( currentFrame >= totalFrames && i != files.size() - 1)
                        {
                            // ignore. We don't have to write these frames.
                        }
                        else
                        {
                            muxer.writeSampleData( atIndex, inputBuffer, bufferInfo );
                        }
                        extractor.advance();
                        currentFrame++;
                    }
                }
                extractor.release();
                extractor = null;
            }
        }
        catch ( IOException e )
        {
            RtLogger.error("RP-RT-Engine", "Error merging compressed audio: " + e);
            e.printStackTrace();
        }
        finally
        {
            if( extractor != null )
                extractor.release();

            if( muxer != null )
            {
                // stop is called only when a track was added and start ran, since MediaMuxer
                // rejects stop before start.
                if ( atIndex >= 0 )
                    muxer.stop();
                muxer.release();
            }
        }
    }
}
