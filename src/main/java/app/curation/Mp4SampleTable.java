/*
 * Reads an MP4 box tree and builds the time in milliseconds and the byte size of every keyframe in
 * the video track. The constructor walks the boxes with Mp4BoxReader, descending into the listed
 * container boxes. It records each mdhd timescale, uses hdlr to decide whether the current track
 * is video, and parses stts, stss and stsz or stz2 only for video tracks. buildKeyframeTables then
 * accumulates per-sample start times and picks out the time and size of each keyframe sample.
 * Parse errors are logged and null the affected table instead of propagating, and the getters
 * return copies.
 */
package app.curation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.altarel.util.RtLogger;

public class Mp4SampleTable {
	/**
	 * 1-based sample numbers from stss, used directly as indexes into the 1-based size and time
	 * tables.
	 */
	private int[] keyframes;
	private int[] sampleSizeTable;
	/**
	 * -1 until stss is parsed, and reset to 0 when the keyframe count exceeds the limit.
	 */
	private int keyframeCount = -1;
	private int[][] timeToSampleTable;
	private int videoTimescale = -1;
	private int mediaTimescale = -1;
	private long[] keyframeTimes;
	private int[] keyframeSizes;

	public Mp4SampleTable(InputStream is) {
		Set<String> containers = new HashSet<String> ();
		containers.add("moov");
		containers.add("trak");
		containers.add("mdia");
		containers.add("minf");
		containers.add("stbl");
		Mp4BoxReader br = new Mp4BoxReader(is, containers);
		boolean isVideoTrack = false;
		while (br.nextBox()) {
			String path = br.getBoxType();
			if ("mdhd".equals(path)) {
				mediaTimescale = parseTimescale(br.readBoxData());
			} else if ("hdlr".equals(path)) {
				// Each hdlr re-decides isVideoTrack, so later stts, stss and stsz boxes are parsed
				// only while the most recent handler type is vide.
				isVideoTrack = "vide".equals(parseHandlerType(br.readBoxData()));
				if (isVideoTrack && videoTimescale == -1) {
					// Copies whichever mdhd timescale was read last; only the first video track's
					// value is kept.
					videoTimescale = mediaTimescale;
				}
			} else if ("stts".equals(path) && isVideoTrack) {
				parseTimeToSample(br.readBoxData());
			} else if ("stss".equals(path) && isVideoTrack) {
				parseKeyframes(br.readBoxData());
			} else if ("stsz".equals(path) && isVideoTrack) {
				parseSampleSizes(br.readBoxData());
			} else if ("stz2".equals(path) && isVideoTrack) {
				parseCompactSampleSizes(br.readBoxData());
			} else if (keyframes != null && keyframeCount >= 0 && sampleSizeTable != null &&
					videoTimescale >= 0 && timeToSampleTable != null)	 {
				// got all the relevant tables
				break;
			}
		}
		// Runs even when a table is missing; it then does nothing and leaves keyframeTimes and
		// keyframeSizes null.
		buildKeyframeTables();
	}

	private void parseSampleSizes(byte[] box) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(box));
			// A nonzero sampleSize means every sample has that size and no per-sample entries
			// follow.
			dis.skip(4); // version and flags
			int sampleSize = dis.readInt();
			int sampleCount = dis.readInt();
			// Counts above one million are refused to bound the allocation.
			if (sampleCount > 1000000) {
				sampleSizeTable = null;
				return;
			}
			// Slot 0 is unused so that sample n sits at index n. For example, sampleSize 0 and
			// count 3 reads three ints into slots 1 to 3.
			sampleSizeTable = new int[sampleCount + 1];
			for (int i = 1; i <= sampleCount; i++) {
				sampleSizeTable[i] = (sampleSize == 0) ? dis.readInt() : sampleSize;
			}
			dis.close();
		} catch (Exception e) {
			RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
			sampleSizeTable = null;
			return;
		}
	}

	private void parseCompactSampleSizes(byte[] b) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			dis.skip(4); // version and flags
			dis.skip(3); // unused
			// Field width in bits; only 4, 8 and 16 are read, and any other width leaves every
			// entry 0.
			int fieldSize = dis.read();
			int sampleCount = dis.readInt();
			// With 4-bit fields each byte holds two sizes, so one byte is read per two
			// samples.
			int tableSize = sampleCount;
			if (sampleCount > 1000000) {
				sampleSizeTable = null;
				return;
			}
			sampleSizeTable = new int[tableSize + 1];
			for (int i = 1; i <= sampleCount; i++) {
				if (fieldSize == 4) {
					int size = dis.read();
					// High nibble first, so byte 0x3A gives sample i size 3 and sample i+1 size
					// 10; with an odd count the low nibble of the last byte is not used.
					sampleSizeTable[i] = (size >> 4) & 0xf;
					if (i < sampleCount) sampleSizeTable[++i] = size & 0xf;
				} else if (fieldSize == 8) {
					sampleSizeTable[i] = dis.read();
				} else if (fieldSize == 16) {
					sampleSizeTable[i] = dis.readShort() & 0xffff;
				}
			}
			dis.close();
		} catch (Exception e) {
			RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
			sampleSizeTable = null;
			return;
		}
	}

	private void parseKeyframes(byte[] data) {
		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data))) {
			dis.skip(4); // version and flags
			keyframeCount = dis.readInt();
			if (keyframeCount > 1000000) {
				keyframeCount = 0;
				keyframes = null;
				return;
			}
			keyframes = new int[keyframeCount];
			for (int i = 0; i < keyframeCount; ++i) {
				int n = dis.readInt();
				keyframes[i] = n;
			}
		} catch (Exception e) {
			RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
			keyframes = null;
		}
	}

	private int parseTimescale(byte[] data) {
		int retval = -1;
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// read version and flags
			int flags = dis.readInt();
			// The version sits in the top byte of the first word. Version 1 stores 64-bit creation
			// and modification times, so it skips 16 bytes instead of 8. On any read error this
			// returns -1.
			int version = flags >> 24;
			// skip created/modified time stamps
			if (version == 0) dis.skip(8);
			if (version == 1) dis.skip(16);
			// read timescale
			retval = dis.readInt();
			dis.close();
		} catch (Exception e) {
			RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
		}
		return retval;
	}

	public int[] getKeyframeSizes() {
		if (keyframeCount <= 0) {
			return null;
		}
		// A copy, so callers cannot change the stored table.
		return Arrays.copyOf(keyframeSizes, keyframeCount);
	}

	public long[] getKeyframeTimes() {
		if (keyframeCount <= 0) {
			return null;
		}
		return Arrays.copyOf(keyframeTimes, keyframeCount);
	}

	private void parseTimeToSample(byte[] b) {
		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b))) {
			dis.skip(4); // version and flags
			int sampleCount = dis.readInt();
			if (sampleCount > 1000000) {
				timeToSampleTable = null;
				keyframeCount = -1;
				return;
			}
			timeToSampleTable = new int[sampleCount][2];
			for (int i = 0; i < sampleCount; ++i) {
				// Each entry is a pair of sample count and time delta per sample, in media
				// timescale units.
				timeToSampleTable[i][0] = dis.readInt();
				timeToSampleTable[i][1] = dis.readInt();
			}
		} catch (Exception e) {
			RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
			timeToSampleTable = null;
			keyframeCount = -1;
		}
	}

	private String parseHandlerType(byte[] b) {
		if (b != null) {
			try {
				// The handler type is the 4 bytes after version and flags and a 4-byte pre-defined
				// field; a shorter array throws inside the try and yields null.
				return new String(b, 8, 4);
			} catch (Exception e) {
				RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
			}
		}
		return null;
	}
	
	private void buildKeyframeTables() {
		if (keyframes == null || keyframeCount < 0 || sampleSizeTable == null ||
				videoTimescale < 0 ||timeToSampleTable == null) {
			return;
		}
		// Mp4 Sample entries indexed starting from 1.
		long[] timeTable = new long[sampleSizeTable.length];
		int sampleTimesTableIndex = 0;
		int timeToSampleTableIndex = 0;
		for (int i = 2; i < timeTable.length; ++i) {
			// For example, stts {[2, 1000], [1, 500]} gives t[2] = 1000, with the count dropping
			// to 1, and t[3] = 2000, with the count reaching 0 and moving on to the next entry.
			timeTable[i] = timeTable[i - 1] + timeToSampleTable[timeToSampleTableIndex][1];
			// This consumes the parsed table in place, so buildKeyframeTables can only run once.
			--timeToSampleTable[timeToSampleTableIndex][0];
			if (timeToSampleTable[timeToSampleTableIndex][0] == 0) {
				++timeToSampleTableIndex;
			}
		}
		keyframeTimes = new long[keyframeCount];
		keyframeSizes = new int[keyframeCount];
		for (int i = 0; i < keyframeCount; ++i) {
			// Multiplying in long before dividing keeps precision: time 1800 at timescale 600
			// gives 1800 * 1000 / 600 = 3000 ms.
			keyframeTimes[i] = (timeTable[keyframes[i]] * 1000) / videoTimescale;
			keyframeSizes[i] = sampleSizeTable[keyframes[i]];
		}
	}
	

}
