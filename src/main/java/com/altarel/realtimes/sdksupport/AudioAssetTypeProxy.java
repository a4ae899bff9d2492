package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.StreamCodecs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable holder for an AudioAssetType, written to streams as a version int followed by the
 * enum name, so the stored form does not depend on enum ordinals.
 */
public class AudioAssetTypeProxy implements Serializable
{
    // AudioAssetType enum mirror.
    public enum AudioAssetType {
        ASSET_TYPE_MUSIC, ASSET_TYPE_FEATURED_TRACK, ASSET_TYPE_NARRATION,
        ASSET_TYPE_VIDEO, ASSET_TYPE_BUNDLED_TRACK, ASSET_TYPE_LOCAL_TRACK 
    }
    
    // Proxied object value.
    private AudioAssetType mValue;
    
    /**
     * Constructor.
     * @param value Associated proxied value.
     */
    public AudioAssetTypeProxy(AudioAssetType value) {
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
        // The leading int is read and discarded; any version number is accepted and the name that
        // follows is parsed the same way.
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
    public AudioAssetType getValue() {
        return mValue;
    }
    
    /**
     * Returns the name of the enum for the current instance.
     */
    public String getTypeName() {
        String name = null;
        // A null value throws NullPointerException here, so both getTypeName and serialization
        // need a non-null value.
        switch (mValue) {
        case ASSET_TYPE_MUSIC:
            name = "ASSET_TYPE_MUSIC";
            break;
            
        case ASSET_TYPE_FEATURED_TRACK:
            name = "ASSET_TYPE_FEATURED_TRACK";
            break;
            
        case ASSET_TYPE_NARRATION:
            name = "ASSET_TYPE_NARRATION";
            break;
                    
        case ASSET_TYPE_VIDEO:
            name = "ASSET_TYPE_VIDEO";
            break;
            
        case ASSET_TYPE_BUNDLED_TRACK: 
            name = "ASSET_TYPE_BUNDLED_TRACK";
            break;
            
        case ASSET_TYPE_LOCAL_TRACK:
            name = "ASSET_TYPE_LOCAL_TRACK";
            break;
        }
        
        // Adding an enum constant without a case here makes this return null for it, and that null
        // is then written to the stream.
        return name;
    }
    
    /**
     * Parses an enum name into the corresponding enum instance.
     * @param s Enum name to be parsed.
     */
    static AudioAssetType parseAssetType(String s) {
        // A null name throws NullPointerException. Any unrecognised name, including a misspelled
        // one, decodes as ASSET_TYPE_VIDEO rather than failing.
        if (s.equals("ASSET_TYPE_MUSIC")) {
            return AudioAssetType.ASSET_TYPE_MUSIC;
        }
        else if (s.equals("ASSET_TYPE_FEATURED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        }
        else if (s.equals("ASSET_TYPE_NARRATION")) {
            return AudioAssetType.ASSET_TYPE_NARRATION;
        }
        else if (s.equals("ASSET_TYPE_LOCAL_TRACK")) {
            return AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
        }
        else if (s.equals("ASSET_TYPE_BUNDLED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        }
        else  {
            // ASSET_TYPE_VIDEO is the fallback, so it never needs its own comparison.
            return AudioAssetType.ASSET_TYPE_VIDEO;
        }
    }
    
    /**
     * Reads the current value from the specified stream.
     * @param stream
     * @throws IOException
     */
    private void readValue(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        String s = StreamCodecs.readNullableString(stream);
        mValue = parseAssetType(s);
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
