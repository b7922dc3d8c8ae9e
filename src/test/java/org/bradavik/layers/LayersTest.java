/*
 * Round-trips map layers through LayerComposite. writePack builds one street polyline and one
 * square lake over a box, then sorts and exports them. The first test loads that pack back, paints
 * it into a 100 by 100 image and queries the lake. The other tests build a single layer in memory
 * and wrap it in a throwaway composite through paint, then check either the pixels painted or the
 * metadata the handler receives. Every layer here is sorted with sort(500, 16) before it is
 * exported, painted or queried.
 */
package org.bradavik.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.mitatix.geo.MapColors;

public class LayersTest {

	/**
	 * Writes a street layer and a lake layer as a composite pack, the way a county pack is made.
	 */
	public static void writePack(String base, float lon1, float lat1, float lon2, float lat2) throws IOException {
		Canvas c = new Canvas();
		float midLat = (lat1 + lat2) / 2;
		PolyLineLayer streets = new PolyLineLayer(lon1, lat1, lon2, lat2, new Color(70, 130, 180), 3, new String[] {"Streetname"}, new PolyLineLabelHandler(c));
		// The street runs east-west along the middle latitude, from 20% to 80% of the width. On
		// the 100-pixel image of the first test that is y 50 and x 20 to 80, so pixel (30, 50)
		// falls on it.
		streets.addPolyLine(new float[][] {{lon1 + (lon2 - lon1) * 0.2f, midLat, 0}, {lon1 + (lon2 - lon1) * 0.8f, midLat, 0}}, new String[] {"N 65th St"});
		PolygonLayer water = new PolygonLayer(lon1, lat1, lon2, lat2, new Color(0.7f, 0.7f, 1.0f), 1, new String[] {"PolygonLabel"}, new PolygonLabelHandler(c));
		// The lake spans 40% to 60% of the width and 70% to 90% of the height. With north at the
		// top of the image it covers x 40 to 60 and y 10 to 30, which holds pixel (42, 28).
		float x1 = lon1 + (lon2 - lon1) * 0.4f, x2 = lon1 + (lon2 - lon1) * 0.6f;
		float y1 = lat1 + (lat2 - lat1) * 0.7f, y2 = lat1 + (lat2 - lat1) * 0.9f;
		water.addPolygon(new float[][] {{x1, y1, 0}, {x2, y1, 0}, {x2, y2, 0}, {x1, y2, 0}}, new String[] {"Green Lake"});
		streets.sort(500, 16);
		water.sort(500, 16);
		LayerComposite pack = new LayerComposite(c, base);
		// Water is added before the streets, and the test later takes element 0 after load as the
		// water layer for its queries.
		pack.addLayer(water);
		pack.addLayer(streets);
		pack.export(base);
	}

	@Test
	public void packIsWrittenLoadedPaintedAndQueried() throws Exception {
		writePack("target/layers-test", -123f, 47f, -122f, 48f);
		LayerComposite pack = new LayerComposite(new Canvas(), "test");
		// load reads the exported layers from the base path, whatever name this composite was
		// built with.
		pack.load("target/layers-test");
		assertEquals(2, pack.layers.size());

		// TYPE_INT_RGB starts all black, so any pixel no layer touches, such as (10, 10), stays
		// black.
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		pack.width = 100;
		pack.height = 100;
		// The viewport is the pack's own box, so one degree maps onto the 100 pixels in each
		// direction.
		pack.vp_lon_1 = -123;
		pack.vp_lat_1 = 47;
		pack.vp_lon_2 = -122;
		pack.vp_lat_2 = 48;
		pack.setScreenDiag(50);
		Graphics g = img.getGraphics();
		pack.paint(g);
		pack.handlers(g);
		assertEquals(MapColors.LocalRoadColor.getRGB(), img.getRGB(30, 50));
		assertEquals(MapColors.HydroPolyColor.getRGB(), img.getRGB(42, 28));
		assertEquals(Color.black.getRGB(), img.getRGB(10, 10));

		Layer water = (Layer) pack.layers.elementAt(0);
		// A degenerate box at one point inside the lake returns rows of metadata whose first cell
		// is the name. A box in the empty south-west corner returns null rather than an empty
		// array.
		assertEquals("Green Lake", water.query(-122.5f, 47.8f, -122.5f, 47.8f)[0][0]);
		assertNull(water.query(-122.9f, 47.1f, -122.8f, 47.2f));
	}

	/** Paints the layer the way the map does, through a composite holding the viewport. */
	private static void paint(Layer layer, BufferedImage img, double lon1, double lat1, double lon2, double lat2, float screenDiag) {
		// The composite carries the viewport, size and screen diagonal the layer is drawn with.
		// Nothing else is added to it, so only this layer paints.
		LayerComposite view = new LayerComposite(null);
		view.addLayer(layer);
		view.width = img.getWidth();
		view.height = img.getHeight();
		view.vp_lon_1 = lon1;
		view.vp_lat_1 = lat1;
		view.vp_lon_2 = lon2;
		view.vp_lat_2 = lat2;
		view.setScreenDiag(screenDiag);
		view.paint(img.getGraphics());
	}

	@Test
	public void polygonCutByTheSplitIsStoredOnceWithItsNonAsciiName() {
		PolygonLayer water = new PolygonLayer(-123f, 47f, -122f, 48f, Color.blue, 1, new String[] {"PolygonLabel"}, new MetaDataHandler());
		// The lake straddles -122.5, the middle of the layer's longitude range. The query must
		// still find exactly one row, and its name must keep the accented character.
		water.addPolygon(new float[][] {{-122.6f, 47.7f, 0}, {-122.4f, 47.7f, 0}, {-122.4f, 47.9f, 0}, {-122.6f, 47.9f, 0}}, new String[] {"Lac L\u00e9man"});
		water.sort(500, 16);
		String[][] found = water.query(-122.55f, 47.8f, -122.55f, 47.8f);
		assertEquals(1, found.length);
		assertEquals("Lac L\u00e9man", found[0][0]);
	}

	@Test
	public void polylineNamesOfMultiByteCharactersAreReadBackWhole() {
		// Names are collected in a set as the handler sees them during paint, so a line handed
		// over more than once still counts once.
		final Set names = new HashSet();
		PolyLineLayer streets = new PolyLineLayer(139.76f, 35.66f, 139.78f, 35.68f, Color.gray, 1, new String[] {"Streetname"}, new MetaDataHandler() {
			public void evaluateLine(float[][] line, String[] metaData) {
				names.add(metaData[0]);
			}
		});
		// Three multi-byte names, one per street, placed 0.005 degrees apart in latitude inside
		// the box.
		String[] tokyo = {"\u9280\u5ea7\u4e2d\u592e\u901a\u308a", "\u6674\u6d77\u901a\u308a", "\u662d\u548c\u901a\u308a"};
		for (int i = 0; i < tokyo.length; i++) {
			float lat = 35.665f + i * 0.005f;
			streets.addPolyLine(new float[][] {{139.762f, lat, 0}, {139.778f, lat, 0}}, new String[] {tokyo[i]});
		}
		streets.sort(500, 16);
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		// The set must equal the three names exactly, so each name must reach evaluateLine whole.
		paint(streets, img, 139.76, 35.66, 139.78, 35.68, 1);
		assertEquals(new HashSet(java.util.Arrays.asList(tokyo)), names);
	}

	@Test
	public void pointsPaintAsDensityBoxesOverTheirLeafOrAsQosColouredDots() {
		PointLayer points = new PointLayer(-122.01f, 47.0f, -122.0f, 47.01f, Color.green, 2, new String[] {"ssid", "qos"}, new MetaDataHandler());
		// The threshold is set to 10, the number of points added below.
		points.max_threshold = 10;
		for (int i = 0; i < 10; i++) {
			// Points sit on latitude 47.005, the image's middle row, from -122.009 to -122.0054 in
			// steps of 0.0004; that is x 10 to 46 on the 100-pixel image. Field 7 is 9 for the
			// first point and 3 for the rest.
			points.addPoint(new float[] {-122.009f + i * 0.0004f, 47.005f}, new String[] {"net" + i, "", "", "", "", "", "", i == 0 ? "9" : "3", ""});
		}
		points.sort(500, 16);
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		// With a screen diagonal of 300 the test expects a red box covering x 25, inside the
		// points' run, and black at x 75 beyond it.
		paint(points, img, -122.01, 47.0, -122.0, 47.01, 300);
		assertEquals(Color.red.getRGB(), img.getRGB(25, 50));
		assertEquals(Color.black.getRGB(), img.getRGB(75, 50));

		img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		// With a diagonal of 5, the pixel at the first point, x 10, takes the layer's green.
		paint(points, img, -122.01, 47.0, -122.0, 47.01, 5);
		assertEquals(Color.green.getRGB(), img.getRGB(10, 50));
	}
}
