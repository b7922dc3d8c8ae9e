/*
 * Builds and renders a polyline layer stored in two direct byte buffers: one holds deduplicated
 * metadata records, the other a header followed by a binary spatial tree of polyline pieces.
 * Polylines are collected with addPolyLine. sort() then deduplicates their metadata, splits them
 * into a PolyLineNode tree and writes the header and tree into geoData. paint() walks that written
 * tree from the root offset stored in the header and descends only into children whose bounds meet
 * the viewport. It projects each vertex to screen pixels, draws each segment and passes on-screen
 * segments to the metadata handler.
 */
package org.bradavik.layers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.bradavik.ColorSwapper;

public class PolyLineLayer extends Layer {
  
  public PolyLineLayer(float lon_1, float lat_1, float lon_2, float lat_2, Color renderColor, int renderWidth, String[] metaDataHeaders, MetaDataHandler metaDataHandler) {
    super(lon_1, lat_1, lon_2, lat_2, renderColor, renderWidth, POLYLINE, metaDataHeaders, metaDataHandler);
  }
  
  public PolyLineLayer(ByteBuffer geoData, int geoDataPointer, ByteBuffer metaData, int metaDataHeaderPointer, MetaDataHandler metaDataHandler) {
    super(geoData, geoDataPointer, metaData, metaDataHeaderPointer, metaDataHandler);
  }

  /**
   * Each polyline starts with metadata pointer -1, and its metadata sits at the same index in
   * meta; sort() relies on that index pairing to assign real pointers.
   */
  public void addPolyLine(float[][] polyLine, String[] metaData) {
    elements.add(new PolyLine(polyLine, -1));
    meta.add(metaData);
  }
    
  public int sort(int maxWeight, int maxDepth) {
    // The root is given the layer's own elements Vector, not a copy, so after sorting that Vector
    // is empty and the polylines live only in the tree's child nodes.
    PolyLineNode root = new PolyLineNode(null, new float[]{lon_1, lat_1}, new float[]{lon_2, lat_2}, elements);
        
    // compile all the metadata together
    Hashtable metaHash = new Hashtable();
    int metadataSize = 0;
    for (int m=0;m<meta.size();m++) {
      String temp[] = (String[]) meta.elementAt(m);
      String hash = MetaDataUtils.concatMetaData(temp);
    
      // Records are keyed by the concatenation of their strings, so identical records are stored
      // once and shared by every polyline that carries them.
      String[] check = (String[]) metaHash.get(hash);
      if (check == null) {
        metaHash.put(hash, temp);
        // Sizes count the bytes that getBytes() writes; the 1.2 factor below adds slack.
        metadataSize+=4;
        
        for (int q=0;q<temp.length;q++) {
          metadataSize+=temp[q].getBytes().length+4;
        }
      }
    }
    
    // set metadata for storage
    metadataSize+=4;
    for (int d=0;d<metaDataHeaders.length;d++) {
      metadataSize+=4;
      metadataSize+=metaDataHeaders[d].getBytes().length;
    }

    Enumeration em = metaHash.keys();
    Hashtable metaPointerHash = new Hashtable();
    
    if (metadataSize == 0) metadataSize = 256;
    metaData = ByteBuffer.allocateDirect((int) (metadataSize * 1.2d));
    
    int metaPointer = 0;
    
    // Layout: a short count of header names, then each name as a short byte length followed by its
    // bytes; records follow in the same length-prefixed form. Lengths are bytes from getBytes() in
    // the platform default charset, not character counts.
    metaData.putShort((short) metaDataHeaders.length);
    for (int d=0;d<metaDataHeaders.length;d++) {
      byte[] bytes = metaDataHeaders[d].getBytes();
      metaData.putShort((short) bytes.length);
      metaData.put(bytes);        
    }
    int bytesize = 0;
    try {
      while (em.hasMoreElements()) {
        String hash = (String) em.nextElement();
        String[] data = (String[]) metaHash.get(hash);
        
        // The position is captured before the record's count is written, so the stored pointer
        // addresses the record's leading count short.
        metaPointer = metaData.position();
        bytesize = (short) data.length;
          
        metaData.putShort((short) data.length);
        for (int d=0;d<data.length;d++) {
          byte[] bytes = data[d].getBytes();
          metaData.putShort((short) bytes.length);
          metaData.put(bytes);        
        }
        
        metaPointerHash.put(hash, new Integer(metaPointer));
      }
    } catch (Exception ef) {
      // A write past capacity throws BufferOverflowException, which lands here and is reported
      // with the computed size and current position; no further records are written after that.
      ef.printStackTrace();
      System.out.println("metadatasize="+metadataSize+
                         " positoin="+metaData.position()+
                         " capacity="+metaData.capacity()+
                         " bytesize="+bytesize);
    }
    
    // reset polylines to point to new combined metadata
    for (int i=0;i<elements.size();i++) {
      // meta and elements share indexes, so the i-th record belongs to the i-th polyline. Pointers
      // must be set before sorting because split() copies each polyline's metaDataPointer into
      // every piece it cuts.
      String temp[] = (String[]) meta.elementAt(i);
      String hash = MetaDataUtils.concatMetaData(temp);
      
      Integer metaDataPointer = ((Integer)metaPointerHash.get(hash));
      PolyLine tempLine = (PolyLine) elements.elementAt(i);
      tempLine.metaDataPointer = metaDataPointer.intValue();
    }
    
    // Splits with a chain weight of 500 pieces per node and a depth limit of 16.
    root.sortPolyLineNodes(500, 16);
        
    // count the nodes
    int nodeCount = 0;
    int polylineCount = 0;
    int pointCount = 0;
    
    // A depth-first walk over the finished tree counts nodes, pieces and vertices so the geometry
    // buffer can be sized to fit exactly; pieces outnumber the input polylines wherever a split
    // cut one.
    Stack s = new Stack();
    s.push(root);
    
    while (!s.empty()) {
      PolyLineNode temp = (PolyLineNode) s.pop();
      nodeCount++;
      
      if (temp.left != null) s.push(temp.left);
      if (temp.right != null) s.push(temp.right);
      
      for (int i=0; i<temp.elements.size(); i++) {
        polylineCount++;
        
        PolyLine v = (PolyLine) temp.elements.elementAt(i);
        for (int q=0;q<v.polyline.length;q++) {
          pointCount++;
        }
      }
    }
    
    // The header fields sum to 80 bytes: 4+2+16+4+4+8+2+8+32.
    int headerBytes = 4 + // version
    2 + // geometry type
    16 + // layer bounds
    4 + // metadata pointer
    4 + // parent pointer 
    2 + 2 + 2 + 2 + //rgba
    2 + // renderwidth 
    4 + 4 + //min threshold, max threshold
    32; // classname of handler plus spaces
    
    // Matches the record writeNode emits: marker, four bound floats, two child offsets and an
    // element count, 28 bytes in all.
    int nodeBytes = 2 + // validation marker
    16 + // node bounds
    4 + 4 + // node pointers
    2; // element count
    
    int elementBytes = 4 + // metadata pointer
    2;  // point count
    
    // Each vertex is written as x, y and a third float.
    int pointBytes = 12; // 3 x 4 bytes per float
    
    System.out.println(nodeCount+" Nodes "+polylineCount+" Polylines "+pointCount+" points");
    System.out.println("estimated bytebuffer = "+
                       (headerBytes + 
                       (nodeBytes*nodeCount) + 
                       (elementBytes*polylineCount) + 
                       (pointBytes*pointCount)));
    
    // For example, 3 nodes, 4 pieces and 10 vertices need 80 + 84 + 24 + 120 = 308 bytes.
    geoData = ByteBuffer.allocateDirect( headerBytes + 
                                         (nodeBytes*nodeCount) + 
                                         (elementBytes*polylineCount) + 
                                         (pointBytes*pointCount));
    
    // build initial header
    geoDataPointer = 0;
    // The header holds a version float, geometry type, layer bounds, metadata header pointer, a
    // zero parent pointer, colour as four shorts, render width, both thresholds and the handler
    // name; paint reads only the root offset back from it.
    geoData.putFloat(0.1f);
    geoData.putShort((short) geometryType);
    geoData.putFloat(lon_1);
    geoData.putFloat(lat_1);
    geoData.putFloat(lon_2);
    geoData.putFloat(lat_2);
    
    geoData.putInt(metaDataHeaderPointer);
    geoData.putInt(0);              // no parent layer pointer    
    
    geoData.putShort((short) renderColor.getRed());
    geoData.putShort((short) renderColor.getGreen());
    geoData.putShort((short) renderColor.getBlue());
    geoData.putShort((short) renderColor.getAlpha());
    
    geoData.putShort((short) renderWidth);
    geoData.putFloat(min_threshold);
    geoData.putFloat(max_threshold);
    
    // Only the simple class name is stored, left-padded with spaces to 32 characters; a
    // 20-character name gets 12 leading spaces, and a name over 32 characters gets none.
    String classname = metaDataHandler.getClass().getName();
    int offset = classname.lastIndexOf(".");
    String handler = classname.substring(offset+1, classname.length());
    int pad = 32-handler.length();
    String padding = "";
    for (int p=0;p<pad;p++) {
      padding+=" ";
    }
    handler = padding+handler;
    byte[] handler_bytes = handler.getBytes();                      
    geoData.put(handler_bytes);
    
    // spit out all the vertexes
    int pointer = root.writeNode(geoData);
    
    geoData.position(23);     // jump back to the root pointer in the header and update
    // paint() reads this int from offset 23 plus the layer's base offset to find where its walk
    // starts.
    geoData.putInt(pointer);
    
    // Dropping the tree leaves geoData as the only copy of the geometry, since sorting emptied the
    // layer's elements Vector.
    root=null;
    System.gc();
    return 0;
  }

  public String[][] query(float lon_1, float lat_1, float lon_2, float lat_2) {    
    return new String[1][1];
  }
  
  /**
   * Draws only when screenDiag is above min_threshold and at or below max_threshold. A
   * max_threshold of exactly 10 is first raised to 11, so screenDiag values in (10, 11] are also
   * drawn.
   */
  public void paint(Graphics g) {
    // The duplicates share the same bytes but have their own positions, so the seeking below does
    // not move the positions of the previous buffer objects.
    geoData = geoData.duplicate();
    metaData = metaData.duplicate();
    
    // Resets the handler before this pass feeds it segments.
    metaDataHandler.reset();
    
    if (max_threshold==10.0f) max_threshold = 11.0f;
    if (this.screenDiag <= min_threshold) return;
    if (this.screenDiag > max_threshold) return;
      
    g.setColor(ColorSwapper.swapColor(renderColor, true));
    
    // Stored tree offsets are relative to the start of this layer's data, so geoDataPointer is
    // added to each one; -1 marks a missing child and is left unchanged.
    geoData.position(23+geoDataPointer);
    int root = geoData.getInt()+geoDataPointer;    
    
    float[] np1 = new float[2];
    float[] np2 = new float[2];
    // Nodes are visited depth-first from an explicit stack. The root is always visited, and a
    // child is pushed only when its bounds intersect the viewport.
    Stack s = new Stack();
    s.push(new Integer(root));
    
    while (!s.empty()) {
      int pointer = ((Integer) s.pop()).intValue();
      geoData.position(pointer);
      
      // Every node record begins with 255; any other value ends the whole program.
      short validate = geoData.getShort();
      if (validate != 255) {
        System.out.println("bad data - "+validate);
        System.exit(0);
      }
      
      // skip the node bounds
      geoData.getFloat();
      geoData.getFloat();
      geoData.getFloat();
      geoData.getFloat();
      
      int left = geoData.getInt();
      if (left != -1) left+=geoDataPointer;
      int right = geoData.getInt();
      if (right != -1) right+=geoDataPointer;

      if (left != -1) {
        // The child's bounds are read by jumping to it and back, so reading resumes at this node's
        // element count.
        int mark = geoData.position();
        
        geoData.position(left);
        
        validate = geoData.getShort();
        if (validate != 255) {
          System.out.println("bad data - "+validate);
          System.exit(0);
        }
        
        np1[0] = geoData.getFloat();
        np1[1] = geoData.getFloat();
        np2[0] = geoData.getFloat();
        np2[1] = geoData.getFloat();
        geoData.position(mark);
        
        if (boundsCollision(new float[]{(float) vp_lon_1, (float) vp_lat_1},
                            new float[]{(float) vp_lon_2, (float) vp_lat_2}, np1, np2)) {
          s.push(new Integer(left));
        }
      }

      if (right != -1) {
        int mark = geoData.position();
        
        geoData.position(right);
        
        validate = geoData.getShort();
        if (validate != 255) {
          System.out.println("bad data - "+validate);
          System.exit(0);
        }
        
        np1[0] = geoData.getFloat();
        np1[1] = geoData.getFloat();
        np2[0] = geoData.getFloat();
        np2[1] = geoData.getFloat();
        geoData.position(mark);
        if (boundsCollision(new float[]{(float) vp_lon_1, (float) vp_lat_1},
                            new float[]{(float) vp_lon_2, (float) vp_lat_2}, np1, np2)) {
          s.push(new Integer(right));
        }
      }
      
      // Elements follow the child offsets directly and must be read in full, since where each
      // piece ends depends on its own point count.
      short elements = geoData.getShort();
      
      double latDiff = Math.abs(vp_lat_1-vp_lat_2);
      double lonDiff = Math.abs(vp_lon_1-vp_lon_2);
      
      double widthD = width;
      double heightD = height;
      
      for (int e=0;e<elements;e++) {
        // Stored pointers are relative to the metadata header block, so metaDataHeaderPointer is
        // added before decoding.
        int metaDataPointer = geoData.getInt() + metaDataHeaderPointer;
        String[] metaDataRecord = MetaDataUtils.decodeMetaData(metaData, metaDataPointer);        
        
        int points = geoData.getShort();
        float xf = geoData.getFloat();
        float yf = geoData.getFloat();
        geoData.getFloat(); // elevation, unused
        // Linear projection: with viewport longitudes 10 to 20 and width 800, longitude 15 maps to
        // x = (15-10)/10*800 = 400. Latitude is flipped: with latitudes 50 to 60 and height 600,
        // latitude 52.5 gives y = 600 - 0.25*600 = 450, so vp_lat_1 is the bottom edge.
        int ox = (int) (((xf)-vp_lon_1)/lonDiff*widthD);
        int oy = (int) (heightD-(((yf)-vp_lat_1)/latDiff)*heightD);
        
        // Each vertex after the first closes a segment with the previous one, so n points draw n-1
        // segments.
        for (int p=1;p<points;p++) {
          xf = geoData.getFloat();
          yf = geoData.getFloat();
          geoData.getFloat(); // elevation, unused
          int x = (int) (((xf)-vp_lon_1)/lonDiff*widthD);
          int y = (int) (heightD-((yf-vp_lat_1)/latDiff)*heightD);
          
          int lineWidth = renderWidth;
          // Below a screen diagonal of 0.3 the width doubles; a width of 1 becomes 2 and then
          // takes the stroked path.
          if (screenDiag < 0.3f) lineWidth*=2;
              
          // Widths under 2 use the current stroke. Wider lines use a butt-capped stroke one pixel
          // wider than lineWidth, and the old stroke is restored so later drawing is unaffected.
          if (lineWidth < 2) {
            g.drawLine(ox, oy, x, y);
          } else {
            Graphics2D g2 = (Graphics2D) g;
            Stroke oldStroke = g2.getStroke();
            Stroke newStroke = new BasicStroke(lineWidth+1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
            g2.setStroke(newStroke);
            g2.drawLine(ox, oy, x, y);
            g2.setStroke(oldStroke);          
        
          }
    
          // The handler receives pixel coordinates with a zero third value, and only when at least
          // one end lies inside the width by height area; a segment crossing the screen with both
          // ends outside is skipped.
          float[][] seg = new float[][]{{ox,oy,0},{x,y,0}};
          
          // do a simple test to make sure we don't pick up any points that are off screen
          if (    (x >= 0 && x < width && y >= 0 && y < height) ||
                  (ox >= 0 && ox < width && oy >= 0 && oy < height)
              ) {
            metaDataHandler.evaluateLine(seg, metaDataRecord);
          }
          
          // The end point becomes the start of the next segment.
          ox=x;
          oy=y;
        }
      }
    }
  }
  
  public int write(RandomAccessFile raf) throws IOException {
    return 0;
  }

}
