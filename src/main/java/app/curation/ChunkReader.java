package app.curation;

import com.altarel.util.RtLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Walks a stream of size-prefixed chunks: a 4-byte big-endian size, a 4-byte name, then the
 * payload, with an 8-byte size following when the short size is 1.
 */
public class ChunkReader {
    private DataInputStream input;
    private Set<String> knownNames;
    
    private String name;
    
    private long atomSize;
    private byte[] data;
    
    public ChunkReader(InputStream input, Set<String> knownNames) {
        this.input = new DataInputStream(input);
        this.knownNames = knownNames;
    }
    
    private String readName() throws IOException {
        byte[] nameBytes = new byte[4];
        
        input.read(nameBytes);
        
        return new String(nameBytes);
    }
    
    private long readSize() throws IOException {
        // Masks to an unsigned value so sizes from 2^31 up to 2^32-1 stay positive.
        return input.readInt() & 0xFFFFFFFFL;
    }
    
    private boolean skipData() {
        try {
            input.skip(atomSize);
    
            return true;
        } catch (IOException e) {
            RtLogger.errorWithThrowable("RP-RealTimes", e.getMessage(), e);
            
            return false;
        }
    }

    public String getName() {
        return name;
    }
    
    /**
     * Moves to the next chunk header. A known chunk's payload is not skipped here, so the caller
     * must read it with readData before calling again.
     */
    public boolean readNext() {
        try {
            // An unknown chunk whose payload was never read gets skipped so the stream lands on
            // the next header.
            if (name != null && !isKnownName(name)) {
                if (data == null) {
                    skipData();
                }
            }
    
            // A size of 0 marks a chunk that runs to the end of the stream, so after an unknown
            // one there is nothing more to read.
            if (name != null && !isKnownName(name) && atomSize == 0) {
                return false;
            }
            
            long size = readSize();
            name = readName();
            if (size == 0) {
                atomSize = 0;
            } else if (size == 1) {
                // For an extended size the 16 bytes already consumed by the header are removed,
                // for example 1000 leaves 984 payload bytes.
                atomSize = input.readLong() - 16;
            } else {
                // A short header is 8 bytes, so a size of 100 leaves a 92-byte payload.
                atomSize = size - 8;
            }
            
            data = null;
            
            return true;
        } catch (IOException e) {
            RtLogger.errorWithThrowable("RP-RealTimes", e.getMessage(), e);
            
            return false;
        }
    }
    
    /**
     * Caches the payload so repeated calls return the same array without reading the stream again.
     */
    public byte[] readData() {
        if (data != null) {
            return data;
        }
        
        try {
            // Payloads over 16 MiB are refused and null is returned, which also keeps the int cast
            // below in range.
            if (atomSize > 16 * 1024 * 1024) {
                return null;
            }
            data = new byte[(int)atomSize];
            
            input.read(data);
            
            return data;
        } catch (IOException e) {
            RtLogger.errorWithThrowable("RP-RealTimes", e.getMessage(), e);
            
            return null;
        }
    }
    
    private boolean isKnownName(String name) {
        return knownNames.contains(name);
    }
}
