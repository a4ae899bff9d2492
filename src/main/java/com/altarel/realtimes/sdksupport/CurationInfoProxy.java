/*
 * Holds a media item's scores (signature, overall score, per-scene scores, sharpness, faces
 * score), a version string and a flag, and serializes them in a versioned layout. writeObject
 * always writes version 3 through the writeFieldsVn chain, each step writing the previous
 * version's fields before appending its own. readObject mirrors this with the readFieldsVn chain,
 * so layouts 1 to 3 share one prefix. Fields missing from an older layout get fixed defaults on
 * read.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CurationInfoProxy implements Serializable {
    
    private SignatureProxy mSignature;
    
    private float mScore;
    
    private VideoSegmentScoreProxy[] mSceneScores;
    
    private float mSharpness;
    
    private float mFacesScore;
    
    private String mVersion;
    
    private boolean mNonPersonal;
    

    /**
     * Constructor.
     * @param signature
     * @param score
     * @param sceneScores
     * @param sharpness
     * @param facesScore
     * @param version
     * @param nonPersonal
     */
    public CurationInfoProxy(
            SignatureProxy signature, float score,
            VideoSegmentScoreProxy[] sceneScores,
            float sharpness, float facesScore,
            String version,
            boolean nonPersonal) {
        
        mSignature = signature;
        mScore = score;
        // The caller's array is copied shallowly into a new one of the same length, so later
        // changes to that array do not reach this proxy, though the elements are shared; a null
        // array throws NullPointerException here.
        mSceneScores = new VideoSegmentScoreProxy[sceneScores.length];
        if (sceneScores.length > 0) {
            System.arraycopy(sceneScores, 0, mSceneScores, 0, sceneScores.length);
        }
        mSharpness = sharpness;
        mFacesScore = facesScore;
        mVersion = version;
        mNonPersonal = nonPersonal;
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
        int version = stream.readInt();
        switch (version) {
        case 1:
            readFieldsV1(stream);
            break;
        case 2:
            readFieldsV2(stream);
            break;
        // Version 3 and any other number not matched above take the full layout.
        case 3:
        default:
            // Reads all fields.
            readFieldsV3(stream);
            break;
        }
    }
    
    private void readFieldsV1(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        mSignature = (SignatureProxy)stream.readObject();
        mScore = stream.readFloat();
        mSceneScores = (VideoSegmentScoreProxy[])stream.readObject();
        mSharpness = stream.readFloat();
        mFacesScore = stream.readFloat();
        
        // Layout 1 carries no version string or flag, so these fixed values are filled in;
        // readFieldsV2 and readFieldsV3 then overwrite whichever of them their layouts carry.
        mVersion = "1c";
        mNonPersonal = false;
    }
    
    private void readFieldsV2(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        readFieldsV1(stream);
        // For layout 2, mNonPersonal keeps the false set by readFieldsV1.
        mVersion = (String)stream.readObject();
        
    }
    
    private void readFieldsV3(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        readFieldsV2(stream);
        mNonPersonal = stream.readBoolean();
    }
    
    /**
     * Serialize this instance.
     * @param stream Stream to write data to.
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Writes all fields.
        stream.writeInt(3);
        // Written order is signature, score, scene scores, sharpness, faces score, version string,
        // then the flag; readFieldsV3 must read in exactly this order.
        writeFieldsV3(stream);
    }
    
    private void writeFieldsV1(ObjectOutputStream stream) throws IOException {
        stream.writeObject(mSignature);
        stream.writeFloat(mScore);
        stream.writeObject(mSceneScores);
        stream.writeFloat(mSharpness);
        stream.writeFloat(mFacesScore);
    }
    
    private void writeFieldsV2(ObjectOutputStream stream) throws IOException {
        writeFieldsV1(stream);
        stream.writeObject(mVersion);
    }
    
    private void writeFieldsV3(ObjectOutputStream stream) throws IOException {
        writeFieldsV2(stream);
        stream.writeBoolean(mNonPersonal);
    }
    
    public float getFacesScore() {
        return mFacesScore;
    }
    
    public VideoSegmentScoreProxy[] getSceneScores() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // proxy.
        return mSceneScores;
    }
    
    public float getScore() {
        return mScore;
    }
    
    public float getSharpness() {
        return mSharpness;
    }
    
    public SignatureProxy getSignature() {
        return mSignature;
    }
    
    public String getVersion() {
        return mVersion;
    }
    
    public boolean getNonPersonal() {
        return mNonPersonal;
    }
}
