package org.bradavik.layers;

/**
 * One screen segment of a label's line, with its length.
 */
class LineSeg {
	float x1, y1, x2, y2;
	float length;

	public LineSeg(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		// Euclidean length in screen units; zero when both ends coincide.
		length = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
}
