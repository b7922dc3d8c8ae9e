/*
 * Works out where a label should go, and at what angle, from the points or segments fed to it.
 * addPoint and addline add up coordinates and a count. addline also records each segment.
 * normalize then picks the segment whose midpoint is nearest the running average. getX, getY and
 * getA all describe that chosen segment, so they return zeros until normalize has picked one.
 */
package org.bradavik.layers;

import java.util.Vector;

class LabelObject {
	boolean poly = true;
	float x = 0;
	float y = 0;
	float angle = 0.0f;
	float angle_count = 0.0f;
	int count = 0;
	float cx1, cy1, cx2, cy2;

	String label;
	Vector segs;

	public LabelObject(String label) {
		this.label = label;
		segs = new Vector();
	}

	public LabelObject(String label, boolean type) {
		this.label = label;
		poly = type;
		segs = new Vector();
	}

	public void addPoint(float x, float y) {
		this.x += x;
		this.y += y;
		count++;
	}

	public void addline(float x1, float y1, float x2, float y2) {
		// This adds a point half a segment beyond the end point. For example, x1=0 and x2=10 add
		// 15 to the sum.
		this.x += x2 + (x2 - x1) / 2;
		this.y += y2 + (y2 - y1) / 2;
		count++;
		segs.addElement(new LineSeg(x1, y1, x2, y2));
	}

	public void normalize() {
		// The starting distance works as "infinity", so any nearer segment replaces it. If there
		// are no segments, cx1 to cy2 keep their earlier values.
		float dist = 1000000f;
		for (int i = 0; i < segs.size(); i++) {
			LineSeg ls = (LineSeg) segs.elementAt(i);
			float x1 = ls.x1;
			float y1 = ls.y1;
			float x2 = ls.x2;
			float y2 = ls.y2;
			float avg_x = (x1 + x2) / 2;
			float avg_y = (y1 + y2) / 2;

			float tempdist = (float) Math.sqrt(((this.x / count) - avg_x) * ((this.x / count) - avg_x) + ((this.y / count) - avg_y) * ((this.y / count) - avg_y));
			if (tempdist < dist) {
				dist = tempdist;
				cx1 = x1;
				cy1 = y1;
				cx2 = x2;
				cy2 = y2;
			}
		}
	}

	public float getX() {
		return (cx2 + cx1) / 2;
	}

	public float getY() {
		return (cy2 + cy1) / 2;
	}

	public float getLength() {
		float length = 0;
		for (int i = 0; i < segs.size(); i++) {
			length += ((LineSeg) segs.elementAt(i)).length;
		}
		return length;
	}

	public int getSegs() {
		return segs.size();
	}

	public float getA() {
		float hypo = (float) Math.sqrt((cx2 - cx1) * (cx2 - cx1) + (cy2 - cy1) * (cy2 - cy1));
		float opp = cx2 - cx1;
		if (hypo != 0) {
			// acos only returns values from 0 to π, so the sign of the angle comes from the y
			// direction on the next line.
			float tempAngle = (float) Math.acos(opp / hypo);
			if (cy2 < cy1)
				tempAngle *= -1;

			final float Pi = (float) Math.PI;
			final float upper = Pi / 2;
			final float lower = 3 * Pi / 2;

			while (tempAngle < 0)
				tempAngle += 2 * Pi;

			while (tempAngle > 2 * Pi)
				tempAngle -= 2 * Pi;
			// Angles between π/2 and 3π/2 are turned by π so the text never reads upside down. For
			// example, (0,0) to (-10,10) gives 3π/4, which becomes 7π/4.
			if (tempAngle > upper && tempAngle < lower) {
				if (tempAngle - Pi > 0)
					tempAngle -= Pi;
				else
					tempAngle += Pi;
			}
			return tempAngle;
		} else {
			// A segment of zero length has no direction, so the angle is 0.
			return 0;
		}
	}
}
