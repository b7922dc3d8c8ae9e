/*
 * Checks GPSQuad geometry: corners may be given in either order, contains counts points on the
 * edges, quantizeEnclosing rounds each edge outward to a whole degree, and enclosingQuads splits a
 * box into one-degree cells.
 */
package org.mitatix.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class GPSQuadTest {

    @Test
    public void containsItsEdges() {
        GPSQuad q = new GPSQuad(47.0f, -122.0f, 48.0f, -123.0f);
        assertTrue(q.contains(new GPSPoint(48.0f, -122.5f)));
        assertTrue(q.contains(new GPSPoint(47.5f, -123.0f)));
        assertFalse(q.contains(new GPSPoint(48.01f, -122.5f)));
        assertFalse(q.contains(new GPSPoint(47.5f, -121.99f)));
    }

    @Test
    public void quantizesOutwardIntoWholeDegreeCells() {
        GPSQuad q = new GPSQuad(47.7f, -122.4f, 47.3f, -121.6f);
        // 47.7 and 47.3 become 48 and 47, while -122.4 and -121.6 become -123 and -121.
        assertEquals(new GPSQuad(48.0f, -123.0f, 47.0f, -121.0f), q.quantizeEnclosing());

        List cells = new GPSQuad(12.0f, -5.0f, 10.0f, -3.0f).enclosingQuads();
        // Two degrees of latitude by two of longitude give four cells.
        assertEquals(4, cells.size());
        assertTrue(cells.contains(new GPSQuad(11.0f, -5.0f, 10.0f, -4.0f)));
        assertTrue(cells.contains(new GPSQuad(12.0f, -4.0f, 11.0f, -3.0f)));
    }
}
