package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

import app.curation.StoryScore;

import java.io.Serializable;

/**
 * A class to hold curation infos
 */
public class CurationInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static String defaultVersion = "2c"; //version default

    //Media type
    private MediaType mMediaType;

    private String mVersion;

    // Photo specific properties
    private Signature mSignature;
    private float mScore;
    private float mSharpness;
    private float mFacesScore;
    private boolean mNonPersonal;

    // Only for Videos, collection of scenes
    private VideoSegmentScore[] mSceneScores;

    private CurationInfo() {
    }

    /**
     * Creates a CurationInfo for Photos from the computed photo scores.
     */
    CurationInfo(StoryScore scores, boolean nonPersonal) {
        mMediaType = MediaType.PHOTO;
        mSignature = scores.getSignature();
        mScore = scores.getScore();
        mSharpness = scores.getSharpness();
        mFacesScore = scores.getFacesScore();
        // Photos get an empty scene array instead of null, so toProxy can loop over it without a
        // check.
        mSceneScores = new VideoSegmentScore[0]; // empty
        mVersion = defaultVersion;
        mNonPersonal = nonPersonal;
    }

    /**
     * Creates a CurationInfo for Photos
     */
    public CurationInfo(Signature signature,
                        float score,
                        float sharpness,
                        float facesScore,
                        String version,
                        boolean nonPersonal) {
        mMediaType = MediaType.PHOTO;
        mSignature = signature;
        mScore = score;
        mSceneScores = new VideoSegmentScore[0]; // empty
        mSharpness = sharpness;
        mFacesScore = facesScore;
        mVersion = version;
        mNonPersonal = nonPersonal;
    }

    /**
     * Creates a CurationInfo for Videos
     */
    public CurationInfo(float score, VideoSegmentScore[] scenes, String version, boolean nonPersonal) {
        mMediaType = MediaType.VIDEO;
        mScore = score;
        // The scene array is copied, so later changes to the caller's array do not change this
        // object. A null scenes array throws.
        mSceneScores = new VideoSegmentScore[scenes.length];
        System.arraycopy(scenes, 0, mSceneScores, 0, scenes.length);
        mVersion = version;
        mNonPersonal = nonPersonal;
    }

    /**
     * Creates a CurationInfo from its proxy.
     * @hide
     */
    static CurationInfo fromProxy(CurationInfoProxy curationInfoProxy) {

        if (curationInfoProxy == null) {
            return null;
        }

        CurationInfo curationInfo = new CurationInfo(
                Signature.fromProxy(curationInfoProxy.getSignature()),
                curationInfoProxy.getScore(),
                curationInfoProxy.getSharpness(),
                curationInfoProxy.getFacesScore(),
                curationInfoProxy.getVersion(),
                curationInfoProxy.getNonPersonal());

        // This overwrites the empty array set by the photo constructor, so a proxy for a video
        // keeps its scenes but is typed as PHOTO.
        curationInfo.mSceneScores = VideoSegmentScore.fromVideoSegmentScoreProxies(curationInfoProxy.getSceneScores());

        return curationInfo;
    }

    /**
     * @return face score of the photo
     */
    public float getFacesScore() {
        return this.mFacesScore;
    }

    /**
     * @return array of scenes of scenes for the video
     */
    public VideoSegmentScore[] getSceneScores() {
        return mSceneScores;
    }

    /**
     * @return score of the photo
     */
    public float getScore() {
        return this.mScore;
    }

    /**
     * @return sharpness of the photo
     */
    public float getSharpness() {
        return this.mSharpness;
    }

    /**
     * @return signature of the photo
     */
    public Signature getSignature() {
        return this.mSignature;
    }

    /**
     * @return version of the curation algorithm
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * @return true if image is tagged as not personal
     */
    public boolean isNonPersonal() { return mNonPersonal; }


    /**
     * Converts this CurationInfo to its proxy.
     * @hide
     */
    CurationInfoProxy toProxy() {

        // Assumes mSceneScores is non-null. That holds for every constructor, but fromProxy
        // assigns whatever the proxy conversion returns.
        VideoSegmentScoreProxy[] videoSegmentScoreProxies = new VideoSegmentScoreProxy[this.mSceneScores.length];
        for (int i = 0; i < this.mSceneScores.length; i++) {
            videoSegmentScoreProxies[i] = this.mSceneScores[i].toProxy();
        }

        return new CurationInfoProxy(
                this.mSignature != null ? this.mSignature.toProxy() : null,
                this.mScore,
                videoSegmentScoreProxies,
                this.mSharpness,
                this.mFacesScore,
                this.mVersion,
                this.mNonPersonal);
    }

    /**
     * Determine if media-item was tagged as non-personal, ignoring the tag for curation version 1c.
     *
     * @param curationInfo curation info to check
     * @return false for version 1c, otherwise {@link #isNonPersonal()}
     */
    public static boolean isNonPersonalFix(CurationInfo curationInfo) {

        String version = curationInfo.getVersion();

        //the non-personal tag is ignored for version 1c
        if ("1c".equals(version)) {
            return false;
        }

        return curationInfo.isNonPersonal();

    }

}
