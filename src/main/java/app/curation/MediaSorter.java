package app.curation;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MediaSorter {
    /**
     * Sort by date, ties are broken using the global persistent ID
     */
    public static <T extends MediaEntity2> void sortByDate(List<T> list) {
        
        // A null list is left as is.
        if (list == null) {
            return;
        }
        
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                
                final Date date1 = getDate(o1);
                final Date date2 = getDate(o2);
                
                // Reference equality is correct only when both are null or the same object; equal
                // dates in different objects go to the later branch.
                if (date1 == date2) {
                    // Same date object or both dates are null
                    // Try to break ties with persistent ID
                    final String pid1 = getPersistentId(o1);
                    final String pid2 = getPersistentId(o2);
                    
                    if (pid1 != null && pid2 != null) {
                        // Persistent IDs compare in reverse so ties follow the same descending
                        // order as dates.
                        return pid2.compareTo(pid1);
                    } else if (pid1 != null) {
                        return 1;
                    } else {
                        // When both IDs are null this returns -1 either way round, which breaks
                        // comparator symmetry.
                        return -1;
                    }
                    
                } else if (date1 == null || date2 == null) {
                    // A missing date sorts first
                    if (date1 == null) {
                        // A missing date sorts ahead of every dated entity.
                        return -1;
                    }
                    
                    return 1;
                    
                } else {
                    // This returns later dates first.
                    int byCreationDate = date2.compareTo(date1);
                    
                    if (byCreationDate == 0) {
                        // Let's check the persistent ID
                        final String pid1 = getPersistentId(o1);
                        final String pid2 = getPersistentId(o2);
                        if (pid1 != null && pid2 != null) {
                            return pid2.compareTo(pid1);
                        } else if (pid1 != null) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return byCreationDate;
                    }
                }
            }
        });
    }
    
    /**
     * Get the date of {@param mediaEntity}
     *
     * @param mediaEntity
     * @param <T> whose subclasses may have distinct date sources
     * @return the appropriate date for between subclasses. Null if no such date exists
     */
    public static <T extends MediaEntity2> Date getDate(T mediaEntity) {
        
        // Only groups and items have a release date; any other subtype yields null.
        final Date date;
        
        if (mediaEntity != null) {
            if (mediaEntity instanceof MediaItemGroup) {
                date = (Date) ((MediaItemGroup) mediaEntity).getReleaseDate();
            } else if (mediaEntity instanceof MediaItem) {
                date = (Date) ((MediaItem) mediaEntity).getReleaseDate();
            } else {
                date = null;
            }
        } else {
            date = null;
        }
        
        return date;
    }
    
    public static <T extends MediaEntity2> String  getPersistentId(T mediaEntity) {
        final String persistentId;
        
        if (mediaEntity != null && mediaEntity instanceof MediaEntity) {
            // Entities that are not MediaEntity have no persistent ID and return null.
            persistentId = ((MediaEntity) mediaEntity).getGlobalPersistentID();
        } else {
            persistentId = null;
        }
        
        return persistentId;
    }
}
