package com.gallavio.client.source.media2;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.storage.Table;

import java.util.List;

public class MusicSource extends SortedMediaSource {

    public MusicSource(Table table, BaseSyncSource sourceConfig, Controller controller) {

        // The ordering is null, so getOrdering returns null. orderClause is overridden so that
        // directionSuffix is never reached with it.
        super(table, sourceConfig, controller, null);
    }

    public static OrderingCriterion byTrackTitle(){
        // Empty titles fall back to the name. The result ends in "ASC", so no further suffix is
        // appended; for example "COALESCE(NULLIF(trackTitle,''),name)COLLATE NOCASE ASC".
        StringBuffer orderByCriteria = new StringBuffer()
                .append("COALESCE(")
                .append("NULLIF(")
                .append("trackTitle")
                .append(","+"''")
                .append("),")
                .append("name")
                .append(")")
                .append("COLLATE NOCASE ASC");
        return new OrderingCriterion(orderByCriteria.toString());
    }

    /**
     * Handles the music-specific filter options (album, title, artist, genre).
     *
     * @param filterSelectedType   the filter option to apply
     * @param filterValue a string containing the value to search for
     */
    @Override
    protected void applyAttrFilter(String filterSelectedType, String filterValue) {


        switch (filterSelectedType) {
            case "MUSIC_ALBUM":
                // These LIKE parts have no ESCAPE clause, yet buildFilter has escaped the value,
                // so a backslash added by escaping is matched literally.
                whereParts.put("trackAlbum", " LIKE ?");
                whereArgs.add("%" + filterValue + "%");
                break;

            case "MUSIC_TITLE":
                whereParts.put("trackTitle", " LIKE ?");
                whereArgs.add("%" + filterValue + "%");
                break;

            case "MUSIC_ARTIST":
                whereParts.put("trackArtist", " LIKE ?");
                whereArgs.add("%" + filterValue + "%");
                break;

            case "MUSIC_GENRE":
                whereParts.put("trackGenre", " LIKE ?");
                whereArgs.add("%" + filterValue + "%");
                break;


        }

    }



    /**
     * Builds the ORDER BY clause, sorting by track title (or by name when the title is empty)
     * case-insensitively in ascending order, then by guid/id in descending order.
     *
     * @return The order by clause as a string.
     */
    @Override
    public String orderClause() {
        return new StringBuffer()
                .append(byTrackTitle().getField())
                .append(",")
                .append("COALESCE(CAST(").append("guid").append(" AS INTEGER),")
                .append("id").append(")")
                .append(" DESC").toString();

    }

    /**
     * Adds the music filter options (album, title, artist and genre) to the list.
     *
     * @param model The list to which the filter options will be added.
     */
    @Override
    public void addExtraOptions(List<String> model) {

        model.add("MUSIC_ALBUM");
        model.add("MUSIC_TITLE");
        model.add("MUSIC_ARTIST");
        model.add("MUSIC_GENRE");

    }
}
