/*
 * JUnit 3 tests that pin down the expected behaviour of GPSPoint: construction and range
 * rejection, coordinate accessors, hemisphere and meridian predicates, equality, quantization and
 * quadrant classification. Each test method builds fresh points and asserts on them, so tests
 * share no state except the GPSPoint logger level, which one test changes and then restores.
 * Failures are signalled by assertTrue with a false condition. JUnit's assertion failure is an
 * Error, so the surrounding catch (Exception) blocks never swallow it and it reaches the test
 * runner.
 */
package org.mitatix.geo;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * JUnit test of the org.mitatix.geo.GPSPoint class.
 */

public final class GPSPointTest extends TestCase {

    /**
     * Builds a suite from every public method whose name starts with test, found by reflection, so
     * new tests are picked up without being registered here.
     */
    public static Test suite() {
        return new TestSuite(GPSPointTest.class);
    }

    /**
     * The name is the test method this instance will run; TestSuite passes it in when it creates
     * one instance per test method.
     */
    public GPSPointTest(String name) {
        super(name);
    }

    /*
     * test the constructor with valid arguments
     */

    public void testConstructor() {

        // Only the last point, (-10, 10), survives the reassignments; the earlier constructions
        // just check that valid values in all four sign combinations do not throw.
        try {
            GPSPoint p = new GPSPoint(1.0f, 1.0f);
            p = new GPSPoint(10.0f, 10.0f);
            p = new GPSPoint(-10.0f, -10.0f);
            p = new GPSPoint(10.0f, -10.0f);
            p = new GPSPoint(-10.0f, 10.0f);
            // Copy construction must give a point equal to its source, here the (-10, 10) point.
            GPSPoint p2 = new GPSPoint(p);
            assertTrue(p2.equals(p));
        }
        catch (Exception e) {
            // Reached only when a constructor or equals throws an Exception; a failed assertion is
            // an Error and passes straight through this catch.
            assertTrue("unexpected exception", false);
        }
    }

    /*
     * test the constructor with invalid arguments
     */

    public void testConstructorFailure() {

        // The saved level may be null, meaning the logger inherits its level from its parent;
        // setting null back later returns it to inheriting.
        Level orig = Logger.getLogger(GPSPoint.class.getName()).getLevel();
        // Turning the GPSPoint logger off keeps any messages logged for the rejected values out of
        // the test output.
        Logger.getLogger(GPSPoint.class.getName()).setLevel(Level.OFF);

        // check for latitude exceptions

        try {
            // Each block expects IllegalArgumentException. The assertion after the constructor
            // runs only if nothing was thrown, and any other Exception type fails the test through
            // the second catch.
            new GPSPoint(-91.0f, 10.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }
        try {
            // Latitude is probed just outside the range on both sides, at -91 and 91; the boundary
            // values 90 and -90 themselves are not exercised.
            new GPSPoint(91.0f, 10.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }

        // check for longitude exceptions

        try {
            // Longitude outside 180 degrees must be rejected even though the latitude, 45, is
            // valid.
            new GPSPoint(45.0f, -181.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }
        try {
            new GPSPoint(45.0f, 181.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }

        // check for latitude and longitude exceptions

        try {
            // Both coordinates out of range, in each of the four sign combinations; only the
            // exception type is checked, not which coordinate caused it.
            new GPSPoint(91.0f, 181.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }
        try {
            new GPSPoint(-91.0f, 181.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }
        try {
            new GPSPoint(-91.0f, -181.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }
        try {
            new GPSPoint(91.0f, -181.0f);
            assertTrue("should have excepted", false);
        }
        catch (IllegalArgumentException e) {
            assertTrue(true);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }

        // Restores the saved level so later tests see the logger as it was before this test.
        Logger.getLogger(GPSPoint.class.getName()).setLevel(orig);
    }

    /*
     * test the latitude accessor
     */

    public void testLatAccessor() {
        float lat = 10.0f;
        float lon = 20.0f;
        GPSPoint p = new GPSPoint(lat, lon);
        // Comparing raw bit patterns is stricter than ==: it would tell 0.0f from -0.0f and treat
        // NaN as equal to itself, so the accessor must return exactly the float that was passed
        // in.
        assertTrue("failed getLat:" + p, Float.floatToIntBits(p.getLat()) == Float.floatToIntBits(lat));
    }

    /*
     * test the longitude accessor
     */

    public void testLonAccessor() {
        float lat = 10.0f;
        float lon = 20.0f;
        GPSPoint p = new GPSPoint(lat, lon);
        assertTrue("failed getLon:" + p, Float.floatToIntBits(p.getLon()) == Float.floatToIntBits(lon));
    }

    /*
     * test the western hemisphere predicate
     */

    public void testWestPredicate() {
        GPSPoint north_west = new GPSPoint(10.0f, -10.0f);
        // Points are probed in each quadrant and on the prime meridian; a longitude of exactly 0
        // must count as neither west nor east.
        assertTrue("isWest failed:" + north_west, north_west.isWest());
        GPSPoint north_east = new GPSPoint(10.0f, 10.0f);
        assertFalse("isWest failed:" + north_east, north_east.isWest());
        GPSPoint south_west = new GPSPoint(-10.0f, -10.0f);
        assertTrue("isWest failed:" + south_west, south_west.isWest());
        GPSPoint south_east = new GPSPoint(-10.0f, 10.0f);
        assertFalse("isWest failed:" + south_east, south_east.isWest());
        GPSPoint north_pm = new GPSPoint(10.0f, 0.0f);
        assertFalse("isWest failed:" + north_pm, north_pm.isWest());
        GPSPoint south_pm = new GPSPoint(-10.0f, 0.0f);
        assertFalse("isWest failed:" + south_pm, south_pm.isWest());
    }

    /*
     * test the eastern hemisphere predicate
     */

    public void testEastPredicate() {
        // The expected results mirror testWestPredicate for the same six points, with the prime
        // meridian points again counting as neither side.
        GPSPoint north_west = new GPSPoint(10.0f, -10.0f);
        assertFalse("isEast failed:" + north_west, north_west.isEast());
        GPSPoint north_east = new GPSPoint(10.0f, 10.0f);
        assertTrue("isEast failed:" + north_east, north_east.isEast());
        GPSPoint south_west = new GPSPoint(-10.0f, -10.0f);
        assertFalse("isEast failed:" + south_west, south_west.isEast());
        GPSPoint south_east = new GPSPoint(-10.0f, 10.0f);
        assertTrue("isEast failed:" + south_east, south_east.isEast());
        GPSPoint north_pm = new GPSPoint(10.0f, 0.0f);
        assertFalse("isEast failed:" + north_pm, north_pm.isEast());
        GPSPoint south_pm = new GPSPoint(-10.0f, 0.0f);
        assertFalse("isEast failed:" + south_pm, south_pm.isEast());
    }

    /*
     * test the prime meridian predicate
     */

    public void testPMPredicate() {
        // Only a longitude of 0 is expected to be on the prime meridian, whatever the sign of the
        // latitude.
        GPSPoint north_west = new GPSPoint(10.0f, -10.0f);
        assertFalse("isPrimeMeridian failed:" + north_west, north_west.isPrimeMeridian());
        GPSPoint north_east = new GPSPoint(10.0f, 10.0f);
        assertFalse("isPrimeMeridian failed:" + north_east, north_east.isPrimeMeridian());
        GPSPoint south_west = new GPSPoint(-10.0f, -10.0f);
        assertFalse("isPrimeMeridian failed:" + south_west, south_west.isPrimeMeridian());
        GPSPoint south_east = new GPSPoint(-10.0f, 10.0f);
        assertFalse("isPrimeMeridian failed:" + south_east, south_east.isPrimeMeridian());
        GPSPoint north_pm = new GPSPoint(10.0f, 0.0f);
        assertTrue("isPrimeMeridian failed:" + north_pm, north_pm.isPrimeMeridian());
        GPSPoint south_pm = new GPSPoint(-10.0f, 0.0f);
        assertTrue("isPrimeMeridian failed:" + south_pm, south_pm.isPrimeMeridian());
    }

    /*
     * test the northern hemisphere predicate
     */

    public void testNorthPredicate() {
        // Latitude 0 must report neither north nor south; the equator points sit at longitudes 10
        // and -10 to cover both sides.
        GPSPoint north_west = new GPSPoint(10.0f, -10.0f);
        assertTrue("isNorth failed:" + north_west, north_west.isNorth());
        GPSPoint north_east = new GPSPoint(10.0f, 10.0f);
        assertTrue("isNorth failed:" + north_east, north_east.isNorth());
        GPSPoint south_west = new GPSPoint(-10.0f, -10.0f);
        assertFalse("isNorth failed:" + south_west, south_west.isNorth());
        GPSPoint south_east = new GPSPoint(-10.0f, 10.0f);
        assertFalse("isNorth failed:" + south_east, south_east.isNorth());
        GPSPoint east_eq = new GPSPoint(0.0f, 10.0f);
        assertFalse("isNorth failed:" + east_eq, east_eq.isNorth());
        GPSPoint west_eq = new GPSPoint(0.0f, -10.0f);
        assertFalse("isNorth failed:" + west_eq, west_eq.isNorth());
    }

    /*
     * test the southern hemisphere predicate
     */

    public void testSouthPredicate() {
        GPSPoint north_west = new GPSPoint(10.0f, -10.0f);
        assertFalse("isSouth failed:" + north_west, north_west.isSouth());
        GPSPoint north_east = new GPSPoint(10.0f, 10.0f);
        assertFalse("isSouth failed:" + north_east, north_east.isSouth());
        GPSPoint south_west = new GPSPoint(-10.0f, -10.0f);
        assertTrue("isSouth failed:" + south_west, south_west.isSouth());
        GPSPoint south_east = new GPSPoint(-10.0f, 10.0f);
        assertTrue("isSouth failed:" + south_east, south_east.isSouth());
        GPSPoint east_eq = new GPSPoint(0.0f, 10.0f);
        assertFalse("isSouth failed:" + east_eq, east_eq.isSouth());
        GPSPoint west_eq = new GPSPoint(0.0f, -10.0f);
        assertFalse("isSouth failed:" + west_eq, west_eq.isSouth());
    }

    /*
     * test the equatorial predicate
     */

    public void testEquatorialPredicate() {
        // isEquator is expected true only for latitude 0, on both sides of the prime meridian.
        GPSPoint north_west = new GPSPoint(10.0f, -10.0f);
        assertFalse("isEquator failed:" + north_west, north_west.isEquator());
        GPSPoint north_east = new GPSPoint(10.0f, 10.0f);
        assertFalse("isEquator failed:" + north_east, north_east.isEquator());
        GPSPoint south_west = new GPSPoint(-10.0f, -10.0f);
        assertFalse("isEquator failed:" + south_west, south_west.isEquator());
        GPSPoint south_east = new GPSPoint(-10.0f, 10.0f);
        assertFalse("isEquator failed:" + south_east, south_east.isEquator());
        GPSPoint east_eq = new GPSPoint(0.0f, 10.0f);
        assertTrue("isEquator failed:" + east_eq, east_eq.isEquator());
        GPSPoint west_eq = new GPSPoint(0.0f, -10.0f);
        assertTrue("isEquator failed:" + west_eq, west_eq.isEquator());
    }

    /*
     * test the toString() method.  not very useful.
     */

    public void testToString() {
        // Only checks that some string is returned; its format is not asserted.
        GPSPoint p = new GPSPoint(1.0f, 1.0f);
        assertNotNull("toString failed", p.toString());
    }

    /*
     * TODO: test GPSPoint filter by std dev
     */

    public void testFilterByStdDev() {
    }

    /*
     * test the equals() method.  ensures that it meets
     * the equality contract.  Tests for consistency, reflexivity,
     * symmetry, transitivity, and null comparison.
     */

    public void testEqualsContract() {

        // reflexivity

        GPSPoint p = new GPSPoint(10.0f, 10.0f);
        assertTrue("reflexive failed:" + p, p.equals(p));

        // symmetry

        GPSPoint p2 = new GPSPoint(10.0f, 10.0f);
        // p and p2 are distinct objects with the same coordinates, so this checks value equality
        // rather than identity.
        assertTrue("symmetric failed:" + p, p.equals(p2) && p2.equals(p));

        // transitivity

        GPSPoint p3 = new GPSPoint(10.0f, 10.0f);
        // A third independent instance with the same coordinates, so equality must chain across
        // all three pairs.
        assertTrue("transitive failed:" + p, p.equals(p2) && p2.equals(p3) && p.equals(p3));

        // consistency

        float lat = p.getLat();
        float lon = p2.getLon();
        // Repeats an earlier comparison after the coordinates have been read; equals must give the
        // same answer while nothing has changed.
        assertTrue("consistency failed:" + p, p.equals(p2));

        // null equality check

        try {
            // equals(null) must return false rather than throw; an exception from it lands in the
            // catch below and fails the test.
            assertFalse("null equality failed:" + p, p.equals(null));
        }
        catch (Exception e) {
            assertTrue("should not have excepted", false);
        }
    }

    /*
     * test the quantize() method
     */

    public void testQuantize() {

        // test quantization with zero precision places

        GPSPoint p = new GPSPoint(10.25f, 10.75f);
        // 10.25 and 10.75 are exact binary fractions, so converting the floats to decimals adds no
        // error and the == checks against whole numbers are exact.
        try {
            // For (10.25, 10.75), rounding down is expected to give 10 for both coordinates.
            GPSPoint p2 = p.quantize(BigDecimal.ROUND_DOWN, BigDecimal.ROUND_DOWN);
            assertTrue("round down lat failed:" + p + " -> " + p2, p2.getLat() == 10.0f);
            assertTrue("round down lon failed:" + p + " -> " + p2, p2.getLon() == 10.0f);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }

        // Neither fraction is a tie at .5, so HALF_DOWN acts as plain nearest rounding here: 0.25
        // rounds down and 0.75 rounds up.
        try {
            // For the same point, rounding half down is expected to give 10 for latitude and 11 for
            // longitude.
            GPSPoint p2 = p.quantize(BigDecimal.ROUND_HALF_DOWN, BigDecimal.ROUND_HALF_DOWN);
            assertTrue("round half down lat failed:" + p + " -> " + p2, p2.getLat() == 10.0f);
            assertTrue("round half down lon failed:" + p + " -> " + p2, p2.getLon() == 11.0f);
        }
        catch (Exception e) {
            assertTrue("excepted unexpectedly", false);
        }
    }

    /*
     * test the getQuadrant() function.
     */

    public void testGetQuadrant() {
        GPSPoint north_west = new GPSPoint(10.0f, -10.0f);
        // Quadrant values are compared with ==, so getQuadrant must return these same constants.
        // Worked cases: (10, -10) gives II, (10, 10) gives I, (-10, -10) gives III, (-10, 10)
        // gives IV.
        assertTrue("getQuadrant failed:" + north_west, GPSPoint.II == north_west.getQuadrant());
        GPSPoint north_east = new GPSPoint(10.0f, 10.0f);
        assertTrue("getQuadrant failed:" + north_east, GPSPoint.I == north_east.getQuadrant());
        GPSPoint south_west = new GPSPoint(-10.0f, -10.0f);
        assertTrue("getQuadrant failed:" + south_west, GPSPoint.III == south_west.getQuadrant());
        GPSPoint south_east = new GPSPoint(-10.0f, 10.0f);
        assertTrue("getQuadrant failed:" + south_east, GPSPoint.IV == south_east.getQuadrant());
        GPSPoint east_eq = new GPSPoint(0.0f, 10.0f);
        // Boundary points get a quadrant instead of being rejected: the equator east of 0 gives I,
        // the equator west gives III, the prime meridian north gives II and south gives IV.
        assertTrue("getQuadrant failed:" + east_eq, GPSPoint.I == east_eq.getQuadrant());
        GPSPoint west_eq = new GPSPoint(0.0f, -10.0f);
        assertTrue("getQuadrant failed:" + west_eq, GPSPoint.III == west_eq.getQuadrant());
        GPSPoint north_pm = new GPSPoint(10.0f, 0.0f);
        assertTrue("getQuadrant failed:" + north_pm, GPSPoint.II == north_pm.getQuadrant());
        GPSPoint south_pm = new GPSPoint(-10.0f, 0.0f);
        assertTrue("getQuadrant failed:" + south_pm, GPSPoint.IV == south_pm.getQuadrant());
        // Among the tested points only ZERO_POINT, on both the equator and the prime meridian, is
        // expected to yield ORIGIN.
        assertTrue("getQuadrant failed:" + GPSPoint.ZERO_POINT, GPSPoint.ORIGIN == GPSPoint.ZERO_POINT.getQuadrant());
    }

    /**
     * TODO: implement a test of the average() function for a collection of points
     */

    public void testAverage() {
    }

    /**
     * TODO: implement test of length function
     */

    public void testLength() {
    }

    /**
     * TODO: implement test of distance function
     */

    public void testDistance() {
    }

    /**
     * TODO: implement test of midpoint
     */

    public void testMidpoint() {
    }
}
