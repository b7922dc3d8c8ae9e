package org.bradavik.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.mitatix.geo.MapColors;

public class LayersTest {

	/**
	 * Writes a street layer and a lake layer as a composite pack, the way a county pack is made.
	 */
	public static void writePack(String base, float lon1, float lat1, float lon2, float lat2) {
		Canvas c = new Canvas();
		float midLat = (lat1 + lat2) / 2;
		PolyLineLayer streets = new PolyLineLayer(lon1, lat1, lon2, lat2, new Color(70, 130, 180), 3, new String[] {"Streetname"}, new PolyLineLabelHandler(c));
		streets.addPolyLine(new float[][] {{lon1 + (lon2 - lon1) * 0.2f, midLat, 0}, {lon1 + (lon2 - lon1) * 0.8f, midLat, 0}}, new String[] {"N 65th St"});
		PolygonLayer water = new PolygonLayer(lon1, lat1, lon2, lat2, new Color(0.7f, 0.7f, 1.0f), 1, new String[] {"PolygonLabel"}, new PolygonLabelHandler(c));
		float x1 = lon1 + (lon2 - lon1) * 0.4f, x2 = lon1 + (lon2 - lon1) * 0.6f;
		float y1 = lat1 + (lat2 - lat1) * 0.7f, y2 = lat1 + (lat2 - lat1) * 0.9f;
		water.addPolygon(new float[][] {{x1, y1, 0}, {x2, y1, 0}, {x2, y2, 0}, {x1, y2, 0}}, new String[] {"Green Lake"});
		streets.sort(500, 16);
		water.sort(500, 16);
		LayerComposite pack = new LayerComposite(c, base);
		pack.addLayer(water);
		pack.addLayer(streets);
		pack.export(base);
	}

	@Test
	public void packIsWrittenLoadedPaintedAndQueried() throws Exception {
		writePack("target/layers-test", -123f, 47f, -122f, 48f);
		LayerComposite pack = new LayerComposite(new Canvas(), "test");
		pack.load("target/layers-test");
		assertEquals(2, pack.layers.size());

		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		pack.width = 100;
		pack.height = 100;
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
		assertEquals("Green Lake", water.query(-122.5f, 47.8f, -122.5f, 47.8f)[0][0]);
		assertNull(water.query(-122.9f, 47.1f, -122.8f, 47.2f));
	}
}
