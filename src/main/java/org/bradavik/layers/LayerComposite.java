package org.bradavik.layers;

import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds an ordered list of layers sharing one viewport, and loads or saves them as a pair of .geo
 * and .meta files.
 */
public class LayerComposite {

	public int width;
	public int height;
	public double vp_lon_1;
	public double vp_lat_1;
	public double vp_lon_2;
	public double vp_lat_2;
	private float screenDiag;
	private ByteBuffer geometryBuffer;
	private ByteBuffer metaDataBuffer;
	private List randomAccessFiles = new ArrayList();
	public Vector layers;
	private Component c;
	public String id = "";


	public LayerComposite(Component c) {
		layers = new Vector();
		this.c = c;
	}
	public LayerComposite(Component c, String id) {
		layers = new Vector();
		this.c = c;
		this.id = id;
	}

	/**
	 * Handlers are reset and each layer receives the current viewport before it paints, so labels
	 * from earlier passes are dropped.
	 */
	public void paint(Graphics g) {
		double newScreen = computeNewScreenDiag(false);
		// Reset all the layers' properties
		for(int i=0; i<layers.size(); i++) {
			Layer temp = (Layer)layers.elementAt(i);
			temp.metaDataHandler.reset();
			temp.width = width;
			temp.height = height;
			temp.vp_lon_1 = vp_lon_1;
			temp.vp_lat_1 = vp_lat_1;
			temp.vp_lon_2 = vp_lon_2;
			temp.vp_lat_2 = vp_lat_2;
			temp.screenDiag = (float)newScreen;
			temp.paint(g);
		}

	}

	public void setScreenDiag(float screenDiag) {
		this.screenDiag = screenDiag;
	}

	public float getScreenDiag() {
		return screenDiag;
	}

	/**
	 *  Computes the screen diagonal, scaled down for large windows.
	 *
	 *@param  handlers  - Whether it's a call to handlers.
	 *@return           The newScreen value
	 */
	private double computeNewScreenDiag(boolean handlers) {
		// The screenDiag can get very big and then the labels on
		// the roads all get crowded out, so on large windows it is
		// scaled down by the ratio of magicNumber to the pixel diagonal.
		double newScreen = screenDiag;
		// For an 800 by 600 window the diagonal is 1000, so drawing scales screenDiag by 0.2 and
		// the handler pass scales it by 0.6.
		double pixelDiag = Math.sqrt(width*width + height*height);
		double magicNumber = 200;
		double minimumToModify = 400;
		if(handlers) { // if it's called for handlers, just be nice
			magicNumber = 600;
			minimumToModify = 600;
		}
		// At or below the minimum the value is returned unchanged.
		if(pixelDiag > minimumToModify && magicNumber < pixelDiag) {
			newScreen *= (magicNumber/pixelDiag);
		}
		return newScreen;
	}

	/**
	 * Runs the label handlers after paint, using the gentler scaling of the handler pass.
	 */
	public void handlers(Graphics g) {
		double newScreen = computeNewScreenDiag(true);
		// Pass each layer the new graphics object
		for(int i=0; i<layers.size(); i++) {    	
			Layer temp = (Layer)layers.elementAt(i);
			temp.width = width;
			temp.height = height;
			temp.vp_lon_1 = vp_lon_1;
			temp.vp_lat_1 = vp_lat_1;
			temp.vp_lon_2 = vp_lon_2;
			temp.vp_lat_2 = vp_lat_2;
			temp.screenDiag = (float)newScreen;

			if(temp.metaDataHandler instanceof PolyLineLabelHandler) {
				// Label handlers run only in the lower quarter of the threshold range; other
				// handlers use the lower half.
				if(newScreen > temp.min_threshold && newScreen <= temp.max_threshold/4) {
					temp.metaDataHandler.process(g);
				}
			} else if(temp.metaDataHandler instanceof PolygonLabelHandler) {
				if(newScreen > temp.min_threshold && newScreen <= temp.max_threshold/4) {
					temp.metaDataHandler.process(g);
				}
			} else if(newScreen > temp.min_threshold && newScreen <= temp.max_threshold/2) {
				temp.metaDataHandler.process(g);        
			}


		}
	}

	public void addLayer(Layer l) {
		layers.add(l);
	}	

	public void close() {
		try {
			// closes ALL the streams
			Iterator it = randomAccessFiles.iterator();
			while(it.hasNext()) {
				RandomAccessFile file = (RandomAccessFile)it.next();
				file.close();
			}
			// the mapped buffers belong to the closed files, so drop them
			geometryBuffer = null;
			metaDataBuffer = null;
		} catch(IOException ex) {
			System.out.println("Exception closing RandomAccessFiles: " + ex);
		}
	}

	/**
	 * The .geo file starts with a short layer count, then an int pair per layer: geometry offset
	 * and metadata offset.
	 */
	public void load(String filename) throws IOException {
		RandomAccessFile geo = new RandomAccessFile(filename + ".geo", "r");
		randomAccessFiles.add(geo);
		RandomAccessFile meta = new RandomAccessFile(filename + ".meta", "r");
		randomAccessFiles.add(meta);
		FileChannel meta_fc = meta.getChannel();
		FileChannel geo_fc = geo.getChannel();
		geometryBuffer = geo_fc.map(FileChannel.MapMode.READ_ONLY, 0, geo_fc.size());
		metaDataBuffer = meta_fc.map(FileChannel.MapMode.READ_ONLY, 0, meta_fc.size());
		short layerCount = geometryBuffer.getShort();

		System.out.println("Imported " + layerCount + " layers");

		for(int i=0; i<layerCount; i++) {
			int layerPointer = geometryBuffer.getInt();
			int metaPointer = geometryBuffer.getInt();
			// The table position is saved because each layer parse moves the buffer; it is
			// restored at the end of the loop.
			int save = geometryBuffer.position();
			geometryBuffer.position(layerPointer);

			// start parse
			geometryBuffer.getFloat(); // lengthInBytes (useless)
			short geometryType = geometryBuffer.getShort();
			geometryBuffer.getFloat(); // lon_1
			geometryBuffer.getFloat(); // lat_1 
			geometryBuffer.getFloat(); // lon_2
			geometryBuffer.getFloat(); // lat_2 
			geometryBuffer.getInt(); // features (not needed here)
			geometryBuffer.getInt(); // metaDataRecords (not needed here)
			geometryBuffer.getShort(); // red
			geometryBuffer.getShort(); // green
			geometryBuffer.getShort(); // blue
			geometryBuffer.getShort(); // alpha
			geometryBuffer.getShort(); // renderWidth

			geometryBuffer.getFloat(); // min_threshold
			geometryBuffer.getFloat(); // max_threshold

			// The handler name is a fixed 32-byte field padded with blanks; unknown names get the
			// base handler, which draws nothing.
			byte[] handler = new byte[32];
			geometryBuffer.get(handler);
			String metaDataHandler = new String(handler).trim();

			MetaDataHandler mdh;
			if(metaDataHandler.equals("PolygonLabelHandler")) {
				mdh = new PolygonLabelHandler(c);
			} else if(metaDataHandler.equals("PolyLineLabelHandler")) {
				mdh = new PolyLineLabelHandler(c);
			} else {
				mdh = new MetaDataHandler();
			}


			// Create the layer
			Layer temp_layer = null;
			if(geometryType == Layer.POLYLINE) {
				temp_layer = new PolyLineLayer(geometryBuffer,
					layerPointer,
					metaDataBuffer,
					metaPointer,
					mdh);
			} else if(geometryType == Layer.POLYGON) {
				temp_layer = new PolygonLayer(geometryBuffer,
					layerPointer,
					metaDataBuffer,
					metaPointer,
					mdh);
			}
			mdh.setLayer(temp_layer);
			addLayer(temp_layer);
			geometryBuffer.position(save);
		}
	}

	//Assumes you have the layers they want to export in the layers object; a failure is thrown
	//and both files are closed either way
	public void export(String filename) throws IOException {
		RandomAccessFile geo = null;
		RandomAccessFile meta = null;
		try {
			geo = new RandomAccessFile(filename + ".geo", "rw");
			meta = new RandomAccessFile(filename + ".meta", "rw");
			FileChannel meta_fc = meta.getChannel();
			FileChannel geo_fc = geo.getChannel();
			// Write all the metadata headers
			int[][] layerPointers = new int[layers.size()][2];
			int[] metaPointers = new int[layers.size()];
			// Come up with all the pointers
			// do geoPointer at the end
			for(int i=0; i<layers.size(); i++) {
				metaPointers[i] = (int)meta.getFilePointer();
				Layer l = (Layer)layers.elementAt(i);
				// A layer whose metadata buffer is empty gets -1 as its metadata offset.
				if(l.metaData.limit() != 0) {
					l.metaData.rewind();
					meta_fc.write(l.metaData);
				} else {
					metaPointers[i] = -1;
				}
				System.out.println("Exporting metadata layer at " + metaPointers[i]);
			}
			meta.close();

			// write all the metaDataPointers
			geo.writeShort(layers.size());
			for(int i=0; i<layers.size(); i++) {
				layerPointers[i][0] = (int)geo.getFilePointer();
				// Placeholder for the geometry offset, overwritten below once each layer's
				// position is known.
				geo.writeInt(-1);
				geo.writeInt(metaPointers[i]);
			}

			// write each layer, giving the geoPointer position
			for(int i=0; i<layers.size(); i++) {
				layerPointers[i][1] = (int)geo.getFilePointer();
				Layer l = (Layer)layers.elementAt(i);
				l.geoData.rewind();
				geo_fc.write(l.geoData);
			}
			// go back and write the pointers
			for(int i=0; i<layers.size(); i++) {
				geo.seek(layerPointers[i][0]);
				geo.writeInt(layerPointers[i][1]);
			}
		} finally {
			if(geo != null) geo.close();
			if(meta != null) meta.close();
		}
	}
}
