package org.mitatix.geo;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GPSQuad is a unmodifiable value class that
 * represents a rectangle on the planet Earth,
 * measuring in international GIS standard geographic
 * coordinates (latitude and longitude).
 * instances of this class will remain spatially
 * fixed, and are inherently safe to use by
 * multiple threads simultaneously.
 */

public final class GPSQuad {

    public static final String VERSION_ID="$Id: GPSQuad.java,v 1.13 2004/04/06 02:10:17 devuser Exp $";

    private final static Logger log = Logger.getLogger(GPSQuad.class.getName());

    /**
     * the bounds of the United States,
     * 49.384357N, -124.703545W to 24.396309N, -66.885080W.
     * matting everyone's preference of orientation =)
     */

    public static final GPSQuad BOUNDS_US = new
            GPSQuad(49.384357F, -124.703545F, 24.396309F, -66.885080F);

    /**
     * convert toArray()'s into a zero length array.
     */

    public static final GPSQuad[] EMPTY_ARRAY = new GPSQuad[0];

    /**
     * the first point defined for the rectangle
     */

    private final GPSPoint point1;

    /**
     * the second point defined for the rectangle.
     *
     * (point1 and point2 are opposite points on any rectangle)
     */

    private final GPSPoint point2;

    /**
     * the upper left point of the rectangle.  GPSQuad then
     * represents, CW from UL (upper left), UR, LR, LL.
     */

    private final GPSPoint upperLeft;

    /**
     * the upper right point of the rectangle.
     */

    private final GPSPoint upperRight;

    /**
     * the lower left point of the rectangle.
     */

    private final GPSPoint lowerLeft;

    /**
     * the lower right point of the rectangle.
     */

    private final GPSPoint lowerRight;

    /**
     * default constructor.  zero point instance.
     */

    private GPSQuad() {
        // Both corners are the zero point, so every corner of the quad is the zero point.
        this(GPSPoint.ZERO_POINT, GPSPoint.ZERO_POINT);
    }

    /**
     * GPSQuad constructor
     *
     * @param lat1 latitude 1 in decimal degrees format
     * @param long1 longitude 1 in decimal degrees format
     * @param lat2 latitude 2 in decimal degrees format
     * @param long2 longitude 2 in decimal degrees format
     */

    public GPSQuad(float lat1, float long1, float lat2, float long2) {
        this(new GPSPoint(lat1, long1), new GPSPoint(lat2, long2));
    }

    /**
     * GPSQuad constructor
     *
     * @param point1 one corner of the quad
     * @param point2 the opposite corner of the quad
     */

    public GPSQuad(GPSPoint point1, GPSPoint point2) {

        // The fields keep the arguments in the order passed, before the swap below. getPoint1 and
        // getPoint2 therefore return them as given, not as west and east.
        this.point1 = point1;
        this.point2 = point2;

        if (log.isLoggable(Level.FINEST)) {
            log.finest("debug: [" + point1 + "," + point2 + "]");
        }

        // After the swap, point1 has the smaller longitude, so the branches below only need to
        // decide which point is higher.
        if (point1.getLon() > point2.getLon()) {
            GPSPoint temp = point1;
            point1 = point2;
            point2 = temp;
        }

        // Equal latitudes take this branch and give a zero-height quad. The corners built here are
        // made by mixing the latitude of one point with the longitude of the other.
        if (point1.getLat() <= point2.getLat()) {
            lowerLeft = point1;
            upperRight = point2;
            upperLeft = new GPSPoint(point2.getLat(), point1.getLon());
            lowerRight = new GPSPoint(point1.getLat(), point2.getLon());
        }
        else if (point1.getLat() >= point2.getLat()) {
            upperLeft = point1;
            lowerRight = point2;
            lowerLeft = new GPSPoint(point2.getLat(), point1.getLon());
            upperRight = new GPSPoint(point1.getLat(), point2.getLon());
        }
        else {
            // This branch is reached only when both latitude comparisons are false, as happens
            // with NaN.
            log.warning("unable to determine quad ordering for [" + point1 + "," + point2 + "]");
            throw new IllegalArgumentException("unable to determine quad for [" + point1 + "," + point2 + "]");
        }

        if (log.isLoggable(Level.FINEST)) {
            log.finest("debug: [ upperLeft:" + upperLeft + ", upperRight:" + upperRight + ", lowerLeft:" + lowerLeft + ", lowerRight:" + lowerRight + "]");
        }

        // TODO -- throw an exception if this is a malformed quad
    }

    /**
     * GPSQuad constructor
     *
     * @param point1 first point in quad
     * @param point2 second point in quad
     * @param checkPointOrder currently ignored
     */

    public GPSQuad(GPSPoint point1, GPSPoint point2, boolean checkPointOrder) throws IllegalArgumentException {

        this(point1, point2);

        // TODO: handle checkPointOrder == true
    }

    /**
     * copy constructor.
     */

    public GPSQuad(GPSQuad g) {
        // Rebuilding from the stored upper left and lower right corners gives the same four
        // corners as g.
        this(g.upperLeft, g.lowerRight);
    }

    /**
     * the latitude of point 1 in degrees format
     *
     * @return the latitude in degrees for point 1
     */

    public float lat1() {
        return (point1.getLat());
    }

    /**
     * the longitude of point 1 in degrees format
     *
     * @return the longitude in decimal degrees for point 1
     */

    public float long1() {
        return (point1.getLon());
    }

    /**
     * the latitude of point 2 in degrees format
     *
     * @return the latitude in decimal degrees for point 2
     */

    public float lat2() {
        return (point2.getLat());
    }

    /**
     * the longitude of point 2 in degrees format
     *
     * @return the longitude in decimal degrees for point 2
     */

    public float long2() {
        return (point2.getLon());
    }

    /**
     * the GPSPoint for point 1
     *
     * @return the first point used to define the quad
     */

    public GPSPoint getPoint1() {
        return point1;
    }

    public GPSPoint getPoint2() {
        return point2;
    }

    /**
     * the latitude of the northern boundary of the Quad
     *
     * @return the northern boundary latitude point of the quad
     */

    public float latNorth() {
        return upperLeft.getLat();
    }

    /**
     * the longitude of the western boundary of the Quad
     *
     * @return the western boundary longitude point of the quad
     */

    public float lonWest() {
        return upperLeft.getLon();
    }

    /**
     * the latitude of the southern boundary of the Quad
     *
     * @return the south boundary latitude point of the quad
     */

    public float latSouth() {
        return lowerRight.getLat();
    }

    /**
     * the longitude of the eastern boundary of the Quad
     *
     * @return the eastern boundary longitude point of the quad
     */

    public float lonEast() {
        return lowerRight.getLon();
    }

    /**
     * point corresponding to the upper left of the quad
     *
     * @return upper left point
     */

    public GPSPoint upperLeft() {
        return upperLeft;
    }

    /**
     * point corresponding to the upper right of the quad
     *
     * @return upper right point
     */

    public GPSPoint upperRight() {
        return upperRight;
    }

    /**
     * point corresponding to the lower right of the quad
     *
     * @return lower right point
     */

    public GPSPoint lowerRight() {
        return lowerRight;
    }

    /**
     * point corresponding to the lower left of the quad
     *
     * @return lower left point
     */

    public GPSPoint lowerLeft() {
        return lowerLeft;
    }

    /**
     * is the specified point inside (or on the boundary of)
     * this quad?
     *
     * @return true if the point is inside the Quad
     */

    public boolean contains(GPSPoint p) {
        // The bounds are inclusive, so points on an edge or corner count as contained. The test
        // does no wrapping across the 180 degree meridian.
        boolean b = (p.getLon() >= lonWest() && p.getLon() <= lonEast() &&
                    p.getLat() <= latNorth() && p.getLat() >= latSouth());

        if (log.isLoggable(Level.FINEST)) {
            log.finest("" + this + " contains point " + p + " :" + b);
        }

        return (b);
    }

    /**
     * convert the Quad to a string.
     * this returns the upper left and lower right corners.
     *
     * @return a string form of the quad
     */

    public String toString() {

        return (upperLeft + "," + lowerRight);
    }

    /**
     * two quads are equal if their upper left and lower right corners are equal.
     */

    public boolean equals(Object obj) {

        // Only the upper left and lower right corners are compared. The other two corners are
        // derived from them.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GPSQuad)) {
            return false;
        }
        GPSQuad q = (GPSQuad) obj;
        return (upperLeft == null ? q.upperLeft == null : upperLeft.equals(q.upperLeft))
                && (lowerRight == null ? q.lowerRight == null : lowerRight.equals(q.lowerRight));
    }

    /**
     * hash code built from the upper left and lower right corners.
     */

    public int hashCode() {
        // The hash uses the same two corners as equals, so equal quads have equal hash codes.
        int result = 17;
        if (upperLeft != null) {
            result = 37 * result + upperLeft.hashCode();
        }
        if (lowerRight != null) {
            result = 37 * result + lowerRight.hashCode();
        }
        return result;
    }

    /**
     * all the quads that make up this quad.
     *
     * @return a collection of 1x1 quads that fully cover this quad.
     *
     */

    public List enclosingQuads() {

        GPSQuad quant = quantizeEnclosing();
        List l = new LinkedList();

        // walk every 1x1 degree cell inside the quantized bounds

        int min_lat = (int) (quant.latSouth());
        int max_lat = (int) (quant.latNorth());
        int min_lon = (int) (quant.lonWest());
        int max_lon = (int) (quant.lonEast());

        // The upper bounds are exclusive, so the loops make one cell per whole degree. For
        // example, latitude 10 to 12 and longitude -5 to -3 give 2 * 2 = 4 cells.
        for (int lat = min_lat; lat < max_lat; lat++) {
            for (int lon = min_lon; lon < max_lon; lon++) {
                // Each cell is passed north-west corner first, as (lat+1, lon) and (lat, lon+1).
                l.add(new GPSQuad(lat + 1, lon, lat, lon + 1));
            }
        }
        return (l);
    }

    /**
     * quad with corners quantized outward so that it encloses this quad.
     *
     * @return the quantized enclosing quad
     */

    public GPSQuad quantizeEnclosing() {
        // Each corner is rounded outward: the upper left up in latitude and down in longitude, the
        // lower right the other way.
        GPSPoint p1 = upperLeft.quantize(BigDecimal.ROUND_CEILING, BigDecimal.ROUND_FLOOR);
        GPSPoint p2 = lowerRight.quantize(BigDecimal.ROUND_FLOOR, BigDecimal.ROUND_CEILING);
        return (new GPSQuad(p1, p2));
    }
}
