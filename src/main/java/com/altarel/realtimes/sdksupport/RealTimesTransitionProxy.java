package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.StreamCodecs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable proxy for a {@link RealTimesTransition} value, stored by enum name.
 *
 */
public class RealTimesTransitionProxy implements Serializable
{
    // Top level Transition enum mirror.
    public enum RealTimesTransition {
        ALPHA_FADE_IN, ALPHA_FADE_OUT, PASS_THROUGH, CUT, BLEND, SWIPE, BAR_SWIPE, SQUARES, FLASH, ACTION
    };
    
    // Proxied object value.
    private RealTimesTransition mValue;
    
    /**
     * Constructor.
     * @param value Associated proxied value.
     */
    public RealTimesTransitionProxy(RealTimesTransition value) {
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
    public RealTimesTransition getValue() {
        return mValue;
    }
    
    /**
     * Returns the name of the enum for the current instance.
     */
    public String getTransitionName() {
        String name = null;
        if (mValue != null) {
            // The name comes from toString, so the enum must not override toString or the stored
            // names will change.
            name = mValue.toString();
        }

        return name;
    }

    //-------------------------------------------------------------------------
    
    /**
     * Parses an enum name into the corresponding enum instance.
     * @param s Enum name to be parsed.
     */
    static RealTimesTransition parseTransition(String s) {
        RealTimesTransition transition = null;

        // PASS_THROUGH is reached only through the fallback. Any unknown name decodes as
        // PASS_THROUGH, and a null name throws NullPointerException.
        if (s.equals("ALPHA_FADE_IN")) {
            transition = RealTimesTransition.ALPHA_FADE_IN;
        }
        else if (s.equals("ALPHA_FADE_OUT")) {
            transition = RealTimesTransition.ALPHA_FADE_OUT;
        }
        else if (s.equals("CUT")) {
            transition = RealTimesTransition.CUT;
        }
        else if (s.equals("BLEND")) {
            transition = RealTimesTransition.BLEND;
        }
        else if (s.equals("SWIPE")) {
            transition = RealTimesTransition.SWIPE;
        }
        else if (s.equals("BAR_SWIPE")) {
            transition = RealTimesTransition.BAR_SWIPE;
        }
        else if (s.equals("SQUARES")) {
            transition = RealTimesTransition.SQUARES;
        }
        else if (s.equals("FLASH")) {
            transition = RealTimesTransition.FLASH;
        }
        else if (s.equals("ACTION")) {
            transition = RealTimesTransition.ACTION;
        }
        else {
            transition = RealTimesTransition.PASS_THROUGH;
        }
        
        return transition;
    }
    
    /**
     * Reads the current value from the specified stream.
     * @param stream
     * @throws IOException
     */
    private void readValue(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        String s = StreamCodecs.readNullableString(stream);
        // A null value written earlier reads back as null, since parseTransition calls equals
        // on the name.
        mValue = (s != null) ? parseTransition(s) : null;
    }
    
    /**
     * Writes the current value to the specified stream.
     * @param stream
     * @throws IOException 
     */
    private void writeValue(ObjectOutputStream stream) throws IOException {
        String s = getTransitionName();
        StreamCodecs.writeNullableString(stream, s);
    }
}
