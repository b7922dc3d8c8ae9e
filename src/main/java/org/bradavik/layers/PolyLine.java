/*
 * Pairs a polyline's vertex arrays with the metadata pointer it was built with.
 */
package org.bradavik.layers;

public class PolyLine {
	int metaDataPointer;
	float[][] polyline;
	public PolyLine(float[][] polyline, int metaDataPointer) {
		this.metaDataPointer = metaDataPointer;
		this.polyline = polyline;
	}
}
