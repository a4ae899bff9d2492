/*
 * Walks MP4 boxes in sequence from a stream. `nextBox` reads each header's size and four-byte
 * type, and `readBoxData` loads the current payload on demand and caches it. Before the next
 * header, only unread payloads of types outside `validBoxes` are skipped. For a known type whose
 * data was not read, the following `nextBox` reads from inside its payload, treating it as child
 * boxes.
 */
package app.curation;

import com.altarel.util.RtLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class Mp4BoxReader {

    private String boxType;
    private long dataSize;
    private byte[] boxData;
    private DataInputStream stream;
    private Set<String> validBoxes;
    private boolean runsToStreamEnd;

    public Mp4BoxReader(InputStream stream, Set<String> validBoxes) {
        this.stream = new DataInputStream(stream);
        this.validBoxes = validBoxes;

    }

    private String readBoxType() throws IOException {
        byte[] boxTypeByts = new byte[4];
        stream.readFully(boxTypeByts);
        return new String(boxTypeByts);
    }

    private long readBoxSize() throws IOException {
        // Reads the 32-bit size as unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
        return (long) stream.readInt() & 0xFFFFFFFFL;
    }

    private boolean skipBoxData() {
        try {
            long remaining = dataSize;
            while (remaining > 0) {
                long skipped = stream.skip(remaining);
                if (skipped <= 0) {
                    // When `skip` makes no progress, one `read` either consumes a byte or finds
                    // end of stream; end of stream stops skipping early but still reports success.
                    if (stream.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            return true;
        } catch (IOException e) {
            RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
            return false;
        }
    }

    public String getBoxType() {
        return boxType;
    }

    public boolean nextBox() {
        try {
            if (boxType != null && !isKnownBox(boxType) && boxData == null) {
                this.skipBoxData();
            }
            // An unknown box whose size field was 0 extends to the end of the stream, so no
            // further header exists.
            if (boxType != null && !isKnownBox(boxType) && runsToStreamEnd) {
                return false;
            }
            long boxSize = readBoxSize();
            boxType = readBoxType();
            runsToStreamEnd = (boxSize == 0);
            if (boxSize == 0) {
                dataSize = 0;
            } else if (boxSize == 1) {
                // Size 1 means a 64-bit size follows; subtracting 16 removes the 8-byte header and
                // the 8-byte extended size field.
                dataSize = (long)(stream.readLong() - 16);
            } else {
                // The size includes the 8-byte header. Example: size 24 leaves 16 data bytes.
                dataSize = (boxSize - 8);
            }
            // Clearing the cache makes `readBoxData` read this box's payload rather than return
            // the previous one.
            boxData = null;
            return true;

        } catch (IOException e) {
            RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
            return false;
        }
    }

    public byte[] readBoxData() {
        if (boxData != null) {
            return boxData;
        }
        try {
            // Payloads over 16777216 bytes are not loaded and null is returned. `boxData` stays
            // null, so the next `nextBox` skips them only if the type is unknown.
            if (dataSize > 16777216) {
                return null;
            }
            boxData = new byte[(int) dataSize];
            stream.readFully(boxData);
            return boxData;

        } catch (IOException e) {
            RtLogger.errorWithThrowable("RP-VideoCuration", e.getMessage(), e);
            return null;
        }
    }

    private boolean isKnownBox(String boxType) {
        return this.validBoxes.contains(boxType);
    }
}
