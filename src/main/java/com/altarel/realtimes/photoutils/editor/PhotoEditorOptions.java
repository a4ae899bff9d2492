/*
 * Settings for the photo editor: sharing, closing after save, a save-button text resource
 * override, a toast after save, a file name and a custom action. They are written to and read from
 * a Parcel so they can travel in the launching intent's bundle, where PhotoEditor reads them with
 * getParcelable and hands them to editor fragments through getOptions.
 */
package com.altarel.realtimes.photoutils.editor;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoEditorOptions implements Parcelable {

    private boolean sharingEnabled;
    private boolean closeAfterSave;
    private int saveButtonTextOverrideId;
    private boolean showToastAfterSave;
    private String fileName;
    private boolean customActionEnabled;

    /**
     * Sharing and the toast start on, close-after-save off, override id 0 and no file name;
     * customActionEnabled keeps Java's default false.
     */
    public PhotoEditorOptions() {
        sharingEnabled = true;
        closeAfterSave = false;
        saveButtonTextOverrideId = 0;
        showToastAfterSave = true;
        fileName = null;
    }

    private PhotoEditorOptions(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, each boolean as one byte
        // where nonzero means true; changing one order without the other shifts every later field.
        sharingEnabled = in.readByte() != 0;
        closeAfterSave = in.readByte() != 0;
        saveButtonTextOverrideId = in.readInt();
        showToastAfterSave = in.readByte() != 0;
        fileName = in.readString();
        customActionEnabled = in.readByte() != 0;
    }

    public boolean getCustomActionEnabled() {
        return customActionEnabled;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSaveButtonTextOverrideId() {
        return saveButtonTextOverrideId;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setCloseAfterSave(boolean closeAfterSave) {
        this.closeAfterSave = closeAfterSave;
    }

    public void setCustomActionEnabled(boolean customActionEnabled) {
        this.customActionEnabled = customActionEnabled;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSaveButtonTextOverrideId(int saveButtonTextOverrideId) {
        this.saveButtonTextOverrideId = saveButtonTextOverrideId;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    public void setShowToastAfterSave(boolean b) {
        showToastAfterSave = b;
    }

    public boolean shouldCloseAfterSave() {
        return closeAfterSave;
    }

    public boolean shouldShowToastAfterSave() {
        return showToastAfterSave;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(toByte(sharingEnabled));
        dest.writeByte(toByte(closeAfterSave));
        dest.writeInt(saveButtonTextOverrideId);
        dest.writeByte(toByte(showToastAfterSave));
        dest.writeString(fileName);
        dest.writeByte(toByte(customActionEnabled));
    }

    private byte toByte(boolean val) {
        // true becomes 1 and false becomes 0, matching the nonzero test in the Parcel constructor.
        return (byte) (val ? 1 : 0);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances; createFromParcel calls the
     * private constructor.
     */
    public static final Parcelable.Creator<PhotoEditorOptions> CREATOR = new Parcelable.Creator<PhotoEditorOptions>() {
        @Override
        public PhotoEditorOptions createFromParcel(Parcel source) {
            return new PhotoEditorOptions(source);
        }

        @Override
        public PhotoEditorOptions[] newArray(int size) {
            return new PhotoEditorOptions[size];
        }
    };

}
