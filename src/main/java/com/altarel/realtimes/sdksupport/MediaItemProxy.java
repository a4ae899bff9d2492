/*
 * Holds one media item's identifier, title, asset and thumbnail URIs, creation date, location,
 * media type, scores, duration, pixel size and caller-supplied data, and serializes it in a
 * versioned layout. writeObject always writes version 4 and the nested chain writeAllFields,
 * writeSizedFields, writeTitledFields, writeBaseFields, each writing the previous step's fields
 * first. readObject picks the matching read chain for the stored version, so layouts 1 to 4 share
 * one prefix. Nested proxies are written with writeObject, so their own readObject and writeObject
 * run inside this stream.
 */
package com.altarel.realtimes.sdksupport;

import android.net.Uri;

import com.altarel.realtimes.internal.StreamCodecs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class MediaItemProxy implements Serializable {
	
    private String mIdentifier;
    
    private String mTitle;
    
    private Uri mAssetUri;
    
    private Uri mThumbnailUri;
    
    private Date mCreationDate;
    
    private LocationProxy mLocation;
    
    private MediaTypeProxy mMediaType;
    
    private CurationInfoProxy mCurationInfo;
    
    private long mDuration;
    
    private int width;
    
    private int height;
    
    /**
     * Written with writeObject, so every object reachable from it must be serializable, or writing
     * throws NotSerializableException.
     */
    private Serializable customData;

    /**
     * Constructor.
     * @param id
     * @param title
     * @param creationDate
     */
    public MediaItemProxy(
            String id, String title, Uri assetUri, Uri thumbnailUri, Date creationDate,
            LocationProxy location,
            MediaTypeProxy mediaType,
            CurationInfoProxy curationInfo,
            long duration,
            int width,
            int height,
            Serializable customData) {
        
        mIdentifier = id;
        mTitle = title;
        mAssetUri = assetUri;
        mThumbnailUri = thumbnailUri;
        mCreationDate = creationDate;
        mLocation = location;
        mMediaType = mediaType;
        mCurationInfo = curationInfo;
        mDuration = duration;
        this.width = width;
        this.height = height;
        this.customData = customData;
        // readBaseFields keeps a null string from the stream as null, so this replacement with
        // Uri.EMPTY holds only for instances built by this constructor.
        if (assetUri == null)
            mAssetUri = Uri.EMPTY;
        if (thumbnailUri == null)
            mThumbnailUri = Uri.EMPTY;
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
        // Deserialization does not run this class's constructor, so layouts 1 to 3 leave later
        // fields at Java defaults: title and customData null, width and height 0.
        int version = stream.readInt();
        switch (version) {
        case 1:
            readBaseFields(stream);
            break;
            
        case 2:
            readTitledFields(stream);
            break;
            
        case 3:
            readSizedFields(stream);
            break;
            
        // Version 4 and any number not listed above, such as 0 or 5, read the full layout.
        default:
        	readAllFields(stream);
            break;
        }
    }
    
    /**
     * Serialize this instance.
     * @param stream Stream to write data to.
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // This number must match the layout of writeAllFields so that readObject takes the branch
        // that also reads customData.
        stream.writeInt(4);
        writeAllFields(stream);
    }
    
    //-------------------------------------------------------------------------
    
    public Uri getAssetUri() {
        return mAssetUri;
    }
    
    public Date getCreationDate() {
        return mCreationDate;
    }
    
    public CurationInfoProxy getCurationInfo() {
        return mCurationInfo;
    }
    
    public Serializable getCustomData() {
        return customData;
    }
    
    public long getDuration() {
        return mDuration;
    }
    
    public int getHeight() {
        return height;
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    public LocationProxy getLocation() {
        return mLocation;
    }
    
    public MediaTypeProxy getMediaType() {
        return mMediaType;
    }
    
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public int getWidth() {
        return width;
    }
    
    /**
     * Reads the base fields from the specified stream.
     * @param stream
     * @throws IOException
     */
    private void readBaseFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Pairs with writeUTF in writeBaseFields, which throws NullPointerException for a null
        // identifier and UTFDataFormatException when its modified UTF-8 form exceeds 65535 bytes.
        mIdentifier = stream.readUTF();
        String uriString = StreamCodecs.readNullableString(stream);
        // URIs travel as their string form and are rebuilt with Uri.parse; a null string stays
        // null here.
        if (uriString != null) {
            mAssetUri = Uri.parse(uriString);
        } else {
            mAssetUri = null;
        }
        uriString = StreamCodecs.readNullableString(stream);
        if (uriString != null) {
            mThumbnailUri = Uri.parse(uriString);
        } else {
            mThumbnailUri = null;
        }
        // Each cast throws ClassCastException if the stream holds a different type at that
        // position.
        mCreationDate = (Date)stream.readObject();
        mLocation = (LocationProxy)stream.readObject();
        mMediaType = (MediaTypeProxy)stream.readObject();
        mCurationInfo = (CurationInfoProxy)stream.readObject();
        mDuration = stream.readLong();
    }
    
    private void readTitledFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    	readBaseFields(stream);
        mTitle = StreamCodecs.readNullableString(stream);
    }
    
    private void readSizedFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    	readTitledFields(stream);
    	// Raw ints in the order width then height, matching writeSizedFields.
    	width = stream.readInt();
    	height = stream.readInt();
    }
    
    private void readAllFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    	readSizedFields(stream);
    	customData = (Serializable) stream.readObject();
    }
    
    private void writeTitledFields(ObjectOutputStream stream) throws IOException {
    	
    	writeBaseFields(stream);
        StreamCodecs.writeNullableString(stream, mTitle);
    }
    
    /**
     * Written order is base fields, title, width, height, then customData; readAllFields reads
     * them back in the same sequence.
     */
    private void writeAllFields(ObjectOutputStream stream) throws IOException {

		writeSizedFields(stream);
    	stream.writeObject(customData);
    }

	private void writeSizedFields(ObjectOutputStream stream) throws IOException {	
		writeTitledFields(stream);
		stream.writeInt(width);
		stream.writeInt(height);
	}
    
    private void writeBaseFields(ObjectOutputStream stream) throws IOException {
        stream.writeUTF(mIdentifier);
        
        // A null URI is written as a null string so that readBaseFields can restore it as null.
        String uriString = mAssetUri != null ? mAssetUri.toString() : null;
        StreamCodecs.writeNullableString(stream, uriString);
        
        uriString = mThumbnailUri != null ? mThumbnailUri.toString() : null;
        StreamCodecs.writeNullableString(stream, uriString);
        stream.writeObject(mCreationDate);
        stream.writeObject(mLocation);
        stream.writeObject(mMediaType);
        stream.writeObject(mCurationInfo);
        stream.writeLong(mDuration);
    }
}
