/*
 * Shared base for MediaCodec-based video transcoders: it keeps the codec, muxer, queue and
 * progress state that a subclass's doTranscode works on, plus the helpers around them.
 * createTranscoder chooses the implementation from the requested engine and API level;
 * configureOutputSize turns inputFormat, the Profile and its ResizeMode into an output size,
 * startMuxer creates and starts the Muxer once, and updateProgress, markComplete, setState and
 * notifyError report to every registered TranscodingListener. Cancellation is a flag written by
 * cancel and read by isCanceled and checkCanceled, all synchronized on the instance. Checks on
 * Build values halve bitrates on devices with a known decoder defect and snap widths on one model,
 * and before Lollipop codec output buffers come from a cached array. trimRange, sessionBitrate,
 * the last-sample counters and each Profile constant's bitrate and resize mode are shared by every
 * transcoder in the process.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.altarel.util.RtLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base of a concrete transcoder with the common functionality for transcoding videos.
 */
@SuppressWarnings("nls") public abstract class HelixVideoTranscoder {

    /**
     * kilobit in bits
     */
    protected static int KBPS_UNIT = 1024;

    /**
     * mega in bits
     *
     */
    protected static int MBPS_UNIT = 1024 * 1024;

    /**
     * FLAG_1, FLAG_4, FLAG_8 and the two named flags below are distinct single bits (bit 1 is
     * skipped), so they can be combined with | and tested with & without colliding.
     */
    protected static int FLAG_1 = (1 << 0);

    protected static int FLAG_4 = (1 << 2);

    protected static int FLAG_8 = (1 << 3);

    protected static int FLAG_BUFFER_RELEASED = (1 << 4);

    protected static int FLAG_END_OF_STREAM = (1 << 5);

    /**
     * Compared for exact equality with Build.MODEL by isNexus4 and hasDecoderDefect.
     */
    private static final String MODEL_NEXUS4 = "Nexus 4";

    /**
     * bitrate given to the session, set through setSessionBitrate()
     */
    public static int sessionBitrate;

    /**
     * Log tag passed to every RtLogger call in this class.
     */
    private static final String RP_TRANSCODE = "RP-Transcode";

    private static final String UNKNOWN = "unknown";

    /**
     * Open intervals {low, high} used by adjustWidthForNexus4: a width strictly inside one moves
     * to the nearer bound, so 1000 becomes 896 (104 away versus 250), while 416, 610, 896 and 1250
     * themselves stay unchanged.
     */
    protected static final int[][] NEXUS4_WIDTH_RANGES = { { 416, 610 }, { 896, 1250 } };

    /**
     * createTranscoder accepts only AUTO_DETECTED (API 18 and up) and SURFACE_ANDROID_WRITER, both
     * handled by TranscoderFactory.create; SURFACE_HELIX_WRITER and BUFFERED_ENCODING make it
     * throw a TranscodingException with STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE.
     */
    public enum TranscodingEngine {
        AUTO_DETECTED,

        /**
         * Surface encoding written by the Android writer
         */
        SURFACE_ANDROID_WRITER,
        SURFACE_HELIX_WRITER,
        BUFFERED_ENCODING
    }

    /**
     * Width and height act as sentinels or caps: Integer.MIN_VALUE in both marks FROM_PROFILE,
     * Integer.MAX_VALUE in both marks NORESIZE, and Profile.getWidth/getHeight return these values
     * instead of the profile's own whenever the mode is not FROM_PROFILE.
     */
    public enum ResizeMode {
        /**
         * Use the size defined in the profile, that is, do the resizing according to the profile specified size.
         */
        FROM_PROFILE(Integer.MIN_VALUE, Integer.MIN_VALUE), /**
         * Resize the video to a maximum size of 720p
         */
        SIZE_720(1280, 720), /**
         * Resize the video to a maximum size of 414p
         */
        SIZE_414(736, 414), /**
         * Do not resize the video
         */
        NORESIZE(Integer.MAX_VALUE, Integer.MAX_VALUE);

        private final int mWidth;

        private final int mHeight;

        ResizeMode(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        /**
         * False only when both dimensions are Integer.MAX_VALUE, which among the constants is
         * NORESIZE; Profile.isResizing forwards this result.
         */
        public boolean isSized() {
            return !((mWidth == Integer.MAX_VALUE) && (mHeight == Integer.MAX_VALUE));
        }

        /**
         * True only for the Integer.MIN_VALUE pair of FROM_PROFILE.
         */
        boolean isFromProfile() {
            return (mWidth == Integer.MIN_VALUE) && (mHeight == Integer.MIN_VALUE);
        }
    }

    /**
     * Presets used for sizing and bitrate targeting; naming is mostly by frame-size.
     */
    public enum Profile {
        /**
         * SD, 486p
         */
        STANDARD(864, 486, 1536 * KBPS_UNIT),
        /**
         * SD, 504p
         */
        ENHANCED(896, 504, 3584 * KBPS_UNIT),
        /**
         * HD, 720p
         */
        HD720(1280, 720, 9 * MBPS_UNIT),
        /***
         * 1080p
         */
        HD1080P(1920, 1080, 36 * MBPS_UNIT),
        /**
         * Several presets share dimensions and differ only in bitrate, such as the three 896x504
         * entries ENHANCED, ENHANCED_PLUS and ENHANCED_ULTRA; fromOrdinal resolves stored integers
         * by declaration position, so inserting or reordering constants changes what existing
         * ordinals map to.
         */
        ENHANCED_PLUS(896, 504, 5500 * KBPS_UNIT),
        ENHANCED_ULTRA(896, 504, 6500 * KBPS_UNIT),
        NEAR_HD720(1252, 704, 7000 * KBPS_UNIT),
        HD720_PLUS(1280, 720, 11 * MBPS_UNIT),
        HD720_ULTRA(1280, 720, 13 * MBPS_UNIT),
        HLSLOWCASTING(896, 503, 3500 * KBPS_UNIT),
        HLSLOWNOCASTING(864, 486, 1500 * KBPS_UNIT),
        HLSMEDIACASTING(1250, 703, 6500 * KBPS_UNIT),
        HLSMEDIANOCASTING(896, 503, 3500 * KBPS_UNIT),
        HLSHIGHCASTING(1280, 720, 11 * MBPS_UNIT),
        HLSHIGHNOCASTING(1248, 703, 6500 * KBPS_UNIT),
        /**
         * Its Integer.MAX_VALUE size is never used for scaling, because configureOutputSize checks
         * for NOCOMPRESS explicitly and keeps the input size.
         */
        NOCOMPRESS(Integer.MAX_VALUE, Integer.MAX_VALUE, 36 * MBPS_UNIT);

        private final int mWidth;

        private final int mHeight;

        /**
         * Not final: setBitrate changes it on the enum constant itself, so the new value is seen
         * by every user of that constant in the process.
         */
        private int mBitrate;

        /**
         * Also held per constant and process-wide; only setResizeMode changes it, so a mode set
         * once persists for later transcoders using the same profile.
         */
        private ResizeMode mResize;

        /**
         * Every constant starts with FROM_PROFILE, so its own dimensions apply until setResizeMode
         * is called.
         */
        Profile(int width, int height, int bitrate) {
            mWidth = width;
            mHeight = height;
            mBitrate = bitrate;
            mResize = ResizeMode.FROM_PROFILE;
        }

        /**
         * Passes the stored bitrate through adjustBitrate, so on a device hasDecoderDefect flags,
         * HD720's 9 * 1048576 = 9437184 becomes 4718592; elsewhere it equals getBitrate.
         */
        public int getAdjustedBitrate() {
            return adjustBitrate(mBitrate);
        }

        public int getBitrate() {
            return mBitrate;
        }

        /**
         * With NORESIZE this returns Integer.MAX_VALUE, which configureOutputSize never scales to
         * because isResizing is then false.
         */
        public int getHeight() {
            return mResize.isFromProfile() ? mHeight : mResize.getHeight();
        }

        public int getWidth() {
            return mResize.isFromProfile() ? mWidth : mResize.getWidth();
        }

        /**
         * False only for NORESIZE; FROM_PROFILE, SIZE_720 and SIZE_414 all give true.
         */
        public boolean isResizing() {
            return (mResize.isSized());
        }

        public void setResizeMode(ResizeMode mode) {
            mResize = mode;
        }

        public void setBitrate(int bitrate) {
            mBitrate = bitrate;
        }

        /**
         * Returns the profile with the given ordinal, or ENHANCED if there is none.
         *
         * @param profileImageQuality profile ordinal
         * @return the matching profile
         */
        public static Profile fromOrdinal(int profileImageQuality) {
            // An index outside 0..values().length-1, negative ones included, throws
            // ArrayIndexOutOfBoundsException, which is caught so the preset ENHANCED is returned
            // with a warning.
            Profile profiles[] = values();
            Profile ret = ENHANCED;
            try {
                ret = profiles[profileImageQuality];
            } catch (Exception e) {
                RtLogger.warn(RP_TRANSCODE, "Selecting ordinal profile number which is no longer available");
            }
            return ret;
        }
    }

    /**
     * Possible output format
     */
    public enum Format {
        /**
         * MP4, non progressive
         */
        FORMAT_MP4_NON_PROGRESSIVE(0x20),

        /**
         * MP4, progressive
         */
        FORMAT_MP4_PROGRESSIVE(0x21),

        /**
         * HLS
         */
        FORMAT_HLS(0x22),

        /**
         * DASH
         */
        FORMAT_DASH(0x23),

        /**
         * MPEG transport stream
         */
        FORMAT_TS(0x24);

        /**
         * Integer code per format, fixed at construction; the five codes run consecutively from
         * 0x20 to 0x24.
         */
        private final int mVal;

        Format(int val) {
            mVal = val;
        }
    }

    /**
     * Pipeline:
     * <p>
     * STATE_IDLE ------> STATE_TRANSCODING --|--> STATE_CANCELED |--> STATE_FAILED |--> STATE_FINISHED
     */
    public enum State {
        /**
         * The initial state before calling doTranscode()
         */
        STATE_IDLE,

        /**
         * After calling doTranscode()
         */
        STATE_TRANSCODING,

        /**
         * After the doTranscode() has been called, and the process of transcoding has been finished without error
         */
        STATE_FINISHED,

        /**
         * The transcoding was canceled
         */
        STATE_CANCELED,

        /**
         * Request is finished, no transcoding was needed
         */
        STATE_FINISHED_NO_TRANSCODING_NEEDED,

        /**
         * Error event: Not enough resources
         */
        STATE_ERROR_NOT_ENOUGH_RESOURCES,

        /**
         * Request failed
         */
        STATE_FAILED,

        /**
         * Request failed due to not supported devices
         */
        STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,

        /**
         * Request failed due to unknown reason
         */
        STATE_UKNOWN
    }

    /**
     * Trim window in milliseconds, stored into the static trimRange; the constructor clamps a zero
     * or negative start to 0 but keeps the end as given, so the default the transcoder constructor
     * installs is (0, -1).
     */
    public static class TimeRange {
        private final long startMs;

        private final long endMs;

        public TimeRange(long startMs, long endMs) {
            if (startMs > 0) {
                this.startMs = startMs;
            } else {
                this.startMs = 0;
            }
            this.endMs = endMs;
        }

        long getStartMs() {
            return startMs;
        }

        long getEndMs() {
            return endMs;
        }

        @Override
        public String toString() {
            return "Range : From " + startMs + " ms ---> to :" + endMs + " ms";
        }
    }

    /**
     * Status listener for the transcoder <p> Transcoder invoke the following methods, signaling events as they are
     * detected during the execution of the doTranscode() method.
     */
    public interface TranscodingListener {
        /**
         * Called by notifyError with the failing state; the call alone does not change the
         * transcoder's state.
         */
        void onError(State error, HelixVideoTranscoder transcoder);

        /**
         * Called from updateProgress and markComplete only when the value rises above the
         * previously reported one.
         */
        void onProgress(float progress, HelixVideoTranscoder transcoder);

        /**
         * Called by setState only on an actual change, so setting the same state again sends
         * nothing.
         */
        void onStateChanged(State newState, HelixVideoTranscoder transcoder);
    }

    /**
     * Inner class, so each instance belongs to its transcoder; it pairs a ByteBuffer with the
     * MediaCodec.BufferInfo and track index describing its contents, and is the element type of
     * inputQueue and outputQueue.
     */
    class BufferEntry {

        public BufferEntry(ByteBuffer buff) {
            this.buffer = buff;
        }

        /**
         * Copies the metadata into the entry's own BufferInfo; the buffer reference is left as it
         * is.
         */
        public void set(int trackIndex, long presentationTimeUs, int flags, int size, int offset) {
            this.info.flags = flags;
            this.info.offset = offset;

            this.info.presentationTimeUs = presentationTimeUs;
            this.info.size = size;
            this.trackIndex = trackIndex;

        }

        /**
         * Leaves buffer null, which reset tolerates.
         */
        public BufferEntry() {
        }

        /**
         * Zeroes offset, size, time and flags and rewinds the buffer, setting its position to 0
         * while keeping limit and contents, so the entry can be reused.
         */
        void reset() {
            this.info.set(0, 0, 0, 0);
            if (buffer != null) {
                buffer.rewind();
            }
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        ByteBuffer buffer;

        int trackIndex;

    }

    /**
     * Written by cancel and read by isCanceled and checkCanceled, all synchronized on this
     * instance, so a cancel from another thread becomes visible to the transcoding thread.
     */
    protected boolean canceled = false;

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    protected Profile profile = Profile.HD720;

    /**
     * Both codecs are released and set back to null by releaseDecoder and releaseEncoder.
     */
    protected MediaCodec decoder = null;

    protected MediaCodec encoder;

    /**
     * Created and started once by startMuxer, stopped and released by releaseMuxer.
     */
    protected Muxer muxer;

    /**
     * Must be set before configureOutputSize, which reads KEY_WIDTH and KEY_HEIGHT from it.
     */
    protected MediaFormat inputFormat = null;

    /**
     * -1 means the input has no such track; startMuxer adds a muxer track only for values other
     * than -1.
     */
    protected int inputVideoTrack = -1;

    protected int inputAudioTrack = -1;

    /**
     * Filled by configureOutputSize, already swapped for a 90 or 270 degree rotation on Lollipop
     * and later.
     */
    protected int outputWidth;

    protected int outputHeight;

    protected int targetBitrate = 2000000;

    protected int videoTrackIndex = -1;

    protected int audioTrackIndex = -1;

    protected LinkedList<BufferEntry> inputQueue = new LinkedList<>();

    protected LinkedList<BufferEntry> outputQueue = new LinkedList<>();

    protected MediaCodec.BufferInfo bufferInfo;

    /**
     * Changed through setState so listeners are informed; getState reads it without
     * synchronization.
     */
    protected State state = State.STATE_IDLE;

    protected List<TranscodingListener> listeners = new ArrayList<>();

    /**
     * Last reported percentage; updateProgress and markComplete compare against it so listeners
     * see only increases.
     */
    protected float progress = 0;

    /**
     * Divisor in updateProgress; zero or negative keeps progress at 0.
     */
    protected long durationUs;

    protected long elapsedUs = 0;

    protected int frameCount = 0;

    protected ByteBuffer[] inputBuffers;

    /**
     * Cached codec output buffers used only before Lollipop; updateOutputBuffers refills the array
     * and getOutputBuffer indexes it.
     */
    protected ByteBuffer[] outputBuffers;

    /**
     * Indices returned by Muxer.addTrack in startMuxer; they stay -1 when the input lacks that
     * track.
     */
    protected int muxerVideoTrack = -1;

    protected int muxerAudioTrack = -1;

    /**
     * Running total summed by updateProgress and never reset in this class.
     */
    protected long bytesWritten;

    /**
     * Makes startMuxer act once per instance; a second call does nothing, even with different
     * formats.
     */
    private boolean muxerStarted = false;

    /**
     * Public static, so these sample-tracking values are shared by every transcoder in the process
     * and are not reset by the constructor.
     */
    public static long lastSampleTimeUs = -1;

    public static long lastPresentationTimeUs = -1L;

    public static long sampleCounter = 0;

    protected long timestampUs = 0;

    /**
     * Static: each new transcoder's constructor replaces it with (0, -1), so a range set through
     * setTrimRange is seen by all instances and is overwritten by any later construction.
     */
    protected static TimeRange trimRange;

    /**
     * Monitor separate from the synchronized methods, which lock on this instance instead.
     */
    protected final Object lock = new Object();

    protected boolean finished = false;

    protected File inputFile;

    protected File outputFile;

    protected Context context;

    protected Format outputFormat;

    /**
     * Registers the given listener and resets the shared trimRange; the files, format and context
     * stored here are what startMuxer and getVideoRotation read.
     */
    protected HelixVideoTranscoder(File in, File out, Format format, Profile prof, TranscodingListener listener,
            Context context) {
        inputFile = in;
        outputFile = out;
        profile = prof;
        this.context = context;
        outputFormat = format;
        addListener(listener);
        trimRange = new TimeRange(0, -1);
    }

    /**
     * Factory method for creating an concrete transcoder
     *
     * @param in the Inputfile
     * @param out the Outputfile
     * @param format Outut file format
     * @param prof Profile Videoquality
     * @param listener - a TranscoderListener for callbacks
     * @return the created transcoder
     * @throws TranscodingException
     */
    public static HelixVideoTranscoder createTranscoder(File in, File out, Format format, Profile prof,
            TranscodingListener listener, TranscodingEngine engine, Context context) throws TranscodingException {
        // AUTO_DETECTED requires API 18 (JELLY_BEAN_MR2) or later; below that the request fails
        // before any factory call.
        if (engine == TranscodingEngine.AUTO_DETECTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return TranscoderFactory.create(in, out, format, prof, listener, context);
            } else {
                throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
                        "This device does not support transcoding");
            }
        } else if (engine == TranscodingEngine.SURFACE_ANDROID_WRITER) {
            // Reaches the same factory call without the API level check.
            return TranscoderFactory.create(in, out, format, prof, listener, context);
        } else {
            throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
                    "This device does not support transcoding");
        }
    }

    /**
     * Exact, case-sensitive comparison with Build.MODEL.
     */
    protected static boolean isNexus4() {
        return (Build.MODEL.equals(MODEL_NEXUS4));
    }

    /**
     * The result is true for a match on MODEL_NEXUS4 alone, for a second fixed model string alone,
     * or for a listed board whose hardware is not exempt together with a fixed manufacturer
     * string; a flagged board from any other manufacturer yields false.
     */
    protected static boolean hasDecoderDefect() {
        boolean hasDecoderDefect = false;
        // boards with a known decoder defect
        final String boards[] = new String[] {
                "smdk4x12",
                "MSM8960",
                "universal5410",
                "universal5420",
                "universal5422" };

        // hardware exempted from the defect of the board at the same index
        final String ecpetionHardware[] = new String[] {
                // smdk4x12
                null,
                // MSM8960
                null,
                // universal5410
                null,
                // universal5420
                null,
                // universal5422
                "universal5422" };

        String model = Build.MODEL;
        // Every call logs the full Build description at debug level, and adjustBitrate runs this
        // method each time it is called.
        RtLogger.debug(RP_TRANSCODE, "Version release :" + Build.VERSION.RELEASE);
        RtLogger.debug(RP_TRANSCODE, "Model :" + model);
        RtLogger.debug(RP_TRANSCODE, "Display :" + Build.DISPLAY);
        RtLogger.debug(RP_TRANSCODE, "MANUFACTURER :" + Build.MANUFACTURER);
        RtLogger.debug(RP_TRANSCODE, "HARDWARE :" + Build.HARDWARE);
        RtLogger.debug(RP_TRANSCODE, "PRODUCT :" + Build.PRODUCT);
        RtLogger.debug(RP_TRANSCODE, "Board :" + Build.BOARD);
        RtLogger.debug(RP_TRANSCODE, "BRAND :" + Build.BRAND);
        RtLogger.debug(RP_TRANSCODE, "DEVICE :" + Build.DEVICE);
        RtLogger.debug(RP_TRANSCODE, "FINGERPRINT :" + Build.FINGERPRINT);
        RtLogger.debug(RP_TRANSCODE, "HOST :" + Build.HOST);
        RtLogger.debug(RP_TRANSCODE, "ID :" + Build.ID);
        RtLogger.debug(RP_TRANSCODE, "TAGS :" + Build.TAGS);
        RtLogger.debug(RP_TRANSCODE, "TYPE :" + Build.TYPE);
        RtLogger.debug(RP_TRANSCODE, "UNKNOWN :" + UNKNOWN);
        // Index i links a board to its exemption; at most one board is considered, since both
        // branches of a match break out of the loop.
        for (int i = 0; i < boards.length; i++) {
            if (boards[i].equals(Build.BOARD)) {
                String exception = ecpetionHardware[i];
                RtLogger.info(RP_TRANSCODE, "board with defect :" + Build.BOARD);
                // An exemption applies only when Build.HARDWARE equals the stored string, and a
                // null entry means the board is always flagged; the last board with hardware equal
                // to its own name leaves the loop with the flag still false.
                if (exception != null && exception.equals(Build.HARDWARE)) {
                    RtLogger.info(RP_TRANSCODE, "hardware no defect excepetion used for: " + Build.HARDWARE);
                    break;
                }
                RtLogger.error(RP_TRANSCODE, "hardware with defect for: " + Build.HARDWARE);
                hasDecoderDefect = true;
                break;
            }
        }
        if (model.equals(MODEL_NEXUS4) || (hasDecoderDefect && Build.MANUFACTURER.equals("samsung")) || model
                .equals("HTC One")) {
            return true;
        }
        return false;
    }

    /**
     * Listeners run synchronously on the calling thread after the field is updated, so getState
     * inside a callback already returns newState.
     */
    protected void setState(State newState) {
        if (newState != state) {
            this.state = newState;
            for (TranscodingListener l : listeners) {
                l.onStateChanged(newState, this);
            }
        }
    }

    /**
     * cancel the transcoding progress
     */
    public synchronized void cancel() {
        // Only sets the flag; it takes effect wherever checkCanceled or isCanceled is next called.
        canceled = true;

    }

    /**
     * Returns the transcoder's output file.
     */
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Reads the rotation tag of inputFile; any failure, including a missing tag where
     * extractMetadata yields null and parseInt throws, is logged and 0 is returned.
     */
    public int getVideoRotation() {
        MediaMetadataRetriever retriever = null;
        int rotationValue = 0;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputFile.getAbsolutePath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotationValue = Integer.parseInt(rotation);
            RtLogger.debug(RP_TRANSCODE, "rotationValue : " + rotationValue);
        } catch (Exception e) {
            RtLogger.debug(RP_TRANSCODE, "get METADATA_KEY_VIDEO_ROTATION failed : " + inputFile);
        } finally {
            // The retriever is released in every case; if its construction failed it is still
            // null, and the resulting exception is swallowed here.
            try { retriever.release(); } catch (Exception e) { }
        }
        return rotationValue;
    }

    /**
     * retuirns the state of the transcoding request
     *
     * @return the state
     */
    public State getState() {
        return state;
    }

    protected synchronized boolean isCanceled() {
        return canceled;
    }

    /**
     * flush and stop may throw in an unexpected codec state; the error is logged, release still
     * runs, and nulling the field makes repeat calls do nothing.
     */
    protected void releaseDecoder() {
        if (decoder != null) {

            try {
                decoder.flush();
                decoder.stop();
            } catch (Exception e) {
                RtLogger.debug(RP_TRANSCODE, "releaseDecoder flush/stop failed");
            }
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Same sequence as releaseDecoder, applied to the encoder.
     */
    protected void releaseEncoder() {
        RtLogger.debug(RP_TRANSCODE, "releasing encoder objects");
        if (encoder != null) {

            try {
                encoder.flush();
                encoder.stop();
            } catch (Exception e) {
                RtLogger.debug(RP_TRANSCODE, "releaseEncoder flush/stop failed");
            }
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Errors from stop or release are printed, and the field is cleared either way so later calls
     * are no-ops.
     */
    protected void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            muxer = null;
        }
    }

    /**
     * Notifies the listener that the progress is 100%
     */
    protected void markComplete() {
        // Reports 100 only if progress was below it, so a second call, or a run that already
        // reached 100, sends no duplicate event.
        float update = progress;
        progress = 100;

        if (progress > update) {
            for (TranscodingListener l : listeners) {
                l.onProgress(progress, this);
            }
        }
    }

    /**
     * Halves the bitrate on devices with a known decoder defect.
     *
     * @param inBitrate the requested bitrate
     * @return the bitrate to use
     */
    protected static int adjustBitrate(int inBitrate) {
        // Multiplies by 0.5f and truncates to int: 1536 * 1024 = 1572864 becomes 786432.
        int adjustedBitrate = inBitrate;
        boolean hasDecoderDefect = hasDecoderDefect();
        if (hasDecoderDefect) {
            adjustedBitrate = (int) (inBitrate * .5f);
            RtLogger
                    .debug(RP_TRANSCODE, "adjustBitrateOfSpecificDev : isNexus4Device = " + hasDecoderDefect + " inBitrate :"
                            + inBitrate + ", outBitrate: " + adjustedBitrate);
        }
        return adjustedBitrate;
    }

    /**
     * Adds the written bytes and notifies the listeners when the progress grows.
     *
     * @param bytesWritten - the number of written bytes
     */
    protected void updateProgress(int bytesWritten) {

        // A zero amount returns early, leaving the total and listeners untouched.
        if (0 == bytesWritten) {
            return;
        }

        float update = progress;

        this.bytesWritten += bytesWritten;

        if (durationUs > 0) {
            // SurfaceTranscoder, the caller, passes the output time written since its last call in
            // microseconds, so the running total times 100 over the duration is the percentage done.
            // For example, 5,000,000 us over a 10,000,000 us input gives 50. A zero or unknown
            // duration pins it at 0.
            progress = (this.bytesWritten * 100) / durationUs;
        } else {
            progress = 0;
        }

        // The division happens in long arithmetic before the float assignment, so progress moves
        // in whole steps: 3,333,333 over 10,000,000 gives 33, not 33.33, and listeners fire only
        // on such a step up.
        if (progress > update) {
            for (TranscodingListener l : listeners) {
                l.onProgress(progress, this);
            }
        }

    }

    /**
     * Instance method writing the static field, so the value is shared by all transcoders.
     */
    public void setSessionBitrate(int bitrate) {
        sessionBitrate = bitrate;
    }

    /**
     * Computes the needed output width and height.
     * @return false if the profile is "no compress" or the input is not wider than the profile size.
     */
    protected boolean configureOutputSize() {
        // Precondition: inputFormat must already be set.
        int inWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int inHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        RtLogger.debug(RP_TRANSCODE, "Input width = " + inWidth + " height = " + inHeight);

        RtLogger.debug(RP_TRANSCODE, "profile.isResizing: " + profile.isResizing());
        // Output size starts equal to the input size.
        this.outputWidth = inWidth;
        this.outputHeight = inHeight;
        // Computes the raw output size as given by the profile.
        int suggestedOutputWidth = profile.getWidth();
        int suggestedOutputHeight = profile.getHeight();
        // Portrait input swaps the profile box so the long side still gets the larger dimension;
        // for 1080x1920 with HD720 the suggestion becomes 720x1280.
        if (inWidth < inHeight) {
            // swapping for portrait video
            int tmp = suggestedOutputWidth;
            //portrait
            suggestedOutputWidth = suggestedOutputHeight;
            suggestedOutputHeight = tmp;
            RtLogger.info(RP_TRANSCODE,
                    "Height is bigger than width PORTRAIT, inputWidth =" + inWidth + ", inputHeight = " + inHeight);
        }
        boolean sized = true;
        // Returns false for NOCOMPRESS or when the suggested width is not below the input width,
        // leaving output equal to input; with NORESIZE the output also equals the input but sized
        // stays true.
        if (profile != Profile.NOCOMPRESS) {
            if (!profile.isResizing()) {
                RtLogger.verbose(RP_TRANSCODE, "mOutputWidht =" + this.outputWidth + ", mOutputHeight = " + this.outputHeight);
            } else if (suggestedOutputWidth < this.outputWidth) {
                // Portrait takes the height from the suggestion and scales the width to keep the
                // aspect ratio, without alignment; 1080x1920 with HD720 gives height 1280 and
                // width 1080 * 1280 / 1920 = 720.
                if (inWidth < inHeight) {
                    this.outputHeight = adjustWidthForNexus4(suggestedOutputHeight);
                    this.outputWidth = inWidth * this.outputHeight / inHeight;
                } else {
                    // align the output width to a multiple of 32
                    this.outputWidth = adjustWidthForNexus4(suggestedOutputWidth);
                    // For 1920x1080 with HLSMEDIACASTING, 1250 rounds up to 1280 and the height
                    // follows by integer division as 1080 * 1280 / 1920 = 720.
                    this.outputWidth = alignUp(this.outputWidth, 32);
                    this.outputHeight = inHeight * this.outputWidth / inWidth;
                }
                RtLogger
                        .verbose(RP_TRANSCODE, "suggestedOutputWidth :" + suggestedOutputWidth + "suggestedOutputHeight :"
                                + suggestedOutputHeight);
                RtLogger.verbose(RP_TRANSCODE, "mOutputWidht =" + this.outputWidth + ", mOutputHeight = " + this.outputHeight);
            } else {
                sized = false;
            }
        } else {
            sized = false;
        }
        // From Lollipop on, a 90 or 270 degree rotation tag swaps the final width and height, so
        // 1280x720 becomes 720x1280; this applies even when no resize took place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int rotation = getVideoRotation();
            if ((rotation == 90) || (rotation == 270)) {
                //Swapping width and height
                int tmp = this.outputWidth;
                this.outputWidth = this.outputHeight;
                this.outputHeight = tmp;
            }
            RtLogger.verbose(RP_TRANSCODE,
                    "rotation : " + rotation + ", mOutputWidht =" + this.outputWidth + ", mOutputHeight = " + this.outputHeight);

        }
        return sized;
    }

    /**
     * True only before Lollipop and only for INFO_OUTPUT_BUFFERS_CHANGED, the case in which
     * updateOutputBuffers has to refresh the cache before getOutputBuffer is used again.
     */
    public boolean isOutputBuffersChanged(int status) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {
            return true;
        }
        return false;
    }

    /**
     * Skips a listener already present by equals, so registering twice still yields a single set
     * of callbacks.
     */
    public void addListener(TranscodingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Subclasses implement the actual run and return its final State.
     */
    abstract State doTranscode();

    /**
     * Changes the width only on the model isNexus4 matches; a tie goes to the upper bound, so
     * 1073, which is 177 from both 896 and 1250, becomes 1250.
     */
    protected static int adjustWidthForNexus4(int inWidth) {
        int outWidth = inWidth;
        if (isNexus4()) {

            for (int i = 0; i < NEXUS4_WIDTH_RANGES.length; i++) {
                if (inWidth > NEXUS4_WIDTH_RANGES[i][0] && inWidth < NEXUS4_WIDTH_RANGES[i][1]) {
                    //get the close to nearest size
                    if ((NEXUS4_WIDTH_RANGES[i][1] - inWidth) > (inWidth - NEXUS4_WIDTH_RANGES[i][0])) {
                        outWidth = NEXUS4_WIDTH_RANGES[i][0];
                    } else {
                        outWidth = NEXUS4_WIDTH_RANGES[i][1];
                    }
                }
            }

            RtLogger.debug(RP_TRANSCODE,
                    "adjustWidthofNexus4 : isNexus4Device = " + isNexus4() + " inWidth :" + inWidth + ", outWidth: "
                            + outWidth);
        }

        return outWidth;
    }

    /**
     * Informs listeners without calling setState, so state is left as it was.
     */
    protected void notifyError(State errorState) {
        for (TranscodingListener l : listeners) {
            l.onError(errorState, this);
        }
    }

    /**
     * Ignored once state has left STATE_IDLE or when range is null, so it takes effect only before
     * the run starts.
     */
    public void setTrimRange(TimeRange range) {
        if (state == State.STATE_IDLE) {
            if (range != null) {
                trimRange = range;
            }
        }
    }

    /**
     * Precondition: the input track fields are set, since a -1 track gets no muxer track and its
     * format argument is not read; tracks are added before start, and muxerStarted keeps a later
     * call from creating a second muxer.
     */
    protected void startMuxer(MediaFormat outputVideoFormat, MediaFormat outputAudioFormat) throws Exception {
        if (!muxerStarted) {

            RtLogger.debug(RP_TRANSCODE, "InputFile : " + inputFile.getAbsolutePath());
            RtLogger.debug(RP_TRANSCODE, "OutputFile : " + outputFile.getAbsolutePath());
            RtLogger.debug(RP_TRANSCODE, "OutputFile : " + outputFormat);
            this.muxer = Muxer
                    .createMuxer(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(), outputFormat, context);

            if (inputVideoTrack != -1) {
                this.muxerVideoTrack = this.muxer.addTrack(outputVideoFormat);
                RtLogger.verbose(RP_TRANSCODE,
                        "Selecting Muxer format to be outputVideoFormat mime: " + outputVideoFormat.getString("mime"));
            }

            if (inputAudioTrack != -1) {
                this.muxerAudioTrack = this.muxer.addTrack(outputAudioFormat);
                RtLogger.verbose(RP_TRANSCODE,
                        "Selecting Muxer format to be outputAudioFormat mime: " + outputAudioFormat.getString("mime"));
            }
            this.muxer.start();
            muxerStarted = true;
        }
    }

    /**
     * Throws a TranscodingException carrying STATE_CANCELED once cancel has been called;
     * synchronized on the same monitor as cancel.
     */
    synchronized void checkCanceled() throws TranscodingException {
        if (canceled) {
            throw new TranscodingException(State.STATE_CANCELED, " The transcode was canceled from outside source");
        }
    }

    /**
     * Rounds x up to the next multiple of alignment by integer division: 1250 with 32 gives 1281 /
     * 32 = 40, times 32 = 1280, while an exact multiple such as 864 is unchanged.
     */
    private int alignUp(int

            x, int alignment) {
        return ((x + alignment - 1) / alignment) * alignment;
    }

    /**
     * Before Lollipop, refreshes the cached array from the encoder; from Lollipop on nothing is
     * cached, because getOutputBuffer asks the codec per index.
     */
    public void updateOutputBuffers(MediaCodec codec) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = this.encoder.getOutputBuffers();
        }
    }

    /**
     * Before Lollipop the index is looked up in the array cached by updateOutputBuffers, which
     * must have been filled first; later versions call MediaCodec.getOutputBuffer on the given
     * codec.
     */
    public ByteBuffer getOutputBuffer(MediaCodec encoder, int outputBufferIndex) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return outputBuffers[outputBufferIndex];
        } else {
            return encoder.getOutputBuffer(outputBufferIndex);
        }
    }

    /**
     * Hook for subclasses; the base version discards the message.
     */
    public void logMessage(String msg) {
        // no-op by default
    }

}
