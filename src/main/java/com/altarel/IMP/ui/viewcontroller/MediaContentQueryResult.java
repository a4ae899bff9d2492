package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.util.IntPair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds a flat list of entities, optionally grouped into sections whose index and count address
 * ranges of that list. Without sections, the result behaves as one implicit section 0 holding
 * every entity.
 */
public final class MediaContentQueryResult {

    /**
     * The entities.
     */
    private List<MediaEntity> entities;

    /**
     * The sections.
     */
    private List<Section> sections;

    /**
     * The total number of entities.
     */
    private int totalCount;

    /**
     * Creates an instance of MediaContentQueryResult.
     */
    public MediaContentQueryResult() {
        this(null, null);
    }

    /**
     * Gets the total count of entities.
     *
     * @return the total count.
     */
    public int getTotalCount() {
        return this.totalCount;
    }

    /**
     * Gets the number of sections.
     *
     * @return the number of sections.
     */
    public int getSectionCount() {
        List<Section> sections = this.sections;
        // Reports 1 when unsectioned, so callers always see at least the implicit section 0, even
        // when the entity list is empty.
        return (sections != null ? sections.size() : 1);
    }

    /**
     * Determines if the array of entities is empty.
     *
     * @return true if the array is empty; otherwise, false.
     */
    public boolean isEmpty() {
        return this.entities.isEmpty();
    }

    /**
     * Determines if the result is divided into sections.
     *
     * @return true if sections are set; otherwise, false.
     */
    public boolean hasSections() {
        return (this.sections != null);
    }

    /**
     * Creates an instance of MediaContentQueryResult.
     *
     * @param entities the entities.
     * @param sections the sections.
     */
    public MediaContentQueryResult(List<MediaEntity> entities, List<Section> sections) {
        // A null entity list becomes an empty one, so isEmpty and the lookups never need a null
        // check.
        if (entities == null)
            entities = new ArrayList<>();

        this.entities = entities;
        this.sections = sections;

        int count = 0;
        // With sections, the total is the sum of the section counts, not the list size. For
        // example, sections counting 3 and 4 give 7, even if the list holds more or fewer
        // entities.
        if (sections != null) {
            for (Section section : sections)
                count += section.getCount();
        }
        else
            count = entities.size();

        this.totalCount = count;
    }

    /**
     * Gets the entity at the given index.
     *
     * @param section the section number.
     * @param item the item number.
     * @return the entity.
     */
    public MediaEntity getEntity(int section, int item) {
        // Turns a section-relative item into a flat index by adding the section's start index. For
        // example, section index 10 and item 2 read entity 12.
        if (this.sections != null)
            item += this.sections.get(section).getIndex();
        else if (section != 0)
            throw new ArrayIndexOutOfBoundsException(section);

        return entities.get(item);
    }

    /**
     * Gets the item count for a specific section.
     *
     * @param section the section.
     * @return the item count.
     */
    public int getItemCount(int section) {
        if (this.sections != null)
            return this.sections.get(section).getCount();
        else if (section != 0)
            throw new ArrayIndexOutOfBoundsException(section);

        return entities.size();
    }

    /**
     * Gets the section header.
     *
     * @param section the section.
     * @return the section header (if applicable).
     */
    public Section getSection(int section) {
        // Unsectioned results return null for section 0, since there is no header object for it.
        Section sectionObj = null;

        if (this.sections != null)
            sectionObj = this.sections.get(section);
        else if (section != 0)
            throw new ArrayIndexOutOfBoundsException(section);

        return sectionObj;
    }

    /**
     * Gets the entities array for a specific section.
     *
     * @param section the section.
     * @return the entities.
     */
    public List<MediaEntity> getSectionEntities(int section) {
        List<MediaEntity> entities;

        // Builds a new list from the section's range. The unsectioned branch also copies, so the
        // caller may change the returned list freely.
        if (this.sections != null) {
            int itemCount = this.sections.get(section).getCount();
            entities = new ArrayList<>(itemCount);

            for (int item = 0; item < itemCount; item++)
                entities.add(this.getEntity(section, item));
        }
        else if (section == 0)
            entities = new ArrayList<>(this.entities);
        else
            throw new ArrayIndexOutOfBoundsException(section);

        return entities;
    }

    /**
     * Gets the index path of the section closest to the given release date.
     *
     * @param releaseDate the release date.
     * @return the index path; null if no item is at or before the given release date.
     */
    public IntPair findIndexPath(java.util.Date releaseDate) {
        if (releaseDate == null)
            return null;

        // -1 means nothing was found and becomes a null return.
        int section = -1;

        if (this.sections != null) {
            Date lastDate = null;
            int lastSection = -1;
            int sectionCount = this.sections.size();

            sectionLoop:
            for (int i = 0; i < sectionCount; i++) {
                int itemCount = this.sections.get(i).getCount();

                for (int j = 0; j < itemCount; j++) {
                    Date rd = getEntity(i, j).getReleaseDate();

                    // The scan stops at the first entity dated at or before the target. This
                    // assumes entities run from newest to oldest.
                    if (rd != null && (rd.equals(releaseDate) || rd.before(releaseDate))) {
                        // With no earlier dated entity, lastTimestamp is 0 and section i is kept.
                        long lastTimestamp = (lastDate != null ? lastDate.getTime() : 0);
                        long rdTimestamp = rd.getTime();
                        long utcTimestamp = releaseDate.getTime();

                        // Keeps section i when the match is closer to the target than the previous
                        // entity is; otherwise it picks the previous entity's section. For example, a
                        // target at 100, a match at 90 and a previous entity at 120 gives 10 < 20,
                        // so section i is kept.
                        section = (lastDate == null || (utcTimestamp - rdTimestamp) < (lastTimestamp - utcTimestamp) ? i : lastSection);

                        break sectionLoop;
                    }

                    lastDate = rd;
                    lastSection = i;
                }
            }
        }
        else
            section = 0;

        return (section == -1 ? null : new IntPair(section, -1));
    }

    /**
     * Finds the provided entity.
     *
     * @return the entity.
     */
    public MediaEntity findEntity(MediaEntity matchEntity) {
        String matchGlobalUUID = matchEntity.getGlobalPersistentID();
        String matchLocalUUID = matchEntity.getPersistentID();

        // Tries identity first, then the global ID. The local ID is compared only when both
        // entities lack a global ID.
        for (MediaEntity entity : this.entities) {
            if (entity == matchEntity)
                return entity;

            String globalUUID = entity.getGlobalPersistentID();
            if (globalUUID != null) {
                if (globalUUID.equals(matchGlobalUUID)) {
                    return entity;
                }
            }
            else if (matchGlobalUUID == null) {
                String localUUID = entity.getPersistentID();
                if (localUUID != null && localUUID.equals(matchLocalUUID))
                    return entity;
            }
        }

        return null;
    }

}
