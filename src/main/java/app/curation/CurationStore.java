/*
 * Persistence contract that loads and saves the curation item list kept under one playlist id.
 */
package app.curation;

import java.util.List;

public interface CurationStore {
    public List<CurationItem> loadItems(String playlistId);

    public void saveItems(String playlistId, List<CurationItem> items);

}
