/*
 * Holds location cells in a list kept in ascending order of minimum latitude. It answers which
 * cell a point falls near, which cells are most visited or most populated, and what the total
 * population is. addCell keeps the order by inserting each cell at its sorted position, and
 * findCell relies on that order to stop scanning early. mostVisited and mostPopulated build new
 * maps that share the same cell objects.
 */
package com.altarel.realtimes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class LocationCellMap implements Serializable {

    private static final long serialVersionUID = 1L;

	private List<LocationCell> locationCells; 

    public LocationCellMap(){
    	locationCells = new ArrayList<LocationCell>();
    }

    /**
     * Inserts after every cell whose minimum latitude is equal or lower, so cells with equal
     * minimum latitude keep their insertion order; the cell must already have bounds.
     */
    void addCell(LocationCell cell){
    	double min_latitude = cell.getMin().getLatitude();
        int index = 0;

        for (LocationCell station:locationCells) {

            if(station.getMin().getLatitude() > min_latitude)
            {
                break;
            }

            index ++ ;

        }
        locationCells.add(index,cell);
    }

    /**
     * Uses two passes, first finding the highest visit count and then collecting every cell that
     * ties at it; an empty map yields an empty map.
     */
    LocationCellMap mostVisited(){
        LocationCellMap _mostVisited = new LocationCellMap();
        int mostVisitCount = 0;

        for (LocationCell station:locationCells) {
            if(mostVisitCount < station.getVisitCount() )
                mostVisitCount = station.getVisitCount();
        }

        for(LocationCell station:locationCells) {
            if(station.getVisitCount() == mostVisitCount)
                _mostVisited.addCell(station);
        }
        return _mostVisited;
    }

    LocationCell getFirstCell(){
        return locationCells.get(0);
    }
    
    /**
     * Takes the most visited cells, then the most populated among them, then the one with the
     * lowest minimum latitude; the map needs at least one cell.
     */
    public LocationCell getTopCell() {
        return mostVisited().mostPopulated().getFirstCell();
    }

   public int getTotalPopulation() {
	   int count = 0;
	   for (LocationCell station:locationCells)
		    count += station.getPopulationCount();
	   return count;
   }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        int index = 0;
        for(LocationCell cell:locationCells){
            s.append("Location cell: "+ index + " ");
            s.append(cell.toString());
            s.append("\n");
            index++;
        }
        return s.toString();
    }

    /**
     * Returns the first cell in latitude order that isNear accepts, or null if none does. Cells
     * whose top plus the margin lies below the point are skipped.
     */
    LocationCell findCell(Location location){

        for (LocationCell station:locationCells) {

        	// Latitude margin of about 45 miles, in degrees
	        final double latThreshold = 0.6551553446117112;
	        
            if((station.getMax().getLatitude() + latThreshold) >= location.getLatitude())
            {
                if(station.isNear(location))
                {
                    return station;
                }
                // Cells later in the list have an equal or higher minimum latitude, so once one
                // starts this far north of the point no later cell is checked.
                if(station.getMin().getLatitude() > (location.getLatitude()+0.9827330169175668)){
                    break;
                }
            }

        }
        return null;
    }

    /**
     * Returns null instead of an empty map when there are no cells; if every cell has zero
     * population, all of them tie and are kept.
     */
    LocationCellMap mostPopulated(){
        LocationCellMap _mostPopulated = null ;
        int mostPopulation = 0;

        for(LocationCell station:locationCells) {
            if(mostPopulation < station.getPopulationCount() ){
                mostPopulation = station.getPopulationCount();
            }
        }

        for(LocationCell station:locationCells) {
            if(station.getPopulationCount() == mostPopulation){
                if(_mostPopulated == null)
                    _mostPopulated = new LocationCellMap();

                _mostPopulated.addCell(station);
            }
        }
        return _mostPopulated;
    }
}
