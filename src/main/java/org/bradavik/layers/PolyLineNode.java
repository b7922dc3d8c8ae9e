/*
 * Binary spatial tree that cuts polylines at node midlines. Starting from one node holding every
 * polyline, sortPolyLineNodes halves the node's box, by x at even depths and by y at odd depths.
 * It uses split to cut each polyline into pieces on either side, empties the node and recurses
 * into children over the chain weight. writeNode then writes the tree into a ByteBuffer children
 * first, so every parent can record its children's byte offsets.
 */
package org.bradavik.layers;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Node of a binary spatial tree that holds polylines split along the node bounds
 */
class PolyLineNode {
  /**
   * Byte offset of this node's record, set by writeNode; the parent reads it after its children
   * are written.
   */
  public int pointer;
  float[] p1, p2;
  PolyLineNode parent;
  public PolyLineNode left, right;
  public Vector elements;
  /**
   * 0 for the root, otherwise the parent's depth plus one; its parity picks the split axis.
   */
  int depth = 0;
  
  public PolyLineNode(PolyLineNode parentNode, float[] p1, float[] p2) {
    this.parent = parentNode;
    if (parent != null) {
      depth = parent.depth+1;
    }
    this.p1 = p1;
    this.p2 = p2;
    elements = new Vector();
  }
  
  /**
   * The Vector is kept, not copied, so sorting later empties the caller's Vector.
   */
  public PolyLineNode(PolyLineNode parentNode, float[] p1, float[] p2, Vector elements) {
    this.parent = parentNode;
    if (parent != null) {
      depth = parent.depth+1;
    }
    this.p1 = p1;
    this.p2 = p2;
    this.elements = elements;
  }
  
  /**
   * Cuts one polyline along the line (x1,y1)-(x2,y2) into pieces that alternate between left and
   * right at each crossing; side 1 means a vertical line at x1, side 0 a horizontal line at y1.
   * Example: (0,0)-(10,0) cut at x1=5 from y -1 to 1 gives ua=ub=0.5 and crossing (5,0). It starts
   * left because 5 > 0, so left gets (0,0)-(5,0) and right gets (5,0)-(10,0).
   */
  public void split(PolyLine start, PolyLineNode left, PolyLineNode right, float x1, float y1, float x2, float y2, int side) {
    float x=0,y=0,x3=0,y3=0,x4=0,y4=0,ua=0,ub=0;

    int intersections = 0;
    
    x3 = start.polyline[0][0];
    y3 = start.polyline[0][1];
    x4 = start.polyline[1][0];
    y4 = start.polyline[1][1];
    
    PolyLineNode currentNode = left;
    Vector current = new Vector();
    
    // The first vertex picks the starting child: above the horizontal line, or left of the
    // vertical line, goes left; a vertex exactly on the line goes right.
    if (side==0) {
      if (y1 < y3) {
        currentNode = left;
      } else {
        currentNode = right;
      }
    } else {
      if (x1 > x3) {
        currentNode = left;
      } else {
        currentNode = right;
      }
    }

    float[] p1, p2, p3;
    
    for (int n=0;n<start.polyline.length-1;n++) {
      x3 = start.polyline[n][0];
      y3 = start.polyline[n][1];
      x4 = start.polyline[n+1][0];
      y4 = start.polyline[n+1][1];
      
      // ua is the position along the cutting line and ub along the segment; both in 0..1 means
      // they cross. A parallel segment gives a zero denominator, and float division then yields
      // NaN or infinity, which fails the range test, so no crossing is counted.
      ua = (((x4-x3)*(y1-y3)-(y4-y3)*(x1-x3))/ ((y4-y3)*(x2-x1)-(x4-x3)*(y2-y1)));
      ub = (((x2-x1)*(y1-y3)-(y2-y1)*(x1-x3))/ ((y4-y3)*(x2-x1)-(x4-x3)*(y2-y1)));

      p1 = new float[]{x3, y3, 0};
      p3 = new float[]{x4, y4, 0};
      
  
      if (n==0) current.add(p1);
      if ((ua>=0.0f && ua<=1.0f) && (ub>=0.0f && ub<=1.0f)) {
        intersections++;
        
        // The crossing point is shared: it ends the current piece and starts the next.
        x=x1+ua*(x2-x1);
        y=y1+ua*(y2-y1);
        
        p2 = new float[] {x,y,0};
        current.add( p2);
   
        if (current.size()>0) {
          float[][] points = new float[current.size()][3];
          for (int q=0;q<current.size();q++) {
            float[] p = (float[]) current.elementAt(q);
            points[q] = p;
          }
          PolyLine pl = new PolyLine(points, start.metaDataPointer);
          currentNode.elements.addElement(pl);
        }
        
        current = new Vector();
        
        if (currentNode==right) {
          currentNode = left;
        } else {
          currentNode = right;
        }
        
        current.add(p2);
      }
      current.add(p3);
    }
    
    // Whatever follows the last crossing, or the whole polyline if there was none, goes to the
    // side last switched to.
    if (current.size()>0) {
      float[][] points = new float[current.size()][3];
      for (int q=0;q<current.size();q++) {
        float[] p = (float[]) current.elementAt(q);
        points[q] = p;
      }
      PolyLine pl = new PolyLine(points, start.metaDataPointer);
      currentNode.elements.addElement(pl);
    }
  }

  /**
   * chainWeight is the piece count a child must exceed to be split again, and depth is the limit
   * on this.depth. Any node this is called on is split at least once.
   */
  public void sortPolyLineNodes(int chainWeight, int depth) {
    float x1=0, y1=0;
    
    if ((this.depth % 2)==0) {
      x1 = p1[0]+((p2[0]-p1[0])/2);                                      // vertical split
      left = new PolyLineNode(this, p1, new float[]{x1, p2[1], 0});
      right = new PolyLineNode(this, new float[]{x1, p1[1], 0}, p2);
    } else {
      // Left is the half above y1, matching split's choice of left for vertices above a horizontal
      // line.
      y1 = p1[1]+((p2[1]-p1[1])/2);                                      // horizontal split
      right = new PolyLineNode(this, p1, new float[]{p2[0], y1, 0});
      left = new PolyLineNode(this, new float[]{p1[0], y1, 0}, p2);
    }
    
    for (int i=0;i<elements.size();i++) {
      PolyLine c = (PolyLine) elements.elementAt(i);
      
      // split individual segments
      if ((this.depth % 2)==0) {
        split(c, left, right, x1, p1[1], x1, p2[1], 1);
      } else {
        split(c, left, right, p1[0], y1, p2[0], y1, 0);
      }
    }
    
    // All pieces now live in the children, so inner nodes are written with no elements.
    elements.removeAllElements();
    
    // At the depth limit both children are kept, even empty ones, and written with a zero count.
    // Below the limit an empty child is removed, and a child is split again only when it holds
    // more than chainWeight pieces.
    if (this.depth < depth) {
      
      if (left.elements.size()>0) {
        if (left.elements.size()>chainWeight) {
          left.sortPolyLineNodes(chainWeight, depth);
        }
      } else {
        left = null;
      }
      
      if (right.elements.size()>0) {
        if (right.elements.size()>chainWeight) {
          right.sortPolyLineNodes(chainWeight, depth);
        }
      } else {
        right = null;
      }
    }      
  }
  
  /**
   * Post-order write, so children's offsets exist before the parent stores them. Each record is
   * marker 255, four bound floats, left and right offsets (-1 when absent) and a short piece
   * count. Each piece follows as its metadata pointer, a short point count and three floats per
   * point. Returns this node's offset, which for the root is the last record written.
   */
  public int writeNode(ByteBuffer bb) {
    if (left!=null) left.writeNode(bb);
    if (right!=null) right.writeNode(bb);
    
    pointer = bb.position();
    
    bb.putShort((short) 255);
    bb.putFloat(p1[0]);
    bb.putFloat(p1[1]);
    bb.putFloat(p2[0]);
    bb.putFloat(p2[1]);
    
    if (left!=null) {
      bb.putInt(left.pointer);
    } else {
      bb.putInt(-1);
    }

    if (right!=null) {
      bb.putInt(right.pointer);
    } else {
      bb.putInt(-1);
    }

    bb.putShort((short) elements.size());
    for (int i=0;i<elements.size();i++) {
      PolyLine temp = (PolyLine) elements.elementAt(i);
      bb.putInt(temp.metaDataPointer);
      bb.putShort((short) temp.polyline.length);
      
      for (int q=0;q<temp.polyline.length;q++) {
        float[] p = temp.polyline[q];
        bb.putFloat(p[0]);
        bb.putFloat(p[1]);
        bb.putFloat(p[2]);
      }
    }
    
    return pointer;
  }
}
