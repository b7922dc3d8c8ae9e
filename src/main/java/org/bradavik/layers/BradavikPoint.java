/*
 * Pairs a float coordinate array with a metadata string array and a public int pointer field.
 */
package org.bradavik.layers;

class BradavikPoint {
    float[] p;
    String[] metaData;
    public int metaDataPointer;

    public BradavikPoint (float[] p, String[] metaData) {
        this.metaData = metaData;
        this.p = p;
    }
}
