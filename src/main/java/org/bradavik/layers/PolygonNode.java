/*
 * Builds a binary space-partition tree over polygon pieces and serialises it for PolygonLayer to
 * walk. sortPolygonNodes halves a node's box, alternating between the x and y axis by depth, and
 * calls split to clip every piece against the dividing line into left and right pieces. It then
 * recurses into crowded children. writeNode writes the tree depth-first, children before parents,
 * into a ByteBuffer as marker, bounds, child offsets and pieces, and returns the root's offset.
 * SPolygon carries each piece's points and metadata pointer through the split.
 */
package org.bradavik.layers;

import java.nio.ByteBuffer;
import java.util.Vector;

class PolygonNode {

    /**
     * This is the offset of this node's marker in the buffer, set by writeNode; a parent reads it
     * after its children have been written.
     */
    public int pointer;
    float[] p1, p2;
    PolygonNode parent;
    public PolygonNode left, right;
    public Vector elements;

    /**
     * 0 for the root and the parent's depth plus one otherwise; its parity picks the split axis.
     */
    int depth = 0;

    public PolygonNode (PolygonNode parent, float[] p1, float[] p2) {
        this.parent = parent;

        if (parent != null) {
            depth = parent.depth + 1;
        }

        this.p1 = p1;
        this.p2 = p2;
        elements = new Vector();
    }

    /**
     * Shares the given vector instead of copying it, so clearing this node's elements also clears
     * the caller's vector.
     */
    public PolygonNode (PolygonNode parent, float[] p1, float[] p2, Vector elements) {
        this.parent = parent;

        if (parent != null) {
            depth = parent.depth + 1;
        }

        this.p1 = p1;
        this.p2 = p2;
        this.elements = elements;
    }

    /** Split a polygon to the appropriate child nodes */
    public void split (SPolygon start, PolygonNode left, PolygonNode right, float x1, float y1, float x2, float y2, int aspect) {
        // aspect = 1 for horizontal check
        // aspect = 0 for vertical check

        // create a temporary polygon for the children
        // note that we are preserving the meta data pointer
        SPolygon leftpoly = new SPolygon(start.metaDataPointer);
        SPolygon rightpoly = new SPolygon(start.metaDataPointer);

        float x = 0, y = 0;

        float x3 = 0, y3 = 0;
        float x4 = 0, y4 = 0;
        float ua = 0, ub = 0;

        int intersections = 0;

        x3 = ((float[]) start.points.elementAt(0))[0];
        y3 = ((float[]) start.points.elementAt(0))[1];
        x4 = ((float[]) start.points.elementAt(1))[0];
        y4 = ((float[]) start.points.elementAt(1))[1];

        PolygonNode currentNode = left;
        SPolygon current;

        // The first point picks the starting side. Against a vertical line at x1, a point with
        // smaller x starts in left; against a horizontal line at y1, a point with larger y starts
        // in left. A point exactly on the line starts in right.
        if (aspect == 0) {
            if (y1 < y3) {
                currentNode = left;
                current = leftpoly;
            } else {
                currentNode = right;
                current = rightpoly;
            }
        } else {
            if (x1 > x3) {
                currentNode = left;
                current = leftpoly;
            } else {
                currentNode = right;
                current = rightpoly;
            }
        }

        for (int n = 0; n < start.points.size() - 1; n++) {

            // Check whether the segment n -> n+1 crosses the split line

            x3 = ((float[]) start.points.elementAt(n))[0];
            y3 = ((float[]) start.points.elementAt(n))[1];
            x4 = ((float[]) start.points.elementAt(n + 1))[0];
            y4 = ((float[]) start.points.elementAt(n + 1))[1];

            // ua is the crossing's position along the split line from (x1,y1) to (x2,y2), and ub
            // its position along the segment; both in [0,1] means the segment crosses the line
            // inside the node. Parallel segments make the denominator zero, giving infinity or
            // NaN, which fails the range test. Example: line (5,0)-(5,10) and segment (0,2)-(10,2)
            // give ua = -20/-100 = 0.2 and ub = 0.5, so the crossing is (5, 2).
            ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
            ub = ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)) / ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));

            // The current point always gets added to the correct child
            float []p1 = new float[]{x3, y3, 0};
            float []p3 = new float[]{x4, y4, 0};
            // Only the first point is added here; every later point arrives as the end p3 of the
            // previous segment.
            if (n == 0) {
                current.add(p1);
            }

            if (ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1) {
                intersections++;
                x = x1 + ua * (x2 - x1);
                y = y1 + ua * (y2 - y1);

                float []p2 = new float[]{x, y, 0};

                // The crossing point ends the current piece and, after the switch, also starts the
                // other one, so both pieces meet on the split line.
                current.add(p2);

                // Each child keeps one piece, added to its node once after the loop.
                // we intersect so we need to switch children
                if (currentNode == right) {
                    currentNode = left;
                    current = leftpoly;
                } else {
                    currentNode = right;
                    current = rightpoly;
                }
                current.points.addElement(p2);
            }

            current.points.addElement(p3);
        }

        // Each non-empty piece is closed by repeating its first point. A polygon lying wholly on
        // one side leaves the other piece empty, and that piece is not added.
        if (leftpoly.points.size() > 0) {
            leftpoly.points.addElement(leftpoly.points.elementAt(0));
            left.elements.addElement(leftpoly);
        }

        if (rightpoly.points.size() > 0) {
            rightpoly.points.addElement(rightpoly.points.elementAt(0));
            right.elements.addElement(rightpoly);
        }
    }

    /**
     * Halves this node's box, clips every piece into the two children, then empties this node, so
     * after sorting only unsplit nodes hold pieces. The depth parameter is the limit and hides the
     * field; this.depth is the node's own level.
     */
    public void sortPolygonNodes (int chainWeight, int depth) {
        // Split the node into two and re order the elements
        float x1, y1;

        x1 = 0; y1 = 0;

        // Example: box (0,0)-(10,10) at depth 0 gives left (0,0)-(5,10) and right (5,0)-(10,10).
        // At depth 1, the box (0,0)-(5,10) gives right (0,0)-(5,5) and left (0,5)-(5,10).
        if (this.depth % 2 == 0) {
            x1 = p1[0] + ((p2[0] - p1[0]) / 2);

            // Ensure the child node ends up smaller, not larger
            left = new PolygonNode (this, p1, new float[] {x1, p2[1], 0});
            right = new PolygonNode (this, new float[] {x1, p1[1], 0}, p2);
        } else {
            y1 = p1[1] + ((p2[1] - p1[1]) / 2);

            // Ensure the child node ends up smaller, not larger
            right = new PolygonNode (this, p1, new float[] {p2[0], y1, 0});
            left = new PolygonNode (this, new float[] {p1[0], y1, 0}, p2);
        }

        for (int i = 0; i < elements.size(); i++) {
            SPolygon c = (SPolygon) elements.elementAt(i);

            // 1 = horizontal
            // 0 = vertical
            if (this.depth % 2 == 0) {
                split (c, left, right, x1, p1[1], x1, p2[1], 1);
            } else {
                split (c, left, right, p1[0], y1, p2[0], y1, 0);
            }
        }

        elements.removeAllElements();

        // Below the depth limit, a child is split again only if it holds more than chainWeight
        // pieces, and an empty child is dropped. At the limit both children stay even when empty,
        // and writeNode still writes them.
        if (this.depth < depth) {
            if (left.elements.size() > 0) {
                if (left.elements.size() > chainWeight) {
                    left.sortPolygonNodes(chainWeight, depth);
                }
            } else {
                left = null;
            }

            if (right.elements.size() > 0) {
                if (right.elements.size() > chainWeight) {
                    right.sortPolygonNodes(chainWeight, depth);
                }
            } else {
                right = null;
            }
        }
    }

    /**
     * Children are written before the node so their offsets are known when the node stores them.
     * The returned offset is this node's, so for the root it belongs to the last node written.
     */
    public int writeNode (ByteBuffer bb) {
        if (left != null) {
            left.writeNode(bb);
        }

        if (right != null) {
            right.writeNode(bb);
        }

        // record node position
        pointer = bb.position();
        bb.putShort((short)0xFF);
        bb.putFloat(p1[0]);
        bb.putFloat(p1[1]);
        bb.putFloat(p2[0]);
        bb.putFloat(p2[1]);

        if (left != null) bb.putInt(left.pointer);
        else bb.putInt(-1);

        if (right != null) bb.putInt(right.pointer);
        else bb.putInt(-1);

        // Counts are cast to short, so a piece or point count above 32767 wraps to a negative
        // value when read back.
        bb.putShort((short) elements.size());

        for (int i = 0; i < elements.size(); i++) {
            SPolygon temp = (SPolygon) elements.elementAt(i);

            bb.putInt(temp.metaDataPointer);
            bb.putShort((short) temp.points.size());

            for (int q = 0; q < temp.points.size(); q++) {
                float[] p = (float[]) temp.points.elementAt(q);
                bb.putFloat(p[0]);
                bb.putFloat(p[1]);
                bb.putFloat(p[2]);
            }
        }        
        
        return pointer;
    }
}
