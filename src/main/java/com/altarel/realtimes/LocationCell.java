/*
 * Keeps a latitude/longitude bounding box that grows to cover every geolocated point added to it,
 * along with the points themselves, a population count of accepted points and a visit count.
 * addLocation widens mMin and mMax. isNear tests whether the box would still span at most 45 miles
 * on each axis after taking in a new point. getCenter gives the midpoint of the box. Bounds exist
 * only after the first geolocated point is added, so isNear, getCenter and toString expect at
 * least one such point.
 */
package com.altarel.realtimes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A rectangular cell bounded by a minimum and a maximum location.
 */

class LocationCell  implements Serializable {

    private static final long serialVersionUID = 1L;
	/**
	 * Starts at 1 in the no-argument constructor and grows by one on each recordVisit.
	 */
	private  int mVisitCount;
	/**
	 * Counts locations accepted by addLocation; null or non-geolocated inputs are ignored and not
	 * counted.
	 */
	private  int mPopulationCount;
    private  Location mMin;
    private  Location mMax;
    private ArrayList<Location> mLocations;

    public LocationCell(){
      setVisitCount(1); // At lest one visit when the LocationCell is created
      setPopulationCount(0);
    }

    public LocationCell(Location location){
        this();
        addLocation(location);

    }

    void addLocation(Location location){

        if(null == location || !location.hasGeoLocation() )
            return;

        double minwest = 0;
        double maxeast = 0;
        double minnorth = 0;
        double maxsouth = 0;

        Location maxLoc = getMax();
        Location minLoc = getMin();

        if(null != maxLoc && null != minLoc){

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            double min_latitude = minLoc.getLatitude();
            double min_longitude = minLoc.getLongitude();

            double max_latitude = maxLoc.getLatitude();
            double max_longitude = maxLoc.getLongitude();

            // Each bound only moves outward: with min (10, 20) and max (12, 22) as (longitude,
            // latitude), adding (13, 19) gives max (13, 22) and min (10, 19).
            maxeast = max_longitude < longitude ? longitude : max_longitude ;
            maxsouth = max_latitude < latitude ? latitude : max_latitude ;
           
            minwest = min_longitude > longitude ? longitude : min_longitude ;
            minnorth = min_latitude > latitude ? latitude : min_latitude ;
            
            // The existing bound objects are updated in place, so anyone holding the result of
            // getMin or getMax sees the new values.
            minLoc.setCoordinates(minwest, minnorth);
            maxLoc.setCoordinates(maxeast, maxsouth);
            
            
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // These are fresh objects rather than the added location itself, so widening the
            // bounds later never changes that location's coordinates.
            minLoc = new Location(longitude, latitude);
            maxLoc = new Location(longitude, latitude);
            setMin(minLoc);
            setMax(maxLoc);
              
        }

        if(null == mLocations){
            mLocations = new ArrayList<Location>();
        } 

        mLocations.add(location);
        setPopulationCount(getPopulationCount()+1);
    }

    /**
     * Builds the box that would result from including the location and compares its height and
     * width in miles against the limit. The width uses the cosine of the mean of that box's
     * latitude extremes.
     */
    boolean isNear(Location location){

        double finallongwest = getMax().getLongitude() > location.getLongitude() ? getMax().getLongitude() : location.getLongitude() ;

        double finallatsouth = getMax().getLatitude() > location.getLatitude() ? getMax().getLatitude() : location.getLatitude() ;

        double finallongeast = getMin().getLongitude() < location.getLongitude() ? getMin().getLongitude() : location.getLongitude() ;

        double finallatnorth = getMin().getLatitude() < location.getLatitude() ? getMin().getLatitude()  : location.getLatitude();

        double  latitudeLow = finallatsouth;
        double  longitudeLow = finallongwest;
        // At 68.686 miles per degree, 45 miles of latitude is about 0.655 degrees.
        final double radius = 45;

        double  latitudeHigh = finallatnorth;
        double  longitudeHigh = finallongeast;

        return (Location.latitudeDistance(latitudeLow, latitudeHigh) <=radius &&
                Location.longitudeDistance(longitudeLow, longitudeHigh, latitudeLow, latitudeHigh)<=radius);
    }

    public int getVisitCount() {
        return mVisitCount;
    }

    /**
     * Returns this so the call can be chained.
     */
    LocationCell recordVisit(){
    	setVisitCount(getVisitCount()+1);
        return this;
    }

    public int getPopulationCount() {
        return mPopulationCount;
    }
    public Location getMax() {
        return mMax;
    }

    public Location getMin() {
        return mMin;
    }

    @Override
    public String toString() {
        return "VisitCount :" +mVisitCount + " PopulationCount :"+
                mPopulationCount + " Max Lat, Long: " +  mMax.getLatitude() + " , "
                + mMax.getLongitude() + " Min Lat, Long : " + mMin.getLatitude() + " , "+ mMin.getLongitude() ;
    }

  	public void setMin(Location mMin) {
		this.mMin = mMin;
	}

	public void setMax(Location mMax) {
		this.mMax = mMax;
	}
  	
  	public void setVisitCount(int mVisitCount) {
		this.mVisitCount = mVisitCount;
	}

	public ArrayList<Location> getLocations() {
        return mLocations;
    }

    /**
     * With min (10, 20) and max (12, 22) the center is (11, 21); each call returns a new Location.
     */
    public Location getCenter() {
        final double long_high = getMax().getLongitude();
        final double long_low = getMin().getLongitude();
        final double lat_high = getMax().getLatitude();
        final double lat_low = getMin().getLatitude();
        double center_long = ( long_high + long_low ) / 2.0 ;
        double center_lat = ( lat_high + lat_low ) / 2.0 ;
        return new Location(center_long, center_lat);
    }

	public void setPopulationCount(int mPopulationCount) {
		this.mPopulationCount = mPopulationCount;
	}
}
