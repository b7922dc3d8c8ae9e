/*
 * Holds a layer of map points, splits them into a binary tree over alternating axes, and paints
 * them. Points gather in the inherited elements vector through addPoint. sort builds the tree, and
 * then paint, query and getCountForViewPoint walk it from root with an explicit stack. When zoomed
 * in, or with noFields set, paint draws each visible point coloured red to green by its metadata.
 * When zoomed out, it shades each leaf cell by point density.
 */
package org.bradavik.layers;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Stack;
import java.util.Vector;

public class PointLayer extends Layer {
	
	PointNode root;
	private boolean noFields = false;

	private static final Color TEXT_COLOR = new Color(204,160,204);
	private static final Color TEXT_SHADOW = new Color(10,10,10);
	
	public PointLayer(float lon_1, float lat_1, float lon_2, float lat_2, Color renderColor, int renderWidth, String metaDataHeaders[], MetaDataHandler metaDataHandler) {
		super(lon_1, lat_1, lon_2, lat_2, renderColor, renderWidth, POINT, metaDataHeaders, metaDataHandler);
	}
	
	public void addPoint(float p[], String[] metaData) {
		elements.add(new BradavikPoint(p, metaData));
	}
	
	public void setNoFields(boolean cf) {
		noFields = cf;
	}
	
	/**
	 * Builds the tree with chain weight 50 and depth limit 16, returning 0. The root takes the
	 * elements vector itself and splitting empties it, so afterwards the points live in the tree,
	 * and points added later sit in the root until the next sort.
	 */
	public int sort(int maxWeight, int maxDepth) {
		root = new PointNode(null, new float[] {lon_1, lat_1}, new float[] {lon_2, lat_2}, elements);
		root.sortPointNodes(50, 16);
		return 0;
	}
	
	// balance = 1.0 colorT2, balance = 0 colorT1
	public Color gradient(Color colorT1, Color colorT2, double balance) {
		// Mixes each channel, alpha included, linearly and truncates: red to green at 0.5 gives
		// (127, 127, 0, 255). Balance must stay in 0..1, or a channel can leave 0..255 and the
		// Color constructor throws.
		double f1 = 1.0 - balance;
		double f2 = balance;
	
		double rT1 = colorT1.getRed() * f1;
		double gT1 = colorT1.getGreen() * f1;
		double bT1 = colorT1.getBlue() * f1;
		double aT1 = colorT1.getAlpha() * f1;
		
		double rT2 = colorT2.getRed() * f2;
		double gT2 = colorT2.getGreen() * f2;
		double bT2 = colorT2.getBlue() * f2;
		double aT2 = colorT2.getAlpha() * f2;
		
		int rFinal = (int) (rT1 + rT2);
		int gFinal = (int) (gT1 + gT2);
		int bFinal = (int) (bT1 + bT2);
		int aFinal = (int) (aT1 + aT2);
		
		return new Color(rFinal, gFinal, bFinal, aFinal);
	}

	public void free() {
		root = null;
		System.gc();
		System.out.println(Runtime.getRuntime().freeMemory()/1024+"K free");
	}
	
	/**
	 * Counts points in the viewport box, edges included; paint uses this count to decide whether
	 * any labels are drawn.
	 */
	public int getCountForViewPoint() {
		int retval = 0;
		Stack nodes = new Stack();
		nodes.push(root);
		while(!nodes.empty()) {
			PointNode temp = (PointNode) nodes.pop();
			if(temp.left != null) nodes.push(temp.left);
			if(temp.right != null) nodes.push(temp.right);
			for(int i = 0; i < temp.elements.size(); i++) {
				float ap[] = ((BradavikPoint) temp.elements.elementAt(i)).p;
				if(ap[0] >= vp_lon_1 && ap[0] <= vp_lon_2 && ap[1] >= vp_lat_1 && ap[1] <= vp_lat_2) retval++;
			}
		}
		return retval;
	}
	
	public void paint(Graphics g) {
		if(vp_lat_1 > vp_lat_2) {
			double temp = vp_lat_1;
			vp_lat_1 = vp_lat_2;
			vp_lat_2 = temp;
		}
		if(vp_lon_1 > vp_lon_2) {
			double temp = vp_lon_1;
			vp_lon_1 = vp_lon_2;
			vp_lon_2 = temp;
		}

		int totalDrawing = getCountForViewPoint();
		Stack nodes = new Stack();
		nodes.push(root);
		
		boolean zoomedOut =  !(screenDiag > min_threshold) || !(screenDiag <= max_threshold);

		if(noFields || !zoomedOut) {
			while(!nodes.empty()) {
				PointNode temp = (PointNode) nodes.pop();
				if(temp.left != null) nodes.push(temp.left);
				if(temp.right != null) nodes.push(temp.right);
				for(int i = 0; i < temp.elements.size(); i++) {
					float ap[] = ((BradavikPoint) temp.elements.elementAt(i)).p;
					String meta[] = ((BradavikPoint) temp.elements.elementAt(i)).metaData;
					double balance;
					if(ap[0] >= vp_lon_1 && ap[0] <= vp_lon_2 && ap[1] >= vp_lat_1 && ap[1] <= vp_lat_2) {
						// Linear projection with y flipped, since screen y grows downward; for a
						// viewport from longitude -122 to -121 and width 800, longitude -121.5
						// maps to x = 400.
						int x = (int) (width * ((ap[0] - vp_lon_1) / Math.abs(vp_lon_2 - vp_lon_1)));
						int y = height - (int) (height * ((ap[1] - vp_lat_1) / Math.abs(vp_lat_2 - vp_lat_1)));

						// color code by qos, 0 to 7 (index 7 of MapViewport's header), held to 0..1
						balance = Math.min(1, Math.max(0, new Double(meta[7]).doubleValue() / 7.0));
						// Index 7 must hold a numeric string, or the Double constructor throws.
						g.setColor(gradient(Color.red, Color.green, balance));
						
						// Squares are 4 pixels at or below half of max_threshold, 3 up to
						// max_threshold, else 2; halfSize truncates, so a size 3 square starts at
						// x-1.
						int size = 2;
						if(screenDiag <= max_threshold/2.0) size = 4;
						else if (screenDiag <= max_threshold) size = 3;
						int halfSize = (int)(size / 2.0f);
						g.fillRect(x-halfSize, y-halfSize, size, size);

						if(screenDiag <= max_threshold / 15d) {
							g.setColor(Color.black);
							g.drawRect(x-halfSize, y-halfSize, size, size);
						}
						
						if(screenDiag <= max_threshold / 15d && meta[0] != null && totalDrawing < 50) {
							x += 4;
							y += 5;
							g.setColor(TEXT_COLOR);
							{
								// Two passes in the text colour one pixel up, then the shadow
								// colour at the base position, so the dark pass lands on top.
								g.drawString(meta[0], x-1, y-1);
								g.drawString(meta[0], x, y-1);
								g.setColor(TEXT_SHADOW);
								g.drawString(meta[0], x, y);
							}
						}
							
					}
				}
			}
		} else /* zoomed out */ {
			while(!nodes.empty()) {
				PointNode temp = (PointNode) nodes.pop();
				if(temp.left != null) nodes.push(temp.left);
				if(temp.right != null) nodes.push(temp.right);
				if(temp.left == null && temp.right == null) {
					int x1 = (int) (width * ((temp.p1[0] - vp_lon_1) / Math.abs(vp_lon_2 - vp_lon_1)));
					int y1 = height - (int) (height * ((temp.p1[1] - vp_lat_1) / Math.abs(vp_lat_2 - vp_lat_1)));
					int x2 = (int) (width * ((temp.p2[0] - vp_lon_1) / Math.abs(vp_lon_2 - vp_lon_1)));
					int y2 = height - (int) (height * ((temp.p2[1] - vp_lat_1) / Math.abs(vp_lat_2 - vp_lat_1)));
					
					// Example: a 0.1 by 0.1 degree leaf with 100 points gives 100 / (5.3 * 6.91),
					// about 2.73, so balance is about 0.11.
					double density = temp.elements.size() / (53d * Math.abs(temp.p1[0] - temp.p2[0]) * (69.1d * Math.abs(temp.p1[1] - temp.p2[1])));
					
					double balance = density / 25d;
					if(balance > 1) balance = 1;
					// Under 0.05 balance drops to 0, and with the low colour at alpha 0 the cell
					// is invisible. Below screenDiag 250 the high colour has alpha 64, so the
					// example above gets alpha 6.
					if(balance < .05) balance = 0;
					if(screenDiag < 250)
						g.setColor(gradient(new Color(0, 0, 255, 0), new Color(255, 0, 0, 64), balance));
					else
						g.setColor(gradient(new Color(0, 0, 255, 0), new Color(255, 0, 0, 255), balance));
					g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
				}
			}
		}
	}
	
	/**
	 * Returns metadata arrays of points near lon_1, lat_1, from 0.0001 below to 0.00005 above in
	 * each coordinate. When screenDiag is at or below min_threshold or above max_threshold it
	 * returns an empty array without searching, even with noFields set.
	 */
	public String[][]query(float lon_1, float lat_1, float lon_2, float lat_2) {
		Stack nodes = new Stack();
		nodes.push(root);
		Vector results = new Vector();
		if(screenDiag <= min_threshold || screenDiag > max_threshold) {
			// don't bother
		} else {
		while(!nodes.empty()) {
			PointNode temp = (PointNode) nodes.pop();
			if(temp.left != null) nodes.push(temp.left);
			if(temp.right != null) nodes.push(temp.right);
			for(int i = 0; i < temp.elements.size(); i++) {
				float ap[] = ((BradavikPoint) temp.elements.elementAt(i)).p;
				String mp[] = ((BradavikPoint) temp.elements.elementAt(i)).metaData;
				if(ap[0] >= lon_1 - 0.0001 && ap[0] <= lon_1 + 0.00005 && ap[1] >= lat_1 - 0.0001 && ap[1] <= lat_1 + 0.00005)
					results.add(mp);
			}
		}
		}
		String result_array[][] = new String[results.size()][];
		for(int i = 0; i < results.size(); i++) {
			result_array[i] = (String[]) results.elementAt(i);
		}
		return result_array;
	}

	public int write(RandomAccessFile opf)  throws IOException {
		return 0;
	}

}
