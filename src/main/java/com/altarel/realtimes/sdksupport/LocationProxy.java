package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.StreamCodecs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable place description. Coordinates are written as raw doubles and each name as a
 * nullable string, in a fixed order.
 */
public class LocationProxy implements Serializable {
    
    private double mLongitude;
    
    private double mLatitude;
    
    private String mCountry;
    
    private String mRegion;
    
    private String mCity;
    
    private String mPlacename;

    /**
     * Constructor.
     * @param longitude
     * @param latitude
     * @param country
     * @param region
     * @param city
     * @param placename
     */
    public LocationProxy(
            double longitude, double latitude,
            String country, String region, String city, String placename) {
        
        mLongitude = longitude;
        mLatitude = latitude;
        mCountry = country;
        mRegion = region;
        mCity = city;
        mPlacename = placename;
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
        // The version int is skipped without checking it. Changing the layout needs a version
        // switch like the one in CurationInfoProxy.
        readFields(stream);
    }
    
    /**
     * Serialize this instance.
     * @param stream Stream to write data to.
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(1);
        writeFields(stream);
    }
    
    //-------------------------------------------------------------------------
    
    public String getCity() {
        return mCity;
    }
    
    public String getCountry() {
        return mCountry;
    }
    
    public double getLatitude() {
        return mLatitude;
    }
    
    public double getLongitude() {
        return mLongitude;
    }
    
    public String getPlacename() {
        return mPlacename;
    }
    
    public String getRegion() {
        return mRegion;
    }
    
    /**
     * Reads the fields from the specified stream.
     * @param stream
     * @throws IOException
     */
    private void readFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Longitude comes before latitude, matching the constructor's argument order. The read
        // order must mirror writeFields exactly.
        mLongitude = stream.readDouble();
        mLatitude = stream.readDouble();
        mCountry = StreamCodecs.readNullableString(stream);
        mRegion = StreamCodecs.readNullableString(stream);
        mCity = StreamCodecs.readNullableString(stream);
        mPlacename = StreamCodecs.readNullableString(stream);
    }
    
    /**
     * Writes the fields to the specified stream.
     * @param stream
     * @throws IOException 
     */
    private void writeFields(ObjectOutputStream stream) throws IOException {
        // Any null string field is allowed here because it is written through the nullable string
        // codec.
        stream.writeDouble(mLongitude);
        stream.writeDouble(mLatitude);
        StreamCodecs.writeNullableString(stream, mCountry);
        StreamCodecs.writeNullableString(stream, mRegion);
        StreamCodecs.writeNullableString(stream, mCity);
        StreamCodecs.writeNullableString(stream, mPlacename);
    }
}
