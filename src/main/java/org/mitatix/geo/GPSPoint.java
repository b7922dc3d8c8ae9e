package org.mitatix.geo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Logger;

/**
 * GPSPoint is an unmodifiable value class that
 * represents one point on the planet Earth in
 * geographic coordinates (decimal degrees).
 */

public final class GPSPoint {

    private final static Logger log = Logger.getLogger(GPSPoint.class.getName());

    /**
     * quadrants, as returned by getQuadrant().
     */

    public static final int ORIGIN = 0;
    public static final int I = 1;
    public static final int II = 2;
    public static final int III = 3;
    public static final int IV = 4;

    /**
     * Lies at the origin, so getQuadrant gives ORIGIN for it.
     */
    public static final GPSPoint ZERO_POINT = new GPSPoint(0.0f, 0.0f);

    private final float lat;

    private final float lon;

    /**
     * @param lat latitude, -90 to 90
     * @param lon longitude, -180 to 180
     */

    public GPSPoint(float lat, float lon) {
        // Written as a negated range so NaN, which fails every comparison, is rejected too.
        if (!(lat >= -90.0f && lat <= 90.0f && lon >= -180.0f && lon <= 180.0f)) {
            log.warning("rejected point " + lat + "," + lon);
            throw new IllegalArgumentException("point out of range: " + lat + "," + lon);
        }
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * copy constructor.
     */

    public GPSPoint(GPSPoint p) {
        // Goes through the range check again, so a null p throws NullPointerException before any
        // field is set.
        this(p.lat, p.lon);
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public boolean isNorth() {
        return lat > 0;
    }

    public boolean isSouth() {
        return lat < 0;
    }

    public boolean isEquator() {
        return lat == 0;
    }

    public boolean isEast() {
        return lon > 0;
    }

    public boolean isWest() {
        return lon < 0;
    }

    public boolean isPrimeMeridian() {
        return lon == 0;
    }

    /**
     * the quadrant of the point: I north-east, II north-west, III south-west, IV south-east;
     * points on an axis go to the quadrant counter-clockwise of it.
     */

    public int getQuadrant() {
        // == treats -0.0f as 0, so a negative zero also counts as on an axis or at the origin.
        if (lat == 0 && lon == 0) {
            return ORIGIN;
        }
        // Axis examples: (0, 5) gives I, (5, 0) gives II, (0, -5) gives III, (-5, 0) gives IV.
        if (lat >= 0 && lon > 0) {
            return I;
        }
        if (lat > 0 && lon <= 0) {
            return II;
        }
        if (lat <= 0 && lon < 0) {
            return III;
        }
        return IV;
    }

    /**
     * the point with each coordinate rounded to a whole degree.
     *
     * @param latMode java.math.BigDecimal rounding mode for the latitude
     * @param lonMode java.math.BigDecimal rounding mode for the longitude
     */

    public GPSPoint quantize(int latMode, int lonMode) {
        // BigDecimal(float) takes the exact binary value, e.g. 47.5f with HALF_UP gives 48.
        // RoundingMode.valueOf throws IllegalArgumentException for an int outside the BigDecimal
        // ROUND_ constants. Because the range ends are whole degrees, the result stays in range.
        float qlat = new BigDecimal(lat).setScale(0, RoundingMode.valueOf(latMode)).floatValue();
        float qlon = new BigDecimal(lon).setScale(0, RoundingMode.valueOf(lonMode)).floatValue();
        return new GPSPoint(qlat, qlon);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof GPSPoint)) {
            return false;
        }
        GPSPoint p = (GPSPoint) obj;
        // Float.compare tells 0.0f from -0.0f, so (0, -0.0) and (0, 0) are unequal although
        // getQuadrant gives both ORIGIN.
        return Float.compare(lat, p.lat) == 0 && Float.compare(lon, p.lon) == 0;
    }

    public int hashCode() {
        // Built from the same raw float bits that Float.compare uses, so equal points hash alike.
        return 37 * (17 + Float.floatToIntBits(lat)) + Float.floatToIntBits(lon);
    }

    public String toString() {
        return "(" + lat + "," + lon + ")";
    }
}
