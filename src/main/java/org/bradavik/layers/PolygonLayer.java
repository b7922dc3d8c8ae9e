/*
 * Holds polygons with metadata records and packs them into two direct byte buffers that painting
 * and bounding-box queries read without rebuilding objects. addPolygon appends to the inherited
 * elements and meta vectors. sort then writes each distinct record once into metaData, splits the
 * polygons through a tree of PolygonNode halves and serialises a header plus the tree into
 * geoData. paint and query both read the root offset from the geoData header, walk nodes with an
 * explicit stack, push only children whose bounds pass boundsCollision, and decode each piece's
 * points and record. geoData and metaData must exist, from sort or the buffer constructor, before
 * paint or query runs.
 */
package org.bradavik.layers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.bradavik.ColorSwapper;

/**
 * A Layer describing a set of shapes, optimised for fast rendering and querying. <br>
 * Polygons are a list of points representing a closed area
 * The order of points determines where each line is drawn.
 * That means that (0,0) -> (1,0) -> (1,1) -> (0,1)
 * will create a square
 * (0,0) -> (1,0) -> (1,1) -> (0,0) -> (0,1)
 * will create something that looks like an hourglass
 */
public class PolygonLayer extends Layer {

    /**
     * Starts an empty layer for addPolygon and sort; the bounds become the root node's box in sort
     * and are written into the geoData header.
     */
    public PolygonLayer(float lon_1, float lat_1, float lon_2, float lat_2,
                        Color renderColor, int renderWidth,
                        String metaData_headers[], MetaDataHandler handler) {
        super(lon_1, lat_1, lon_2, lat_2, renderColor, renderWidth, POLYGON, metaData_headers, handler);
    }

    /**
     * Wraps buffers that are already built. paint and query treat geoDataPointer as the offset of
     * this layer's header inside geoData, and add metaDataHeaderPointer to each stored record
     * pointer.
     */
    public PolygonLayer (ByteBuffer geoData, int geoDataPointer, ByteBuffer metaData, int metaDataHeaderPointer, MetaDataHandler metaDataHandler) {
        super(geoData, geoDataPointer, metaData, metaDataHeaderPointer, metaDataHandler);
    }

    /** Add a polygon to the layer with an associated String of meta data */
    public void addPolygon(float[][] polygon, String metaData[]) {
        // The -1 pointer is a placeholder that sort replaces with the record's offset in metaData.
        // Points are kept by reference and each needs at least x and y. A polygon needs two or
        // more points because splitting reads the second one. The closing edge is only walked if
        // the last point repeats the first.
        SPolygon temp = new SPolygon(-1);

        for (int i = 0; i < polygon.length; i++) {
            temp.add(polygon[i]);
        }

        // elements and meta grow together, so index i in both refers to the same polygon; sort
        // relies on this when it assigns pointers.
        elements.add(temp);
        meta.add(metaData);
    }

    /** Sort the polygons into an optimised byte array structure */
    public int sort (int maxWeight, int maxDepth) {
        // The root shares the layer's elements vector rather than copying it. sortPolygonNodes
        // empties the root's vector after splitting, so the layer's own list is empty once sorting
        // ends.
        PolygonNode root = new PolygonNode(null, new float[] {lon_1, lat_1}, new float[] {lon_2, lat_2}, elements);

        Hashtable metaHash = new Hashtable();
        int metadataSize = 0;
        for (int m = 0; m < meta.size(); m++) {
            String[] temp = (String[]) meta.elementAt(m);
            String hash = MetaDataUtils.concatMetaData(temp);
            String[] check = (String[]) metaHash.get(hash);
            if (check == null) {
                metaHash.put(hash, temp);
                // Each distinct record costs a 4-byte count slot plus 4 bytes per field slot and
                // its bytes; duplicates keyed by the concatenated text are stored once and share
                // one pointer.
                metadataSize+=4;
                for (int q = 0; q < temp.length; q++) {
                    // Byte lengths come from getBytes in the default charset, not from character
                    // counts. Example: a record {"A","BC"} is estimated at 4 + (1+4) + (2+4) = 15
                    // bytes, while the write loop below stores it in 2 + (2+1) + (2+2) = 9, since
                    // counts and lengths are written as shorts.
                    metadataSize += temp[q].getBytes().length + 4;
                }
            }
        }

        // Header block: a count slot plus, per header, a length slot and its bytes.
        metadataSize+=4;
        for (int d = 0; d < metaDataHeaders.length; d++) {
            metadataSize += 4;
            metadataSize+=metaDataHeaders[d].getBytes().length;
        }

        Enumeration em = metaHash.keys();
        Hashtable metaPointerHash = new Hashtable();

        if (metadataSize == 0) metadataSize = 1024;
        // The 1.2 factor gives headroom.
        metaData = ByteBuffer.allocateDirect((int)(metadataSize*1.2));

        int metaPointer = 0;

        // The header block goes first, at position 0 of metaData: a short header count, then each
        // header as a short byte length followed by its bytes.
        metaData.putShort((short) metaDataHeaders.length);
        for (int d = 0; d < metaDataHeaders.length; d++) {
            byte[] bytes = metaDataHeaders[d].getBytes();
            metaData.putShort((short) bytes.length);
            metaData.put(bytes);
        }

        // Records follow the header in whatever order the Hashtable enumerates its keys. The order
        // does not matter, because each record's start offset is saved in metaPointerHash under
        // the same key.
        while (em.hasMoreElements()) {
            String hash = (String) em.nextElement();
            String[] data = (String[]) metaHash.get(hash);

            metaPointer = metaData.position();
            metaData.putShort((short) data.length);
            for (int d = 0; d < data.length; d++) {
                byte[] bytes = data[d].getBytes();
                metaData.putShort((short) bytes.length);
                metaData.put(bytes);
            }

            metaPointerHash.put(hash, new Integer(metaPointer));
        }

        // This must run before sortPolygonNodes: split copies each polygon's pointer into every
        // piece it creates, and sorting clears the vector this loop reads.
        for (int i = 0; i < elements.size(); i++) {
            String[] temp = (String[]) meta.elementAt(i);
            String hash = MetaDataUtils.concatMetaData(temp);
            Integer metaDataPointer = (Integer) metaPointerHash.get(hash);

            SPolygon tempPolygon = (SPolygon) elements.elementAt(i);
            tempPolygon.metaDataPointer = metaDataPointer.intValue();
        }

        // Children holding more than 500 pieces are split again until depth 16 is reached.
        root.sortPolygonNodes(500, 16);

        // Count nodes, polygons and points to size the geo data buffer
        int nodeCount = 0;
        int polygonCount = 0;
        int pointCount = 0;

        Stack s = new Stack();
        s.push(root);

        while (!s.empty()) {
            PolygonNode temp = (PolygonNode) s.pop();
            nodeCount++;

            if (temp.left != null) s.push(temp.left);
            if (temp.right != null) s.push(temp.right);
            
            for (int i = 0; i < temp.elements.size(); i++) {
                polygonCount++;
                SPolygon v = (SPolygon) temp.elements.elementAt(i);
                for (int q = 0; q < v.points.size(); q++) {
                    pointCount++;
                }
            }
        }

        // 80 bytes, matching the writes below: version float, type short, four bound floats, two
        // ints, four colour shorts, width short, two threshold floats and a 32-byte handler name.
        int headerBytes = (int) (4.f + 2.f + (4.f * 4.f) + 4.f + 4.f + 2.f + 2.f + 2.f + 2.f + 2.f + (4.f * 2.f) + 32.f);
        // Per node 28 bytes (marker, bounds, two child offsets, piece count), per piece 6 (record
        // pointer and point count) and per point 12 (x, y and elevation floats), matching
        // writeNode's layout.
        int nodeBytes = 2 + (4 * 4) + 4 + 4 + 2;
        int elementBytes = 4 + 2;
        int pointBytes = 4 + 4 + 4;

        System.out.println("" + nodeCount + " Nodes " + polygonCount + " Polylines " + pointCount + " points");
        System.out.println("estimated bytebuffer = "
            + (headerBytes + (nodeBytes * nodeCount) + (elementBytes * polygonCount) + (pointBytes * pointCount)));

        // The buffer is sized exactly from these counts, so a write beyond them raises a
        // BufferOverflowException.
        geoData = ByteBuffer.allocateDirect(headerBytes + (nodeBytes * nodeCount) + (elementBytes * polygonCount) + (pointBytes * pointCount));

        geoDataPointer = 0;

        // save pointer to metadata header in geodata
        geoData.putFloat(0.1f); // Layer version
        geoData.putShort((short) geometryType);
        geoData.putFloat(lon_1);
        geoData.putFloat(lat_1);
        geoData.putFloat(lon_2);
        geoData.putFloat(lat_2);
        geoData.putInt(metaDataHeaderPointer);
        geoData.putInt(0);

        geoData.putShort((short) renderColor.getRed());
        geoData.putShort((short) renderColor.getGreen());
        geoData.putShort((short) renderColor.getBlue());
        geoData.putShort((short) renderColor.getAlpha());

        geoData.putShort((short) renderWidth);
        geoData.putFloat(min_threshold);
        geoData.putFloat(max_threshold);

        // The handler is identified by its simple class name, left-padded with spaces to 32
        // characters. For example, x.y.Handler is stored as 25 spaces followed by Handler. Names
        // longer than 32 characters get no padding and are not cut.
        String classname = metaDataHandler.getClass().getName();
        int offset = classname.lastIndexOf(".");
        String handler = classname.substring(offset+1, classname.length());
        int pad = 32 - handler.length();
        String padding = "";

        for (int p = 0; p < pad; p++) padding+=" ";

        handler = padding + handler;
        byte[] handler_bytes = handler.getBytes();
        geoData.put(handler_bytes);

        int pointer = root.writeNode(geoData);
        // writeNode writes the root last, so its offset is known only now. It is patched in at
        // byte 23, where paint and query read it.
        geoData.position(23);
        geoData.putInt(pointer);
        return 0;
    }

    /** Render the layer to a Graphics context */
    public void paint (Graphics g) {
        // Both buffer fields are replaced by duplicates, which share the same bytes but keep their
        // own position, so the absolute positioning below starts from a fresh view.
        geoData = geoData.duplicate();
        metaData = metaData.duplicate();
        // Nothing is drawn unless screenDiag is above min_threshold and at most max_threshold.
        if (screenDiag > min_threshold && screenDiag <= max_threshold) {
        g.setColor(ColorSwapper.swapColor(renderColor, false));
        // Stored node offsets are relative to the layer header, so geoDataPointer is added to each
        // one to reach the right place in the buffer.
        geoData.position(23 + geoDataPointer);
        int root = geoData.getInt() + geoDataPointer;
        
        // Load the node coordinates
        float fx1, fx2, fy1, fy2;
        float[] np1 = new float[2];
        float[] np2 = new float[2];

        Stack s = new Stack();
        s.push(new Integer(root));

        while (!s.empty()) {
            int pointer = ((Integer) s.pop()).intValue();
            geoData.position(pointer);

            // Every node starts with the short 0xFF that writeNode writes. Any other value means
            // the offset does not point at a node, and the process prints the value and exits.
            short validate = geoData.getShort();
            if (validate != 0xFF) {
                System.out.println("bad data - " + validate);
                System.exit(0);
            }

            fx1 = geoData.getFloat();
            fy1 = geoData.getFloat();

            fx2 = geoData.getFloat();
            fy2 = geoData.getFloat();

            int ix1 = (int) (((fx1 - vp_lon_1) / Math.abs((vp_lon_2-vp_lon_1))) * width);
            int iy1 = height - (int) (((fy1 - vp_lat_1) / Math.abs((vp_lat_2-vp_lat_1))) * height);
            int ix2 = (int) (((fx2 - vp_lon_1) / Math.abs((vp_lon_2-vp_lon_1))) * width);
            int iy2 = height - (int) (((fy2 - vp_lat_1) / Math.abs((vp_lat_2-vp_lat_1))) * height);

            // -1 marks a missing child; any other offset is made absolute by adding
            // geoDataPointer.
            int left = geoData.getInt();
            if (left != -1) left = left + geoDataPointer;
            int right = geoData.getInt();
            if (right != -1) right = right + geoDataPointer;

            // Push the child nodes whose bounds intersect the viewport
            if (left != -1) {
                // This peeks at the child's bounds and then restores the saved position, because
                // the current node's piece list follows the child offsets and is read after both
                // children are checked.
                int mark = geoData.position();
                geoData.position(left);
                validate = geoData.getShort();
                if (validate != 0xFF) {
                    System.out.println("bad data - " + validate);
                    System.exit(0);
                }

                np1[0] = geoData.getFloat();
                np1[1] = geoData.getFloat();
                np2[0] = geoData.getFloat();
                np2[1] = geoData.getFloat();

                geoData.position(mark);
                
                // A child is pushed only if boundsCollision accepts its box against the viewport,
                // so subtrees that fail are never read.
                if (boundsCollision(new float[] {(float)vp_lon_1,(float)vp_lat_1},new float[] {(float)vp_lon_2,(float)vp_lat_2},np1,np2)) {
                    s.push(new Integer(left));
                }
            }

            if (right != -1) {
                int mark = geoData.position();
                geoData.position(right);
                validate = geoData.getShort();
                if (validate != 0xFF) {
                    System.out.println("bad data - " + validate);
                    System.exit(0);
                }

                np1[0] = geoData.getFloat();
                np1[1] = geoData.getFloat();
                np2[0] = geoData.getFloat();
                np2[1] = geoData.getFloat();

                geoData.position(mark);

                if (boundsCollision(new float[] {(float)vp_lon_1,(float)vp_lat_1},new float[] {(float)vp_lon_2,(float)vp_lat_2},np1,np2)) {
                    s.push(new Integer(right));
                }
            }

            // Now process polygons contained within the node
            short elements = geoData.getShort();
            for (int e = 0; e < elements; e++) {
                int metaDataPointer = geoData.getInt() + metaDataHeaderPointer;
                String[] metaDataRecord = MetaDataUtils.decodeMetaData(metaData, metaDataPointer);                
                int points = geoData.getShort();
                Polygon pl = new Polygon();

                // lx and ly keep the first projected point, which is added again after the loop so
                // the outline ends where it began.
                int lx = 0, ly = 0;
                for (int p = 0; p < points; p++) {
                    float xf = geoData.getFloat();
                    float yf = geoData.getFloat();
                    geoData.getFloat(); // elevation, unused
                    // Example: with a viewport longitude of 10 to 20 and width 800, longitude 15
                    // maps to (5/10)*800 = 400. Latitude is flipped, so with 0 to 10 and height
                    // 600, latitude 2.5 maps to 600 - 150 = 450.
                    int x = (int) (((xf - vp_lon_1) / Math.abs(vp_lon_2-vp_lon_1)) * width);
                    int y = height - (int) (((yf - vp_lat_1) / Math.abs(vp_lat_2-vp_lat_1)) * height);

                    if (p == 0) {
                        lx = x;
                        ly = y;
                    }
                    
                    pl.addPoint(x, y);

                    // Only points strictly inside the drawing area, not on its edges, are passed
                    // to the metadata handler with their record.
                    if (x > 0 && x < width && y > 0 && y < height)
                        metaDataHandler.evaluatePoint(new float[] {x, y}, metaDataRecord);
                }
                pl.addPoint(lx, ly);
                g.fillPolygon(pl);
            }
        }
        }
    }

    /** Query the layer for polygons that lie within a bounding box defined by lon_1, lat_1, lon_2, lat_2 */
    public String[][] query (float lon_1, float lat_1, float lon_2, float lat_2) {
        // results gets one record per matching piece, so a polygon split across several nodes can
        // contribute its record more than once.
        Vector results = new Vector();

        float[] check_1 = {lon_1,lat_1};
        float[] check_2 = {lon_2,lat_2};

        geoData.position(23 + geoDataPointer);
        int root = geoData.getInt() + geoDataPointer;

        float[] np1 = new float[2];
        float[] np2 = new float[2];

        Stack s = new Stack();
        s.push(new Integer(root));

        while (!s.empty()) {
            int pointer = ((Integer) s.pop()).intValue();
            geoData.position(pointer);

            short validate = geoData.getShort();
            if (validate != 0xFF) {
                System.out.println("bad data - " + validate);
                System.exit(0);
            }

            // Skip the node coordinates
            geoData.getFloat();
            geoData.getFloat();

            geoData.getFloat();
            geoData.getFloat();

            int left = geoData.getInt();
            if (left != -1) left = left + geoDataPointer;
            int right = geoData.getInt();
            if (right != -1) right = right + geoDataPointer;

            // Push the child nodes whose bounds intersect the viewport
            if (left != -1) {
                int mark = geoData.position();
                geoData.position(left);
                validate = geoData.getShort();
                if (validate != 0xFF) {
                    System.out.println("bad data - " + validate);
                    System.exit(0);
                }

                np1[0] = geoData.getFloat();
                np1[1] = geoData.getFloat();
                np2[0] = geoData.getFloat();
                np2[1] = geoData.getFloat();

                geoData.position(mark);

                // Nodes are pruned by the query box.
                if (boundsCollision(check_1, check_2, np1, np2)) {
                    s.push(new Integer(left));
                }
            }

            if (right != -1) {
                int mark = geoData.position();
                geoData.position(right);
                validate = geoData.getShort();
                if (validate != 0xFF) {
                    System.out.println("bad data - " + validate);
                    System.exit(0);
                }

                np1[0] = geoData.getFloat();
                np1[1] = geoData.getFloat();
                np2[0] = geoData.getFloat();
                np2[1] = geoData.getFloat();

                geoData.position(mark);

                if (boundsCollision(check_1, check_2, np1, np2)) {
                    s.push(new Integer(right));
                }
            }

            // Now process polygons contained within the node
            short elements = geoData.getShort();
            for (int e = 0; e < elements; e++) {
                int metaDataPointer = geoData.getInt() + metaDataHeaderPointer;
                String[] metaDataRecord = MetaDataUtils.decodeMetaData(metaData, metaDataPointer);
                int points = geoData.getShort();

                // The start values of plus or minus 1000000 are replaced by any coordinate inside
                // that range. A piece with no points keeps an inverted box.
                float x1 = 1000000;
                float y1 = 1000000;
                float x2 = -1000000;
                float y2 = -1000000;

                for (int p = 0; p < points; p++) {
                    float xf = geoData.getFloat();
                    float yf = geoData.getFloat();
                    geoData.getFloat(); // elevation, unused

                    if (xf < x1) x1 = xf;
                    if (xf > x2) x2 = xf;
                    if (yf < y1) y1 = yf;
                    if (yf > y2) y2 = yf;
                }

                float[] check_3 = {x1,y1};
                float[] check_4 = {x2,y2};

                // Only the piece's bounding box is tested against the query box, not its outline.
                if (boundsCollision(check_1, check_2, check_3, check_4)) {
                    results.add(metaDataRecord);
                }
            }
        }

        // Returns null rather than an empty array when nothing matches, so callers must check for
        // null.
        if (results.size() > 0) {
            String resultString[][] = new String[results.size()][];
            
            for (int i = 0; i < results.size(); i++) {
                resultString[i] = (String[]) results.elementAt(i);
            }

            return resultString;
        } else {
            return null;
        }
    }

    public int write (RandomAccessFile raf) throws IOException {
        return 0;
    }
}
