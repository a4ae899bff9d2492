/*
 * Accumulates media item locations for a group. Items with coordinates become stored Location
 * entries that feed the name sets, a running mean center and the last-added point. Items without
 * coordinates contribute only their location name. matchesItem and findNearbyLocation test new
 * items against those names and points. Each DistinctNames keeps at most two distinct names.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Locations {
    private List<Location> mLocations = new ArrayList<Location>();
    /**
     * Set only by addLocation, so items that contribute just a name leave it false.
     */
    boolean mHasLocations = false;

    /**
     * Running mean of stored coordinates; it equals the first point after one add, because the old
     * value is weighted by (1 - 1) / 1 = 0.
     */
    private double mCenterLongitude = 0.0;
    private double mCenterLatitude = 0.0;

    /**
     * Coordinates of the most recently stored location, used by matchesItem.
     */
    private double mLastLongitude = 0.0;
    private double mLastLatitude = 0.0;

    private DistinctNames mLocationNames = new DistinctNames();
    private DistinctNames mCities = new DistinctNames();
    private DistinctNames mRegions = new DistinctNames();
    private DistinctNames mCountries = new DistinctNames();

    public void addItem(MediaItem item) {
        final Location itemLocation = new Location(item);
        // No Location is stored here, so the count, center and other name sets stay unchanged.
        if (!itemLocation.hasGeoLocation()) {
            String locationName = item.getLocationName();
            mLocationNames.addName(locationName);
        }
        else {
            addLocation(itemLocation);
        }
    }

    public double distanceFromCenter(Location location) {
        // Before any location is stored, the center is 0,0.
        Location centerLocation = new Location(mCenterLongitude, mCenterLatitude);
        return location.distanceTo(centerLocation);
    }


    public DistinctNames getLocationNames() {
        return mLocationNames;
    }

    public DistinctNames getRegions() {
        return mRegions;
    }

    boolean hasLocations() {
        return mHasLocations;
    }

    public boolean hasLocationName() {
        // True once any non-null name has been added, either from geo locations or from name-only
        // items.
        return mLocationNames.getFirstName() != null;
    }

    public int getLocationCount() {
        return mLocations.size();
    }

    public DistinctNames getCountries() {
        return mCountries;
    }

    public void addLocation(Location location) {
        if (location.hasGeoLocation()) {
            mLocations.add(location);

            mLocationNames.addName(location.getLocationName());
            mCities.addName(location.getLocationCity());
            mRegions.addName(location.getLocationRegion());
            mCountries.addName(location.getLocationCountry());

            updateCenter(location.getLongitude(), location.getLatitude());

            mHasLocations = true;
        }
    }

    public Location findNearbyLocation(Location location, double radius) {
        // Returns the first stored location, in insertion order, that lies within radius and has a
        // name.
        if (!location.hasGeoLocation() || !hasLocations()) {
            return null;
        }

        for (Location l : mLocations) {
            if (location.isWithin(l, radius) && l.getLocationName() != null) {
                return l;
            }
        }

        return null;
    }

    public boolean containsName(String name) {
        if (name != null) {
            // When two distinct names are held only the second is compared; after names A then B,
            // "B" matches and "A" does not.
            if (mLocationNames.getSecondName() != null && mLocationNames.getSecondName().equals(name)) {
                return true;
            }

            if (mLocationNames.getSecondName() == null && mLocationNames.getFirstName() != null && mLocationNames.getFirstName().equals(name)) {
                return true;
            }

        }

        return false;
    }

    public boolean matchesItem(MediaItem item, double radius) {
        // The name is tested first; coordinates are used only when the name does not match.
        boolean match = containsName(item.getLocationName());

        if (!match) {
            Location itemLocation = new Location(item);
            if (itemLocation.hasGeoLocation() && hasLocations()) {
                // The item is compared with the last stored point, not with the running center.
                match = itemLocation.isWithinRadius(mLastLongitude, mLastLatitude, radius);
            }
        }

        return match;
    }

    public DistinctNames getCities() {
        return mCities;
    }

    /* Returns the region of the first or last (as chosen by the second parameter) location in the named country that has one. */
    public String getRegionForCountry(String country, boolean chooseFirst) {
        String region = null;

        if (country == null) {
            return region;
        }

        // Each match overwrites region, and the loop stops at the first non-null one, so a country
        // whose matches have no region yields null.
        if (chooseFirst) {
            for (Location l : mLocations) {
                String locCountry = l.getLocationCountry();
                if (locCountry != null && locCountry.equals(country)) {
                    region = l.getLocationRegion();
                    if (region != null) {
                        break;
                    }
                }
            }
        } else {
            // The iterator starts after the last element, so previous() walks from the newest
            // location back.
            ListIterator<Location> li =  mLocations.listIterator(mLocations.size());

            while(li.hasPrevious()){
                Location l = li.previous();
                String locCountry = l.getLocationCountry();
                if (locCountry != null && locCountry.equals(country)) {
                        region = l.getLocationRegion();
                    if (region != null) {
                        break;
                    }
                }
            }
        }

        return region;
    }

    private void updateCenter(double longitude, double latitude) {
        // addLocation appends before calling, so count already includes the new point.
        int count = getLocationCount();

        if (count != 0) {
            // Incremental mean: a center of 10 from one point, plus 20 with count 2, gives 10 ×
            // 0.5 + 20 / 2 = 15.
            mCenterLongitude = mCenterLongitude * ((double)(count - 1) / (double)count) + longitude/count;
            mCenterLatitude = mCenterLatitude * ((double)(count - 1) / (double)count) + latitude/count;
        }

        mLastLongitude = longitude;
        mLastLatitude = latitude;
    }


    /**
     * Keeps the first non-null name ever added and, in the second slot, the most recent name that
     * differs from the names already held.
     */
    public class DistinctNames {
        private String mFirstName = null;
        private String mSecondName = null;

        public String getFirstName() {
            return mFirstName;
        }

        public String getSecondName() {
            return mSecondName;
        }

        /**
         * Adding A, B, A, C leaves A first and C second; adding A, A leaves the second slot null.
         */
        private void addName(final String name) {
            if (name != null) {
                if (mFirstName == null) {
                    mFirstName = name;
                }
                else if (mSecondName == null) {
                    // A repeat of the first name keeps the second slot empty.
                    mSecondName = !mFirstName.equals(name) ? name : null;
                }
                else {
                    // A repeat of either held name changes nothing.
                    if (!mSecondName.equals(name) && !mFirstName.equals(name)) {
                        mSecondName = name;
                    }
                }
            }
        }
    }
}
