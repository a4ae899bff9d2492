/*
 * Holds a whole story (identifier, title, type, scenes, media items, theme and template data) and
 * converts it to and from bytes with a versioned layout. writeObject always writes version 5
 * followed by the full chain of fields; readObject picks a reader by version, and each reader
 * first calls the reader for the version before it, then reads the fields its own version added.
 * toByteArray and the byte[] constructor call these methods directly on streams they create, while
 * Java serialization calls them when a StoryProxy is nested in another stream.
 */
package com.altarel.realtimes.sdksupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import com.altarel.realtimes.internal.StreamCodecs;

public class StoryProxy implements Serializable {
    private String mIdentifier;
    private int mStoryType;
    private List<SceneProxy> mScenes;
    private List<MediaItemProxy> mMediaItems;
    private ThemeProxy mTheme;
    private String mTitle;
    /**
     * Written from version 2 on; version-1 streams leave it false.
     */
    private boolean mTitleIsAutoDateBased;
    private int generationType;
    private String templateName;


    /**
     * Not set by either constructor; only setTemplateTitle and version-5 reads fill it.
     */
    private String templateTitle;

    private static final long serialVersionUID = 1L;

    /**
     * Used by the byte[] constructor, which then fills fields from the stream.
     */
    private StoryProxy() {
    }

    public StoryProxy(String identifier, ThemeProxy theme, String title,
                      boolean titleIsAutoDateBased, int storyType, int generationType,
                      String templateName,
                      List<SceneProxy> scenes, List<MediaItemProxy> mediaItems) {
        mIdentifier = identifier;
        mTitle = title;
        mTitleIsAutoDateBased = titleIsAutoDateBased;
        mStoryType = storyType;
        this.generationType = generationType;
        this.templateName = templateName;
        mScenes = scenes;
        mMediaItems = mediaItems;
        mTheme = theme;
    }

    // ===========================================================
    // Serialization
    // ===========================================================
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int version = ois.readInt();
        // Each case reads the layout of that version, and fields added later keep their defaults;
        // for example version 3 runs readBaseFields, then the title flag, then generationType,
        // leaving templateName and templateTitle null. Any value other than 1 to 4, including 5,
        // is read as the full version-5 layout.
        switch (version) {
            case 1:
                readBaseFields(ois); // Version 1 just used base fields
                break;
            case 2:
                readTitleFlag(ois); // Version 2 added title flag
                break;
            case 3:
                readGenerationType(ois); //Version 3 added generation type
                break;
            case 4:
                readTemplateName(ois); //Version 4 added template name
                break;
            default:
                readTemplateTitle(ois);
                break;
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Readers rely on this number to choose how many fields follow, so any change to the
        // written layout needs a new number and a readObject case that keeps the previous layout
        // readable.
        oos.writeInt(5); // version = 5
        writeTemplateTitle(oos); // Version 5 added template title
    }

    // ===========================================================
    // Getters/Setters
    // ===========================================================
    public int getGenerationType() {
        return generationType;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public List<MediaItemProxy> getMediaItems() {
        return mMediaItems;
    }

    public List<SceneProxy> getScenes() {
        return mScenes;
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream header from this constructor comes first, then the version int and fields
        // from writeObject rather than a regular serialized StoryProxy object, so these bytes are
        // read back by the byte[] constructor and not by a plain readObject call.
        ObjectOutputStream objectOutput = new ObjectOutputStream(baos);

        writeObject(objectOutput);
        baos.close();
        // Closing objectOutput flushes its buffered data into baos; closing baos before it has no
        // effect on a ByteArrayOutputStream, so the copied contents are complete.
        objectOutput.close();
        return baos.toByteArray();
    }

    public int getStoryType() {
        return mStoryType;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public ThemeProxy getTheme() {
        return mTheme;
    }

    public String getTitle() {
        return mTitle;
    }

    // Instantiation via deserialization constructor
    public StoryProxy(byte[] bytes) throws ClassNotFoundException, IOException {
        this();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream objectInput = new ObjectInputStream(bais);

        readObject(objectInput);
    }

    // ===========================================================
    // Private methods
    // ===========================================================
    private void readBaseFields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Identifier and title go through the StreamCodecs nullable-string helpers, while the
        // scene list, media item list and theme are written as objects inside the same stream.
        mIdentifier = StreamCodecs.readNullableString(ois);
        mTitle = StreamCodecs.readNullableString(ois);
        mStoryType = ois.readInt();
        mScenes = (List<SceneProxy>) ois.readObject();
        mMediaItems = (List<MediaItemProxy>) ois.readObject();
        mTheme = (ThemeProxy) ois.readObject();
    }

    private void readGenerationType(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readTitleFlag(ois); // Version 3 fields
        generationType = ois.readInt();
    }

    private void readTemplateName(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readGenerationType(ois); //Version 4 fields
        templateName = (String) ois.readObject();
    }

    private void readTemplateTitle(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readTemplateName(ois); // Version 5 fields
        templateTitle = (String) ois.readObject();
    }

    private void readTitleFlag(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readBaseFields(ois); // Version 2 fields
        mTitleIsAutoDateBased = ois.readBoolean();
    }

    /**
     * Write order here must mirror readBaseFields exactly, since each later write method appends
     * its field after those of the previous version.
     */
    private void writeBaseFields(ObjectOutputStream oos) throws IOException {
        StreamCodecs.writeNullableString(oos, mIdentifier);
        StreamCodecs.writeNullableString(oos, mTitle);
        oos.writeInt(mStoryType);
        oos.writeObject(mScenes);
        oos.writeObject(mMediaItems);
        oos.writeObject(mTheme);
    }

    private void writeGenerationType(ObjectOutputStream oos) throws IOException {
        writeTitleFlag(oos); // Version 3 fields
        oos.writeInt(generationType);
    }

    private void writeTemplateName(ObjectOutputStream oos) throws IOException {
        writeGenerationType(oos); //Version 4 fields
        oos.writeObject(templateName);
    }

    private void writeTemplateTitle(ObjectOutputStream oos) throws IOException {
        writeTemplateName(oos); // Version 5 fields
        oos.writeObject(templateTitle);
    }

    private void writeTitleFlag(ObjectOutputStream oos) throws IOException {
        writeBaseFields(oos); // Version 2 fields
        oos.writeBoolean(mTitleIsAutoDateBased);
    }

    public void setTemplateTitle(String templateTitle) {

        this.templateTitle = templateTitle;

    }
}
