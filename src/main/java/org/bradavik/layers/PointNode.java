/*
 * Builds and serializes a binary tree of points in which each level halves its parent's box,
 * longitude first, then latitude. sortPointNodes moves a node's points into its children and
 * recurses while a child is crowded and depth allows, so points end up in leaves. writeNode stores
 * children first, so each parent record can hold their buffer offsets.
 */
package org.bradavik.layers;

import java.nio.ByteBuffer;
import java.util.Vector;

class PointNode {

	PointNode parent;
	PointNode left, right;
	Vector elements;
	int subtreeElementCount;
	public int pointer;
	float p1[], p2[];
	int depth = 0;
	
	public PointNode(PointNode parent, float p1[], float p2[]) {
		this.parent = parent;
		if(parent != null) depth = parent.depth + 1;
		this.p1 = p1;
		this.p2 = p2;
		elements = new Vector();
	}

	public PointNode(PointNode parent, float p1[], float p2[], Vector elements) {
		this.parent = parent;
		if(parent != null) depth = parent.depth + 1;
		this.p1 = p1;
		this.p2 = p2;
		this.elements = elements;
	}
	
	// splits alternately on longitude (even depth) and latitude (odd depth)
	public void sortPointNodes(int chainWeight, int depth) {
		float x1 = 0f;
		float y1 = 0f;
		// The depth parameter is the limit and this.depth the node's own level. Box (0,0) to
		// (10,4) at depth 0 splits at longitude 5, and a point at exactly 5 goes right; at odd
		// depths the lower latitude half goes right.
		if(this.depth % 2 == 0) {
			x1 = p1[0] + (p2[0] - p1[0])/2f;
			left = new PointNode(this, p1, new float[] {x1, p2[1], 0f});
			right = new PointNode(this, new float[] {x1, p1[1], 0f}, p2);
		} else {
			y1 = p1[1] + (p2[1] - p1[1])/2f;
			right = new PointNode(this, p1, new float[] {p2[0], y1, 0f});
			left = new PointNode(this, new float[] {p1[0], y1, 0f}, p2);
		}
		subtreeElementCount = elements.size();
		for(int i = 0; i < elements.size(); i++) {
			BradavikPoint c = (BradavikPoint) elements.elementAt(i);
			if(this.depth % 2 == 0) {
				if(c.p[0] < x1) {
					left.elements.add(c);
				} else {
					right.elements.add(c);
				}
			} else {
				if(c.p[1] < y1) {
					right.elements.add(c);
				} else {
					left.elements.add(c);
				}
			}
		}
		elements.removeAllElements();
		// Below the limit, empty children are removed and those over chainWeight split; at the
		// limit, children stay filled but unsplit, empty ones included.
		if(this.depth < depth) {
			if(left.elements.size() > 0) {
				if(left.elements.size() > chainWeight) {
					left.sortPointNodes(chainWeight, depth);
				}
			} else {
				left = null;
			}
	
			if(right.elements.size() > 0) {
				if(right.elements.size() > chainWeight) {
					right.sortPointNodes(chainWeight, depth);
				}
			} else {
				right = null;
			}
		}
	}

	/**
	 * Records are 28 bytes: marker short, four box floats, two child offsets (-1 if absent), a
	 * count short; then 16 bytes per point, so a 3 point leaf takes 76.
	 */
	public int writeNode(ByteBuffer bb) {
		if(left != null)	left.writeNode(bb);
		if(right != null) right.writeNode(bb);

		// start repositioned pointer record
		pointer = bb.position();
		bb.putShort((short) 0xFF);

		// write self record
		bb.putFloat(p1[0]);
		bb.putFloat(p1[1]);
		bb.putFloat(p2[0]);
		bb.putFloat(p2[1]);

		// write logical pointers
		if(left != null) bb.putInt(left.pointer);
		else bb.putInt(-1);

		if(right != null) bb.putInt(right.pointer);
		else bb.putInt(-1);

		// write child elements (points)
		bb.putShort((short) elements.size());

		for(int i = 0; i < elements.size(); i++) {
			BradavikPoint temp = (BradavikPoint) elements.elementAt(i);
			bb.putInt(temp.metaDataPointer);
			bb.putFloat(temp.p[0]);
			bb.putFloat(temp.p[1]);
			bb.putFloat(temp.p[2]);
		}

		return pointer;
	}
}
