/*
 * Holds a story theme's presentation settings (titles, audio sources, target duration, transition
 * and filter choices, remix flags, watermark, preroll background and title styling) and serializes
 * them with a versioned layout. writeObject always writes version 4 and then the full chain of
 * fields; readObject chooses a reader by version, and each reader calls the one for the version
 * before it and then reads the fields added later. The constructor sets every field except
 * titleAlignment and titleFontIndex, which come from their setters or from a version-4 stream.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.util.RtLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import com.altarel.realtimes.internal.StreamCodecs;

public class ThemeProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mPresentationTitle;
    private String mPresentationDescription;
    private AudioAssetTypeProxy mAudioAssetType;
    private String mAudioGpid;
    private String mVoiceNarrationGpid;
    private String mAudioFromVideoGpid;
    /**
     * Written and read as a single object, so the list's concrete class must be Serializable for
     * writeObject to succeed.
     */
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;

    private long mTargetDuration;
    private RealTimesTransitionProxy mTransitionType;
    private RealTimesFilterProxy mFilterType;
    private long mRandomSeed;
    private boolean mIsTrackChangedOnRemix;
    private boolean mIsSceneOrderShuffledOnRemix;
    private boolean mHasWatermark;
    private RealTimesTransitionProxy mRealTransitionType;
    /**
     * Neither title styling field is set by the constructor; they stay null and 0 until their
     * setters run or a version-4 stream is read.
     */
    private TextAlignment titleAlignment;
    private int titleFontIndex;
    /**
     * Read from version 2 on; version-1 streams leave it 0.
     */
    private int mAudioStartTime;
    /**
     * The three preroll fields are read only from version 3 on, so older streams leave them null,
     * 0 and 0.
     */
    private String mPrerollBackgroundItemGPID;
    private long mPrerollBackgroundItemStartTime;
    private int mPrerollBackgroundColor;

    public ThemeProxy(String presentationTitle, String presentationDescription,
                      AudioAssetTypeProxy audioAssetType, String audioGPID,
                      String voiceNarrationGPID, String audioFromVideoGPID,
                      List<String> oneTimePurchasedFeaturedAudioGPIDs, long targetDuration,
                      RealTimesTransitionProxy transitionType, RealTimesFilterProxy filterType,
                      long randomSeed, boolean isTrackChangedOnRemix,
                      boolean isSceneOrderShuffledOnRemix, boolean hasWatermark,
                      RealTimesTransitionProxy realTransitionType, int audioStartTime,
                      String prerollBackgroundItemGpid,
                      long prerollBackgroundItemStartTime, int prerollBackgroundColor) {

        mPrerollBackgroundItemGPID = prerollBackgroundItemGpid;
        mPrerollBackgroundItemStartTime = prerollBackgroundItemStartTime;
        mPrerollBackgroundColor = prerollBackgroundColor;

        mPresentationTitle = presentationTitle;
        mPresentationDescription = presentationDescription;
        mAudioAssetType = audioAssetType;
        mAudioGpid = audioGPID;
        mVoiceNarrationGpid = voiceNarrationGPID;
        mAudioFromVideoGpid = audioFromVideoGPID;
        mOneTimePurchasedFeaturedAudioGPIDs = oneTimePurchasedFeaturedAudioGPIDs;
        mTargetDuration = targetDuration;
        mTransitionType = transitionType;
        mFilterType = filterType;
        mRandomSeed = randomSeed;
        mIsTrackChangedOnRemix = isTrackChangedOnRemix;
        mIsSceneOrderShuffledOnRemix = isSceneOrderShuffledOnRemix;
        mHasWatermark = hasWatermark;
        mRealTransitionType = realTransitionType;
        mAudioStartTime = audioStartTime;
    }


    // ===========================================================
    // Serialization
    // ===========================================================
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int version = ois.readInt();
        // A version-2 stream, for example, runs readBaseFields then reads mAudioStartTime, leaving
        // the preroll fields and title styling at their defaults; any value other than 1, 2 or 3,
        // including 4, is read as the full version-4 layout.
        switch (version) {
            case 1:
                readBaseFields(ois); // Version 1 just used base fields
                break;
            case 2:
                readAudioStartTime(ois); //To maintain backward compatibility
                break;
            case 3:
                readPrerollBackground(ois);
                break;
            default:
                readTitleAlignment(ois);
                break;
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The number tells readers how many trailing fields follow, so a layout change needs a new
        // number and a readObject case that keeps the old layout readable.
        oos.writeInt(4); // version = 4
        writeTitleAlignment(oos);
    }

    // ===========================================================
    // Getters/Setters
    // ===========================================================
    public void setTitleAlignment(TextAlignment titleAlignment) {
        this.titleAlignment = titleAlignment;
    }

    public String getAudioFromVideoGpid() {
        return mAudioFromVideoGpid;
    }

    public String getAudioGpid() {
        return mAudioGpid;
    }

    public int getAudioStartTime() {
        return mAudioStartTime;
    }

    public RealTimesFilterProxy getFilterType() {
        return mFilterType;
    }

    public List<String> getFeaturedAudioGpids() {
        return mOneTimePurchasedFeaturedAudioGPIDs;
    }

    public int getPrerollBackgroundColor() {
        return mPrerollBackgroundColor;
    }

    public String getPrerollBackgroundItemGpid() {
        return mPrerollBackgroundItemGPID;
    }

    public long getPrerollBackgroundItemStartTime() {
        return mPrerollBackgroundItemStartTime;
    }

    public String getPresentationDescription() {
        return mPresentationDescription;
    }

    public String getPresentationTitle() {
        return mPresentationTitle;
    }

    public long getRandomSeed() {
        return mRandomSeed;
    }

    public RealTimesTransitionProxy getRealTransitionType() {
        return mRealTransitionType;
    }

    public long getTargetDuration() {
        return mTargetDuration;
    }

    public TextAlignment getTitleAlignment() {
        return titleAlignment;
    }

    public int getTitleFontIndex() {
        return titleFontIndex;
    }

    public RealTimesTransitionProxy getTransitionType() {
        return mTransitionType;
    }

    public String getVoiceNarrationGpid() {
        return mVoiceNarrationGpid;
    }

    public boolean hasWatermark() {
        return mHasWatermark;
    }

    public boolean isSceneOrderShuffledOnRemix() {
        return mIsSceneOrderShuffledOnRemix;
    }

    public boolean isTrackChangedOnRemix() {
        return mIsTrackChangedOnRemix;
    }
    // ===========================================================
    // Private methods
    // ===========================================================

    private void readAudioStartTime(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readBaseFields(ois);
        mAudioStartTime = ois.readInt();
    }

    /**
     * Reads the version-3 layout: everything through mAudioStartTime, then the preroll GPID, start
     * time and color in that order.
     */
    private void readPrerollBackground(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readAudioStartTime(ois);
        mPrerollBackgroundItemGPID = StreamCodecs.readNullableString(ois);
        mPrerollBackgroundItemStartTime = ois.readLong();
        mPrerollBackgroundColor = ois.readInt();
    }

    private void readTitleAlignment(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Version-4 fields follow the version-3 ones: the alignment enum name as a UTF string,
        // then the font index int.
        readPrerollBackground(ois);
        try {
            // Enum.valueOf throws for a name with no matching constant, and the empty string
            // written for a null alignment is such a name, so that case is logged and
            // titleAlignment keeps its current value instead of failing the whole read.
            setTitleAlignment(Enum.valueOf(TextAlignment.class, ois.readUTF()));
        } catch (Exception e) {
            RtLogger.errorWithThrowable("RP-RealTimes", "Invalid story title text alignment", e);
        }
        // The font index is read outside the try so the stream position stays correct even when
        // the alignment name is rejected.
        setTitleFontIndex(ois.readInt());
    }

    public void setTitleFontIndex(int titleFontIndex) {
        this.titleFontIndex = titleFontIndex;
    }

    public AudioAssetTypeProxy getAudioAssetType() {
        return mAudioAssetType;
    }

    // Initialize fields properly based off the base version
    private void readBaseFields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mPresentationTitle = StreamCodecs.readNullableString(ois);
        mPresentationDescription = StreamCodecs.readNullableString(ois);
        mAudioAssetType = (AudioAssetTypeProxy) ois.readObject();
        mAudioGpid = StreamCodecs.readNullableString(ois);
        mVoiceNarrationGpid = StreamCodecs.readNullableString(ois);
        mAudioFromVideoGpid = StreamCodecs.readNullableString(ois);
        mOneTimePurchasedFeaturedAudioGPIDs = (List<String>) ois.readObject();
        mTargetDuration = ois.readLong();
        mTransitionType = (RealTimesTransitionProxy) ois.readObject();
        mFilterType = (RealTimesFilterProxy) ois.readObject();
        mRandomSeed = ois.readLong();
        mIsTrackChangedOnRemix = ois.readBoolean();
        mIsSceneOrderShuffledOnRemix = ois.readBoolean();
        mHasWatermark = ois.readBoolean();
        // The float is read and dropped so the following fields line up with streams that carry
        // it; writeBaseFields writes 0 in its place.
        ois.readFloat(); // unused legacy value
        mRealTransitionType = (RealTimesTransitionProxy) ois.readObject();
        // Reset here so a version-1 read leaves 0; readAudioStartTime overwrites it for version 2
        // and later.
        mAudioStartTime = 0; //To maintain backward compatibility
    }

    private void writeAudioStartTime(ObjectOutputStream oos) throws IOException {
        writeBaseFields(oos);
        oos.writeInt(mAudioStartTime);
    }

    private void writePrerollBackground(ObjectOutputStream oos) throws IOException {
        writeAudioStartTime(oos);
        // The preroll GPID uses the nullable-string helper like the other GPIDs, while start time
        // and color are plain primitives.
        StreamCodecs.writeNullableString(oos, mPrerollBackgroundItemGPID);
        oos.writeLong(mPrerollBackgroundItemStartTime);
        oos.writeInt(mPrerollBackgroundColor);
    }

    /**
     * Writes the full version-4 layout by chaining through writePrerollBackground,
     * writeAudioStartTime and writeBaseFields before adding the title fields.
     */
    private void writeTitleAlignment(ObjectOutputStream oos) throws IOException {
        writePrerollBackground(oos);
        // writeUTF cannot take null, so a null alignment is written as an empty string;
        // readTitleAlignment then leaves the field unset.
        oos.writeUTF(getTitleAlignment() == null ? "" : getTitleAlignment().name());
        oos.writeInt(getTitleFontIndex());

    }

    /**
     * Field order and types here must match readBaseFields one for one, including the placeholder
     * float, because the stream carries no field names.
     */
    private void writeBaseFields(ObjectOutputStream oos) throws IOException {
        StreamCodecs.writeNullableString(oos, mPresentationTitle);
        StreamCodecs.writeNullableString(oos, mPresentationDescription);
        oos.writeObject(mAudioAssetType);
        StreamCodecs.writeNullableString(oos, mAudioGpid);
        StreamCodecs.writeNullableString(oos, mVoiceNarrationGpid);
        StreamCodecs.writeNullableString(oos, mAudioFromVideoGpid);
        oos.writeObject(mOneTimePurchasedFeaturedAudioGPIDs);
        oos.writeLong(mTargetDuration);
        oos.writeObject(mTransitionType);
        oos.writeObject(mFilterType);
        oos.writeLong(mRandomSeed);
        oos.writeBoolean(mIsTrackChangedOnRemix);
        oos.writeBoolean(mIsSceneOrderShuffledOnRemix);
        oos.writeBoolean(mHasWatermark);
        oos.writeFloat(0); // unused legacy value
        oos.writeObject(mRealTransitionType);
    }
}
