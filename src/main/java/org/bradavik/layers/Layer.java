/*
 * Abstract base for map layers. It holds the geographic extent, rendering style, metadata column
 * names, display thresholds and the viewport that LayerComposite copies in before each paint or
 * handler pass. One constructor builds a new in-memory layer from parameters and marks it not
 * readable. The other reads an archived layer's header from mapped buffers at the given offsets
 * and marks it readable. Subclasses supply sort, paint, query and write. The static
 * boundsCollision tests whether two rectangles overlap.
 */
package org.bradavik.layers;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Layer {
	ByteBuffer geoData;
	ByteBuffer metaData;
	int geoDataPointer;
	int metaDataHeaderPointer;
	
	final double gpsRatio = 0.7670043415340088;
	
	float lon_1; 
	float lat_1;
	float lon_2;
	float lat_2;
	public double vp_lon_1;
	public double vp_lat_1;
	public double vp_lon_2;
	public double vp_lat_2;
	/**
	 * The viewport fields, width and height are overwritten by LayerComposite on every paint and
	 * handlers call.
	 */
	public int width;
	public int height;
	static final int POINT = 0;
	/**
	 * LayerComposite.load builds a PolyLineLayer for type 1 and a PolygonLayer for type 2.
	 */
	static final int POLYLINE = 1;
	static final int POLYGON = 2;
	int geometryType;
	String[] metaDataHeaders;
	/**
	 * Maps each header name to its Integer column index, in the form MetaDataUtils.getColByName
	 * reads.
	 */
	Hashtable metaDataHeaderLookup;
	Color renderColor;
	int renderWidth;
	Vector elements;
	Vector meta;
	boolean readable;
	MetaDataHandler metaDataHandler;
	/* Layer Rendering Parameters */
	public float min_threshold = 0;
	/**
	 * Label handlers run only while the scaled diagonal is above min_threshold and at most
	 * max_threshold/4. Other handlers allow up to max_threshold/2.
	 */
	public float max_threshold = 100000;
	public float screenDiag;

	public abstract int sort(int sortColumn, int sortLimit);
	
	public abstract void paint(Graphics g);
	
	public abstract String[][] query(float lon1, float lat1, float lon2, float lat2);
	/**
	 * The handler may be null, but metaDataHeaders must not be. geoData and metaData are left null
	 * here.
	 */
	public Layer(float lon_1,
			float lat_1,
			float lon_2,
			float lat_2,
			Color renderColor,
			int renderWidth,
			int geometryType,
			String[] metaDataHeaders,
			MetaDataHandler metaDataHandler) {

		this.lon_1 = lon_1;
		this.lat_1 = lat_1;
		this.lon_2 = lon_2;
		this.lat_2 = lat_2;
		this.renderColor = renderColor;
		this.renderWidth = renderWidth;
		this.geometryType = geometryType;
		this.metaDataHandler = metaDataHandler;
		if (metaDataHandler != null) {
			metaDataHandler.setLayer(this);
		}
		elements = new Vector();
		meta = new Vector();

		this.metaDataHeaders = metaDataHeaders;
		metaDataHeaderLookup = new Hashtable();
		for (int i = 0; i < metaDataHeaders.length; i++) {
			metaDataHeaderLookup.put(metaDataHeaders[i], new Integer(i));
		}
		readable = false;
		geoDataPointer = 0;
		metaDataHeaderPointer = 0;
	}
	
	/**
	 * Loads an existing archived layer into memory.
	 *
	 */
	public Layer(ByteBuffer geoData, 
		int geoDataPointer,
		ByteBuffer metaData,
		int metaDataHeaderPointer,
		MetaDataHandler mdh) {

		// This constructor does not call setLayer on the handler. LayerComposite.load does that
		// after building the layer.
		this.geoData = geoData;
		this.geoDataPointer = geoDataPointer;
		this.metaData = metaData;
		this.metaDataHeaderPointer = metaDataHeaderPointer;
		this.metaDataHandler = mdh;

		// metaHeader info
		metaData.position(metaDataHeaderPointer);
		// The header block is a short count, followed by one short length plus that many bytes for
		// each name, decoded with the default charset.
		int arraySize = metaData.getShort();
		metaDataHeaders = new String[arraySize];
		metaDataHeaderLookup = new Hashtable();
		for (int i = 0; i<arraySize; i++) {
			int stringSize = metaData.getShort();
			byte[] text = new byte[stringSize];
			metaData.get(text);
			metaDataHeaders[i] = new String(text);
			metaDataHeaderLookup.put(metaDataHeaders[i], new Integer(i));
		}

		// geo info
		geoData.position(geoDataPointer);
		// The fields must be read in this exact order, the same order LayerComposite.load skips
		// over.
		geoData.getFloat(); // lengthInBytes
		geometryType = geoData.getShort();
		lon_1 = geoData.getFloat();
		lat_1 = geoData.getFloat();
		lon_2 = geoData.getFloat();
		lat_2 = geoData.getFloat();
		geoData.getInt(); // features
		geoData.getInt(); // metaDataRecords
		short red = geoData.getShort();
		short green = geoData.getShort();
		short blue = geoData.getShort();
		short alpha = geoData.getShort();
		// Each channel must be from 0 to 255, or the Color constructor throws
		// IllegalArgumentException.
		renderColor = new Color(red, green, blue, alpha);
		renderWidth = geoData.getShort();
		min_threshold = geoData.getFloat();
		max_threshold = geoData.getFloat();
		readable = true;
	}
	
	
	public abstract int write(RandomAccessFile out) throws IOException;


	/**
	 * Each pair of points gives opposite corners in any order, and the code sorts them into min
	 * and max per axis first. The result is false only when the rectangles are separated on some
	 * axis.
	 */
	public static boolean boundsCollision(float[] boundsA, float[] boundsB, float[] boundsC, float[] boundsD) {
		double x1, x2;
		double y1, y2;
		double x3, x4;
		double y3, y4;
		if(boundsA[0] < boundsB[0]) {
			x1 = boundsA[0];
			x2 = boundsB[0];
		} else {
			x1 = boundsB[0];
			x2 = boundsA[0];
		}
		if(boundsA[1] < boundsB[1]) {
			y1 = boundsA[1];
			y2 = boundsB[1];
		} else {
			y1 = boundsB[1];
			y2 = boundsA[1];
		}
		if(boundsC[0] < boundsD[0]) {
			x3 = boundsC[0];
			x4 = boundsD[0];
		} else {
			x3 = boundsD[0];
			x4 = boundsC[0];
		}
		if(boundsC[1] < boundsD[1]) {
			y3 = boundsC[1];
			y4 = boundsD[1];
		} else {
			y3 = boundsD[1];
			y4 = boundsC[1];
		}
		// it must collide if there's no place where it doesn't collide
		double left1 = x1;
		double left2 = x3;
		double right1 = x2;
		double right2 = x4;
		double top1 = y1;
		double top2 = y3;
		double bottom1 = y2;
		double bottom2 = y4;
		// The tests are strict, so touching edges count as a collision. For example, (0,0)-(2,2)
		// against (2,1)-(3,3) returns true.
		if (bottom1 < top2) return(false);
		if (top1 > bottom2) return(false);
		if (right1 < left2) return(false);
		if (left1 > right2) return(false);
		return(true);					
	}
}
