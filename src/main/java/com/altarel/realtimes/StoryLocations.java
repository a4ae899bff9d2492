package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Stores location information for a Story. It's primary data structure is a collection of all locations associated
 * with the Story. It also maintains a cached centroid updated on the fly every time a location is added.
 * In addition it keeps the first and a later differing place, city, region and country name, for quick access and
 * for determining if all locations share the same name.
 * @hide
 */
class StoryLocations {

    /**
     * @hide
     */
    class NamePair {

        /**
         * Holds the first name seen and the latest name differing from it; a third distinct name
         * overwrites the second.
         */
        private String primaryName = null;
        private String secondaryName = null;

        String getPrimaryName() {
            return primaryName;
        }

        public String getSecondaryName() {
            return secondaryName;
        }

        private void addName(String someName) {
            if (someName != null) {
                if (primaryName == null) {
                    primaryName  = someName;
                } else {
                    // we only store non repeated values
                    if (!primaryName.equals(someName)) {
                        secondaryName = someName;
                    }
                }
            }
        }
    }

    /**
     * Only locations with geo data are kept, and their names are recorded only then.
     */
    private List<Location> locationList = new ArrayList<Location>();
    boolean hasLocation = false;
    private double centroidLongitude = 0;
    private double centroidLatitude = 0;
    private double lastLongitude = 0;
    private double lastLatitude = 0;

    private NamePair placeNames = new NamePair();
    private NamePair cityNames = new NamePair();
    private NamePair regionNames = new NamePair();
    private NamePair countryNames = new NamePair();

    public StoryLocations() {
    }

    public void addItem(MediaItem m) {
        Location loc = m.getLocation();
        if (loc != null) {
            addLocation(loc);
        }
    }

    /**
     * @return distance between centroid and location
     */
    double distanceTo(Location location) {
        // Location is built as (longitude, latitude), the order its constructor is called with
        // throughout this class.
        Location centroidLoc = new Location(centroidLongitude, centroidLatitude);
        return location.distanceTo(centroidLoc);
    }

    public NamePair getCountryNames() {
        return countryNames;
    }

    public NamePair getPlaceNames() {
        return placeNames;
    }

    public NamePair getRegionNames() {
        return regionNames;
    }

    boolean hasAnyLocation() {
        return hasLocation;
    }
    public boolean hasPlaceName() {
        return placeNames.getPrimaryName() != null;
    }
    public int getLocationCount() {
        return locationList.size();
    }

    public NamePair getCityNames() {
        return cityNames;
    }

    /**
     * A location without geo data is dropped entirely, names included.
     */
    public void addLocation(Location location) {
        if (location.hasGeoLocation()) {
            locationList.add(location);

            placeNames.addName(location.getPlacename());
            cityNames.addName(location.getCity());
            regionNames.addName(location.getRegion());
            countryNames.addName(location.getCountry());

            updateCentroid(location.getLongitude(), location.getLatitude());
            hasLocation = true;
        }

    }

    /**
     * Checks if story contains specified place name
     * @return  true if specified place name matches the secondary place name, or the primary one when there is no secondary
     */
    public boolean containsPlaceName(String placeName) {
        if (placeName != null) {
            // With two distinct names, only the secondary matches; a primary-only story matches
            // its primary.
            if ((placeNames.getSecondaryName() != null
                    && placeNames.getSecondaryName().equals(placeName))) {
                // match
                return true;
            }
            if (placeNames.getSecondaryName() == null && placeNames.getPrimaryName() != null
                    && placeNames.getPrimaryName().equals(placeName)) {
                // match
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a media item is in the vicinity of the story
     * @param mediaItem item to check
     * @param radiusMiles radius
     * @return true if near
     */
    public boolean isNearItem(MediaItem mediaItem, double radiusMiles) {
        Location loc = mediaItem.getLocation();
        String placeName = loc != null ? loc.getPlacename() : null;

        boolean ret = containsPlaceName(placeName);
        if (!ret) {

            // no place match, so we'll use geo location distance
            if (loc != null && loc.hasGeoLocation() && hasAnyLocation()) {
                // Distance is measured from the last added location, not the centroid.
                ret = loc.inRadius(lastLongitude, lastLatitude, radiusMiles);
             } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Centroid of the locations added
     * @return location, null if no items.
     */
    public Location getCenter() {
        return hasLocation ? new Location(centroidLongitude, centroidLatitude) : null;
    }

    /**
     * Last location added
     * @return location, null if no items.
     */
    public Location getLastLocation() {
        // Null when no geo location was ever added.
        return getLocationCount() > 0 ? locationList.get(getLocationCount() - 1) : null;
    }

    /**
     * Returns a region compatible with a country
     * @param country country to match
     * @param strict true to search from the first location, false to search from the last one
     * @return region
     */
    public String getRegionForCountry(String country, boolean strict) {
        if (country == null) {
            return null;
        }

        String regionName = null;
        if (strict) {
            // just use the first one
            for (Location location : locationList) {
                String countryName = location.getCountry();
                if (countryName != null && countryName.equals(country)) {
                    regionName = location.getRegion();
                    if (regionName != null) {
                        break;
                    }
                }
            }
        } else {
            // iterate backwards
            ListIterator<Location> i = locationList.listIterator(locationList.size());
            while(i.hasPrevious()) {
                Location location = i.previous();
                String countryName = location.getCountry();
                if (countryName != null && countryName.equals(country)) {
                    regionName = location.getRegion();
                    if (regionName != null) {
                        break;
                    }
                }
            }
        }
        return regionName;
    }


    /**
     * Incrementally updates the location of the story's centroid. It considers the previous
     * centroid represents all locations except the one just added.
     *
     * @param longitude
     * @param latitude
     */
    private void updateCentroid(double longitude, double latitude) {
        // The new location is already in the list, so count includes it. Example: centroid 10, new
        // 16, count 3 gives 10*2/3+16/3 = 12.
        int count = getLocationCount();
        // For count 1 the old centroid gets weight 0, so it becomes the first location exactly.
        if (count != 0) {
            // re-weight the previous centroid
            centroidLongitude = centroidLongitude * ((double) (count - 1) / count) + longitude / count;
            centroidLatitude = centroidLatitude * ((double) (count - 1) / count) + latitude / count;
        }
        this.lastLongitude = longitude;
        this.lastLatitude = latitude;
    }

}
