package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.internal.StreamCodecs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable proxy for a {@link com.altarel.realtimes.MediaType} value.
 *
 */
public class MediaTypeProxy implements Serializable
{
    // Proxied object value.
    private MediaType mValue;
    
    /**
     * Constructor.
     * @param value Associated proxied value.
     */
    public MediaTypeProxy(MediaType value) {
        mValue = value;
    }
    
    //-------------------------------------------------------------------------
    // Serializable implementation
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Descrialize this instance.
     * @param stream Stream to read data from.
     * @throws ClassNotFoundException 
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Format version; only one layout exists.
        stream.readInt();
        // The version int is ignored, so every stream is decoded with the single name layout.
        readValue(stream);
    }
    
    /**
     * Serialize this instance.
     * @param stream Stream to write data to.
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(1);
        writeValue(stream);
    }
    
    //-------------------------------------------------------------------------
    /**
     * Original proxied object.
     */
    public MediaType getValue() {
        return mValue;
    }
    
    /**
     * Returns the name of the enum for the current instance.
     */
    public String getTypeName() {
        String name = null;
        // A null value throws NullPointerException. Any MediaType constant other than PHOTO or
        // VIDEO gives a null name.
        switch (mValue) {
        case PHOTO:
            name = "PHOTO";
            break;
                    
        case VIDEO:
            name = "VIDEO";
            break;
        }
        
        // A null name written here is read back as PHOTO, because parseMediaType treats anything
        // except "VIDEO" as PHOTO.
        return name;
    }

    //-------------------------------------------------------------------------
    
    /**
     * Parses an enum name into the corresponding enum instance.
     * @param s Enum name to be parsed.
     */
    static MediaType parseMediaType(String s) {
        // Only an exact "VIDEO" maps to VIDEO; every other name maps to PHOTO. A null name throws
        // NullPointerException.
        if (s.equals("VIDEO")) {
            return MediaType.VIDEO;
        }
        else { 
            return MediaType.PHOTO;
        }
    }
    //-------------------------------------------------------------------------
    
    /**
     * Reads the current value from the specified stream.
     * @param stream
     * @throws IOException
     */
    private void readValue(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        String s = StreamCodecs.readNullableString(stream);
        mValue = parseMediaType(s);
    }
    
    /**
     * Writes the current value to the specified stream.
     * @param stream
     * @throws IOException 
     */
    private void writeValue(ObjectOutputStream stream) throws IOException {
        String s = getTypeName();
        StreamCodecs.writeNullableString(stream, s);
    }
}
