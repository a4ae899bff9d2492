/*
 * Maps a sort option to a grouping type, and a type either to the media properties it reads or to
 * a concrete generator that splits a list into sections. sectionEntities is the entry point:
 * getSortType translates the option's numeric sort type, sectionEntitiesByType builds the matching
 * subclass, and its buildSections walks the list once. getSortProperties names the properties a
 * caller must load so the chosen generator has its inputs. An unmapped sort type gives an empty
 * property set and a null section list.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.ui.viewcontroller.MediaSortOption;

import java.util.List;

/**
 * Generic helper functionality for section generation.
 */
public abstract class SectionsGenerator {

    /**
     * Grouping kinds; each maps to one property set and one generator below.
     */
    public enum Type {
        FILE_SIZE, GENRE, TITLE, LOCATION, CREATED_DATE_LOCATION, ADDED_DATE_LOCATION, MOD_DATE_LOCATION
    }

    /**
     * A null option or an unmapped sort type yields an empty PropertySet, so the result is never
     * null.
     */
    public static PropertySet getSortProperties(MediaSortOption sortOption) {
        if (sortOption != null) {
            Type type = getSortType(sortOption);
            if (type != null) {
                return getPropertySetForType(type);
            }
        }

        return new PropertySet(0);
    }

    /**
     * Sort types 0, 1 and 3 to 7 are mapped and any other value returns null; sortOption must be
     * non-null here, unlike in getSortProperties.
     */
    public static Type getSortType(MediaSortOption sortOption) {
        switch (sortOption.getSortType()) {
            case 1: {
                return Type.ADDED_DATE_LOCATION;
            }
            case 0: {
                return Type.CREATED_DATE_LOCATION;
            }
            case 3: {
                return Type.TITLE;
            }
            case 7: {
                return Type.GENRE;
            }

            case 6: {
                return Type.MOD_DATE_LOCATION;
            }
            case 4: {
                return Type.LOCATION;
            }
            case 5: {
                return Type.FILE_SIZE;
            }
        }

        return null;
    }

    /**
     * Lists the properties each generator reads; LOCATION needs the location name plus both
     * release and insertion dates.
     */
    public static PropertySet getPropertySetForType(Type sortType) {
        PropertySet propSet = new PropertySet(4);
        switch (sortType) {
            case ADDED_DATE_LOCATION: {
                propSet.add(MediaEntity.PROPERTY_LOCATION_NAME);
                propSet.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            }
            case FILE_SIZE: {
                propSet.add(MediaItem.fileSize);
                break;
            }
            case CREATED_DATE_LOCATION: {
                propSet.add(MediaEntity.PROPERTY_LOCATION_NAME);
                propSet.add(MediaEntity.PROPERTY_RELEASE_DATE);
                break;
            }
            case GENRE: {
                propSet.add(MediaItem.artistId);
                break;
            }
            case LOCATION: {
                propSet.add(MediaEntity.PROPERTY_LOCATION_NAME);
                propSet.add(MediaEntity.PROPERTY_RELEASE_DATE);
                propSet.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            }
            case MOD_DATE_LOCATION: {
                propSet.add(MediaEntity.PROPERTY_LOCATION_NAME);
                propSet.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
                break;
            }
            case TITLE: {
                propSet.add(MediaEntity.PROPERTY_TITLE);
                break;
            }
            default: {
                new AssertionError();
            }
        }
        return propSet;
    }

    /**
     * Removes the last section if it holds no items.
     *
     * @param sections sections built by a generator
     */
    void removeEmptyLastSection(List<Section> sections) {
        // A lone section is kept even when empty, and only the last section is examined.
        if (sections.size() > 1) {
            int last = sections.size() - 1;
            if (sections.get(last).getCount() == 0) {
                sections.remove(last);
            }
        }
    }

    /**
     * Returns null for an unmapped sort type; otherwise a new generator is built for this single
     * call.
     */
    public static List<Section> sectionEntities(MediaSortOption sortOption,
                                                List<MediaEntity> mediaItems, Context context) {
        Type sortType = getSortType(sortOption);
        if (sortType != null) {
            return sectionEntitiesByType(sortType, mediaItems, context);
        }
        return null;
    }

    /**
     * Each call creates a fresh generator, so state such as the date generator's calendars is not
     * shared between calls; context is passed only to the file-size, location and title
     * generators.
     */
    public static List<Section> sectionEntitiesByType(Type sortType,
                                                      List<MediaEntity> mediaItems, Context context) {
        SectionsGenerator sectionsGenerator;
        switch (sortType) {
            case ADDED_DATE_LOCATION: {
                sectionsGenerator = new DateSectionsGenerator(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            }
            case FILE_SIZE: {
                sectionsGenerator = new FileSizeSectionsGenerator(context);
                break;
            }
            case CREATED_DATE_LOCATION: {
                sectionsGenerator = new DateSectionsGenerator(MediaEntity.PROPERTY_RELEASE_DATE);
                break;
            }
            case GENRE: {
                sectionsGenerator = new GenreSectionsGenerator();
                break;
            }
            case LOCATION: {
                sectionsGenerator = new LocationSectionsGenerator(context);
                break;
            }
            case MOD_DATE_LOCATION: {
                sectionsGenerator = new DateSectionsGenerator(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
                break;
            }
            case TITLE: {
                sectionsGenerator = new TitleSectionsGenerator(context);
                break;
            }
            default: {
                throw new AssertionError();
            }
        }

        // Generators group only adjacent items, so the list should already be ordered by the
        // matching property or one group is split into several sections.
        return sectionsGenerator.buildSections(mediaItems);
    }

    /**
     * Implementations read entities in list order; the date, file-size and genre generators cast
     * each one to MediaItem.
     */
    abstract List<Section> buildSections(List<MediaEntity> items);

}
