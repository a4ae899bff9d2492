package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.StreamCodecs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable proxy for a {@link RealTimesFilter} value, stored by enum name.
 *
 */
public class RealTimesFilterProxy implements Serializable
{
    // Top Filter enum mirror.
    public enum RealTimesFilter {
        ORIGINAL, SEPIA, SURREAL, BLACK_AND_WHITE, NIGHT_FALL, VIBRANT, POSTER, AVANTGARDE,
        AZURE, LIVELY, LIVELY_WARM, LIVELY_FRESH, NOIR, NOSTALGIA, INSTANT
    };
    
    // Proxied object value.
    private RealTimesFilter mValue;
    
    /**
     * Constructor.
     * @param value Associated proxied value.
     */
    public RealTimesFilterProxy(RealTimesFilter value) {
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
    public RealTimesFilter getValue() {
        return mValue;
    }
    
    /**
     * Returns the name of the enum for the current instance.
     */
    public String getFilterName() {
        String name = null;
        if (mValue != null) {
            // The enum constant name is stored, so renaming a constant changes the stream format.
            name = mValue.toString();
        }
        return name;
    }

    //-------------------------------------------------------------------------
    
    /**
     * Parses an enum name into the corresponding enum instance.
     * @param s Enum name to be parsed.
     */
    
    static RealTimesFilter parseFilter(String s) {
    	RealTimesFilter filter = null;

        // Every constant other than ORIGINAL has its own branch here.
        // A null name throws NullPointerException.
        if (s.equals("AVANTGARDE")) {
            filter = RealTimesFilter.AVANTGARDE;
        }
        else if (s.equals("AZURE")) {
            filter = RealTimesFilter.AZURE;
        }
        else if (s.equals("BLACK_AND_WHITE")) {
            filter = RealTimesFilter.BLACK_AND_WHITE;
        }
        else if (s.equals("NIGHT_FALL")) {
            filter = RealTimesFilter.NIGHT_FALL;
        }
        else if (s.equals("POSTER")) {
            filter = RealTimesFilter.POSTER;
        }
        else if (s.equals("SEPIA")) {
            filter = RealTimesFilter.SEPIA;
        }
        else if (s.equals("SURREAL")) {
            filter = RealTimesFilter.SURREAL;
        }
        else if (s.equals("VIBRANT")) {
            filter = RealTimesFilter.VIBRANT;
        }
        else if (s.equals("LIVELY")) {
            filter = RealTimesFilter.LIVELY;
        }
        else if (s.equals("LIVELY_WARM")) {
            filter = RealTimesFilter.LIVELY_WARM;
        }
        else if (s.equals("LIVELY_FRESH")) {
            filter = RealTimesFilter.LIVELY_FRESH;
        }
        else if (s.equals("NOIR")) {
            filter = RealTimesFilter.NOIR;
        }
        else if (s.equals("NOSTALGIA")) {
            filter = RealTimesFilter.NOSTALGIA;
        }
        else if (s.equals("INSTANT")) {
            filter = RealTimesFilter.INSTANT;
        }
        else {
            // ORIGINAL is the fallback for any unmatched name, so it never needs its own
            // comparison.
            filter = RealTimesFilter.ORIGINAL;
        }
        
        return filter;
    }
    
    /**
     * Reads the current value from the specified stream.
     * @param stream
     * @throws IOException
     */
    private void readValue(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        String s = StreamCodecs.readNullableString(stream);
        // A null value written by writeValue is read back as null.
        mValue = (s == null) ? null : parseFilter(s);
    }
    
    /**
     * Writes the current value to the specified stream.
     * @param stream
     * @throws IOException 
     */
    private void writeValue(ObjectOutputStream stream) throws IOException {
        String s = getFilterName();
        StreamCodecs.writeNullableString(stream, s);
    }
}
