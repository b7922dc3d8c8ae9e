/*
 * Holds one polygon or clipped piece: a metadata record offset and a Vector of float[] points in
 * drawing order.
 */
package org.bradavik.layers;

import java.util.Vector;

class SPolygon {

    public int metaDataPointer;
    Vector points;

    public SPolygon (int metaDataPointer) {
        this.metaDataPointer = metaDataPointer;
        points = new Vector();
    }

    public void add (float[] point) {
        points.add(point);
    }
 }
