package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.LocationProxy;

import java.io.Serializable;

/**
 * Represents a point that can optional have coordinates associated with it. The
 * coordinates expressed in decimal degree format.
 * 
 */

public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mPlaceName;
    private double mLongitude;
    private double mLatitude;

    boolean mHasGeoLocation = true;

    private String mCountry = null;
    private String mRegion = null;
    private String mCity = null;

    /**
     * Create Location with specified longitude and latitude. Longitude should
     * be withing the range [-180, 180] and Latitude must be within the range
     * [-90, 90]
     * 
     * @param longitude
     * @param latitude
     */
    public Location(double longitude, double latitude) {
        // Bounds are inclusive; NaN passes both checks.
        if (longitude < -180 || longitude > 180)
            throw new java.lang.IllegalArgumentException(
                    "Longitude must be withing range [-180, 180]");

        if (latitude < -90 || latitude > 90)
            throw new java.lang.IllegalArgumentException(
                    "Latitude must be within range [-90, 90]");

        mLongitude = longitude;
        mLatitude = latitude;
    }

    /**
     * Create Location with specified longitude, latitude and place information.
     * Longitude should be withing the range [-180, 180] and Latitude must be
     * within the range [-90, 90]
     * 
     * @param longitude
     * @param latitude
     * @param country
     * @param region
     * @param city
     * @param placename
     */
    public Location(double longitude, double latitude, String country,
            String region, String city, String placename) {

        if (longitude < -180 || longitude > 180)
            throw new java.lang.IllegalArgumentException(
                    "Longitude must be withing range [-180, 180]");

        if (latitude < -90 || latitude > 90)
            throw new java.lang.IllegalArgumentException(
                    "Latitude must be within range [-90, 90]");

        mPlaceName = placename;
        mLongitude = longitude;
        mLatitude = latitude;
        mCountry = country;
        mRegion = region;
        mCity = city;
    }

    /**
     * Calculates a donimant distance between two longitude points
     * 
     * @param longitude1
     * @param longitude2 @param latitude1 @param latitude2 @return in statute
     *            miles
     */
    static double longitudeDistance(double longitude1, double longitude2,
            double latitude1, double latitude2) {
        // Miles per degree of longitude at the equator. It is scaled by the cosine of the mean
        // latitude, so at 60 degrees one degree is about 34.6 miles.
        final double milesAtODegrees = 69.171;
        final double midLatitude = (latitude1 + latitude2) / 2.0;
        final double conversionFactor = Math.cos(Math.toRadians(midLatitude));
        double distInMiles = milesAtODegrees
                * (longitude1 - longitude2)
                * conversionFactor;
        // Returns an absolute value, so the argument order does not matter.
        return (distInMiles >= 0) ? distInMiles : -distInMiles;
    }

    /**
     * Calculates a donimant distance between two latitude points
     */
    static double latitudeDistance(double from, double to) {
        // Fixed miles per degree of latitude, so 0.5 degrees is about 34.3 miles.
        final double milesPerDegree = 68.686;
        double distInMiles = milesPerDegree * (from - to);
        return (distInMiles >= 0) ? distInMiles : -distInMiles;
    }

    /**
     * Sets longitude and latitude for the location.
     * 
     * @param longitude
     * @param latitude
     */
    void setCoordinates(double longitude, double latitude) {
        // Does not range-check, unlike the constructors.
        mHasGeoLocation = true;
        mLongitude = longitude;
        mLatitude = latitude;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof Location) {
            Location location = (Location) o;
            // Only coordinates take part in equality; place names are ignored. Double.compare
            // treats 0.0 and -0.0 as unequal.
            return (Double.compare(mLongitude, location.mLongitude) == 0
                    && Double.compare(mLatitude, location.mLatitude) == 0);
        }
        return false;
    }

    /**
     * Return the optional reverse geo-coded city information if set
     * 
     * @return city name if set, null otherwise
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Return the optional reverse geo-coded country information if set
     * 
     * @return country name if set, null otherwise
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Return decimal format latitude
     * 
     * @return
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Return decimal format longitude
     * 
     * @return
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Get the name of this place
     * 
     * @return Name of the place
     */
    public String getPlacename() {
        return mPlaceName;
    }

    /**
     * Return the optional reverse geo-coded region information if set
     * 
     * @return region name if set, null otherwise
     */
    public String getRegion() {
        return mRegion;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Must use the same fields as equals so that equal locations hash alike.
        result += hashDouble(mLongitude);
        result = 31 * result + hashDouble(mLatitude);
        return result;
    }

    /**
     * Check if the given longitude/latitude are in the given radius, can be for
     * now compute in miles
     * 
     * @param longitude
     * @param latitude
     * @param radiousMiles
     * @return true if the longitude/latitude inside the radiousMiles
     */
    public boolean inRadius(double longitude, double latitude,
            double radiousMiles) {

        double latDistance = latitudeDistance(latitude, mLatitude);

        // Checks each axis first as a cheap rejection before the squared-distance test.
        if (latDistance <= radiousMiles) {

            double longDistance = 0;

            longDistance = longitudeDistance(longitude, mLongitude, latitude,
                    mLatitude);

            if (longDistance <= radiousMiles) {

                double distance = longDistance * longDistance + latDistance
                        * latDistance;

                // Compares squares to avoid sqrt. Example: 3 and 4 miles give 25, which is inside
                // a 5-mile radius.
                return (distance <= radiousMiles * radiousMiles);
            }
        } else {
            // Both of the location on the same line
            if ((latDistance == 0) && ((longitude - mLongitude) == 0))
                return true;
        }

        return false;
    }

    /**
     * Set the city information
     * 
     * @param mCity
     *            the city to set
     */
    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    /**
     * Set the country information
     * 
     * @param mCountry
     *            the country to set
     */
    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    /**
     * Set the placename information
     * 
     * @param placename
     *            Name of this place
     */
    public void setPlacename(String placename) {
        mPlaceName = placename;
    }

    /**
     * Set the region information
     * 
     * @param mRegion
     *            the region to set
     */
    public void setRegion(String mRegion) {
        this.mRegion = mRegion;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("Location = {\n");
        builder.append("   latitude = " + mLatitude + ";\n");
        builder.append("   longitude = " + mLongitude + ";\n");
        builder.append("   country = \"" + mCountry + "\";\n");
        builder.append("   region = \"" + mRegion + "\";\n");
        builder.append("   city = \"" + mCity + "\";\n");
        builder.append("   placename = \"" + mPlaceName + "\";\n");
        builder.append("}");

        return builder.toString();
    }

    /**
     * Returns the distance in miles between two different location points.
     * 
     * @param location
     *            the other location point
     * @return distance to the point provided.
     */
    double distanceTo(Location location) {
        double latDistance = latitudeDistance(mLatitude, location.getLatitude());
        double longDistance = longitudeDistance(mLongitude,
                location.getLongitude(), mLatitude, location.getLatitude());

        // Flat approximation, good for short distances only; it ignores wrap-around at plus or
        // minus 180 longitude.
        return Math.sqrt(latDistance * latDistance + longDistance
                * longDistance);
    }

    boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    boolean isWithinRadius(Location location, double milesRadius) {
        if ((location != null) && location.hasGeoLocation()
                && this.hasGeoLocation()) {
            return (inRadius(location.getLongitude(), location.getLatitude(),
                    milesRadius));
        }
        return false;
    }

    private int hashDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        // Same folding as Double.hashCode.
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * Creates a location from its proxy form.
     * 
     * @param locationProxy
     * @return the location, or null if the proxy is null
     */
    static Location fromProxy(LocationProxy locationProxy) {
        if (locationProxy == null)
            return null;

        // Proxy coordinates go through the range check and may throw.
        Location l = new Location(locationProxy.getLongitude(),
                locationProxy.getLatitude());

        l.mCountry = locationProxy.getCountry();
        l.mRegion = locationProxy.getRegion();
        l.mCity = locationProxy.getCity();
        l.mPlaceName = locationProxy.getPlacename();

        return l;
    }

    /**
     * @return proxy holding this location's state
     */
    LocationProxy toProxy() {
        return new LocationProxy(mLongitude, mLatitude, mCountry, mRegion,
                mCity, mPlaceName);
    }

}
