package org.mitatix.jigle;

import org.mitatix.geo.GPSPoint;

/**
 * @description Class to take a series of points and average the results
 */
public class AvgStn
{
    /** Version Information */
    public static final String VERSION_ID =
            "$Id: AvgStn.java,v 1.13 2002/10/09 05:28:33 devuser Exp $";

    /**
     * Running mean of the accepted points. Valid only together with currentCount, which getLoc
     * checks before returning it.
     */
    private float currentLat;
    private float currentLon;
    private int currentCount;
    private String stnName;
    private String stnID;

    /** 
    *	default constructor
    */
    private AvgStn() {
    }

    /**
     * Constructor for the station
     * @param istnId     Station Name to use for updating,etc. if any
     * @param istnName   Station Name if any
     * @param initLat    Initial Latitude
     * @param initLon    Initial Longitude
     */
    public AvgStn(String istnId, String istnName, float initLat, float initLon) {
    	this(istnId, istnName, 1, initLat, initLon);
    }
    
    /**
     * Constructor for the station
     * @param istnId     Station Name to use for updating,etc. if any
     * @param istnName   Station Name if any
     * @param avgcnt     Initial Count
     * @param initLat    Initial Latitude
     * @param initLon    Initial Longitude
     */
    public AvgStn(String istnId, String istnName, int avgcnt, float initLat, float initLon) {
        this.stnID = istnId;
        this.stnName = istnName;
        // A zero count with a real starting point still counts that point once. A point at exactly
        // 0,0 counts as no point, whatever count is given.
        if (avgcnt==0 && initLat!=0.0 && initLon!=0) {
        	this.currentCount = 1;
        } else if (initLat==0 && initLon==0) {
            this.currentCount = 0;
        } else {
        	this.currentCount = avgcnt;
        }
        this.currentLat = initLat;
        this.currentLon = initLon;
    }
    
    /**
     * Get the current location
     * @return GPSPoint for the current single values coordinates or null
     */
    public GPSPoint getLoc() {
        
        // If a point already exists
        if (currentCount > 0l) {
            // get average
            return new GPSPoint(this.currentLat, this.currentLon);
        } else {
        	// no point yet, so return nothing
            return null;
        }
    }
    
    /**
     * Add a GPS Point to the Averages
     * @param p GPS Point
     */
    public void addPoint(GPSPoint p) {
    	// p must not be null; its coordinates follow the zero rules of the float overload.
    	addPoint(p.getLat(), p.getLon());
    }
    	
    /**
    * add a GPS Point to the Averages
    */
    public void addPoint(float lat, float lon) {
        // A zero in either coordinate marks a missing fix, so points on the equator or prime
        // meridian are dropped too.
        if (lat==0 || lon==0) {
            // no location, so do nothing
        } else {
            // get current totals (as float, as that is wanted for the avg later)
            float tempLat =  ((float)this.currentCount) * this.currentLat;
            // Rebuilds the running total from the mean. With count 2, mean 10.0 and a new 13.0,
            // the total is 20.0, then 33.0, giving 11.0 over 3.
            float tempLon =  ((float)this.currentCount) * this.currentLon;

            // Add as newPoint
            tempLat += lat;
            tempLon += lon;

            // increment count
            this.currentCount++;

            // Save out the new average
            this.currentLat = tempLat / ((float)this.currentCount);
            // Float totals lose precision as counts grow, so later points shift the mean less
            // exactly.
            this.currentLon = tempLon / ((float)this.currentCount);
        }
    }

    /**
     * @return Returns the stnID.
     */
    public String getStnID() {
        return this.stnID;
    }


    /**
     * @return Returns the stnName.
     */
    public String getStnName() {
        return this.stnName;
    }

    /**
     * @return Returns the currentLat.
     */
    public float getCurrentLat() {
        return this.currentLat;
    }

    /**
     * @return Returns the currentLon.
     */
    public float getCurrentLon() {
        return this.currentLon;
    }

}
