/*
 * Holds one place's names and coordinates, filled either from a media item or from raw
 * coordinates, and measures distances in miles with a flat approximation. Latitude degrees are
 * scaled by a constant, and longitude degrees by a constant times the cosine of the mean latitude.
 * mHasGeoLocation says whether the coordinates mean anything, and distanceTo and isWithinRadius
 * combine the two axis distances.
 */
package com.altarel.IMP.medialibrary;

import java.io.Serializable;

/**
 * Location holds location-related information for single location.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mLocationName;
    private String mLocationCity;
    private String mLocationRegion;
    private String mLocationCountry;
    private double mLongitude;
    private double mLatitude;
    /**
     * False unless the source item had geo location or setCoordinates was called.
     */
    boolean mHasGeoLocation = false;

    public Location(MediaItem item) {
        // A virtual item is replaced by the first of its contained items before anything is read.
        if (item.isVirtual()) {
            VirtualMediaItem vi = (VirtualMediaItem)item;
            item = (MediaItem) vi.getItems().get(0);
        }


        // Names and coordinates are copied only with geo location; otherwise names stay null and
        // coordinates 0.
        mHasGeoLocation = item.hasGeoLocation();
        if (mHasGeoLocation) {
            setLocationName(item.getLocationName());
            setLocationCity(item.getLocationCity());
            setLocationRegion(item.getLocationRegion());
            setLocationCountry(item.getLocationCountry());
            setLongitude(item.getLongitude());
            setLatitude(item.getLatitude());
        }
    }

    /**
     * Marks geo location as present; all names stay null.
     */
    public Location(double longitude, double latitude) {
        this.setCoordinates(longitude, latitude);
    }

    // Distance in miles between two longitudes at the mean of the given latitudes.
    public static double longitudeDistance(double long1, double long2, double lat1, double lat2) {
        double longDelta = (long1 - long2);
        // Longitudes 10 and 9 at latitude 60 give 1 × 69.171 × cos(60°) = 34.5855 miles.
        double longitudeDist = longDelta * 69.171 * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        return (longitudeDist < 0) ? -longitudeDist : longitudeDist;
    }

    public static double latitudeDistance(double lat1, double lat2) {
        double latDelta = (lat1 - lat2);
        // A difference of one degree gives 68.686 miles, whatever the longitude.
        double latitudeDist = 68.686 * latDelta;
        return (latitudeDist < 0) ? -latitudeDist : latitudeDist;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setLocationName(String locationName) {
        this.mLocationName = locationName;
    }

    public String getLocationName(){
        return mLocationName;
    }

    public String getLocationRegion() {
        return mLocationRegion;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    @Override
    public String toString() {
        String s;
        if (hasGeoLocation()) {
            StringBuilder sb = new StringBuilder();
            if (mLocationName != null) {
                sb.append("Location name: ");
                sb.append(mLocationName);
            }
            if (mLocationCity != null) {
                sb.append(" Location city: ");
                sb.append(mLocationCity);
            }
            if (mLocationRegion != null) {
                sb.append(" Location region: ");
                sb.append(mLocationRegion);
            }
            if (mLocationCountry != null) {
                sb.append(" Location country: ");
                sb.append(mLocationCountry);
            }
            // Prints latitude first, then longitude.
            sb.append(" Lat/Long: ").append(mLatitude).append(",").append(mLongitude);
            s = sb.toString();
        }
        else {
            // Without geo location, only a name set through setLocationName can be shown.
            String name = getLocationName();
            if (name != null) {
                s = "Edited location name: " + name;
            }
            else {
                s = "Has no Geo location";
            }
        }

        return s;
    }

    public double distanceTo(Location other) {
        double latDist = latitudeDistance(mLatitude, other.getLatitude());
        double longDist = longitudeDistance(mLongitude, other.getLongitude(), mLatitude, other.getLatitude());
        // Combines the axis distances as a right triangle; 3 and 4 miles give 5.
        return Math.sqrt((latDist * latDist) + (longDist * longDist));
    }

    public void setCoordinates(double longitude, double latitude) {
        mHasGeoLocation = true;
        setLongitude(longitude);
        setLatitude(latitude);
    }

    public String getLocationCountry() {
        return mLocationCountry;
    }

    public void setLocationRegion(String locationRegion) {
        this.mLocationRegion = locationRegion;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public String getLocationCity() {
        return mLocationCity;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public void setLocationCountry(String locationCountry) {
        this.mLocationCountry = locationCountry;
    }

    public void setLocationCity(String locationCity) {
        this.mLocationCity = locationCity;
    }

    public boolean isWithin(Location location, double radius) {
        // A null argument, or either side lacking geo location, never counts as within.
        if (location == null || !location.hasGeoLocation() || !this.hasGeoLocation()) {
            return false;
        }
        return isWithinRadius(location.getLongitude(), location.getLatitude(), radius);
    }

    public boolean isWithinRadius(double longitude, double latitude, double radius) {
        // The latitude distance is checked first, so a point too far north or south is rejected
        // before the cosine is computed.
        double latitudeDistance = latitudeDistance(latitude, mLatitude);
        if (latitudeDistance <= radius) {
            double longitudeDistance = longitudeDistance(longitude, mLongitude, latitude, mLatitude);
            // Both axis distances must fit, and so must their combination inside the circle;
            // radius 10 with distances 6 and 8 gives 36 + 64 = 100, which is within.
            return longitudeDistance <= radius && (longitudeDistance * longitudeDistance + latitudeDistance * latitudeDistance) <= radius * radius;
        } else {
            // This branch runs only when latitudeDistance exceeds radius, so a zero latitude
            // distance here means a negative radius; identical coordinates then still count as
            // within.
            if(latitudeDistance == 0 && (longitude - mLongitude) == 0) {
                return true;
            }
        }

        return false;
    }
}
