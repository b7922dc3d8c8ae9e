/*
 * Drives a MapViewport without a window. The test class acts as the console and records every
 * message, while a QueryFixture serves one canned WiGLE.net result line and records each request
 * it receives. The tests cover the download notice for a county with no pack, loading and clicking
 * a network once a pack exists, and keyboard zoom and drag translation.
 */
package org.bradavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.bradavik.layers.BradavikConsole;
import org.bradavik.layers.LayersTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mitatix.wigle.QueryFixture;

public class MapViewportTest implements BradavikConsole {
  private Vector messages = new Vector();
  private QueryFixture fixture;
  private File pack = new File("mapData/53053.geo");
  private boolean wrotePack = false;

  public void message(String message) {
    messages.add(message);
  }

  @Before
  public void start() throws Exception {
    fixture = new QueryFixture();
    // One network at 47.0, -122.6; its fields are the ones the second test expects in the SEARCH
    // message after clicking there.
    fixture.query = QueryFixture.HEADER + "47.0000~-122.6000~tacoma-net~00:0c:41:00:00:01~6~infra~Y~N~ ~7~20040512101500\n";
  }

  @After
  public void stop() {
    fixture.stop();
    // Pack files are deleted only when this run wrote them, and the test first asserts that
    // mapData/53053.geo was absent, so an existing pack is never removed.
    if (wrotePack) {
      pack.delete();
      new File("mapData/53053.meta").delete();
    }
  }

  private MapViewport map(int width, int height) {
    MapViewport map = new MapViewport();
    map.setConsole(this);
    map.setSize(width, height);
    return map;
  }

  private static BufferedImage paint(MapViewport map) {
    BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
    map.paint(img.getGraphics());
    return img;
  }

  @Test
  public void countyWithoutPackAsksForItsDownload() {
    MapViewport map = map(400, 400);
    map.setViewport(-122.3f, 47.9f, -122.1f, 48.1f);
    paint(map);
    // Painting over a county without pack files must report the missing download through two
    // messages and must send no WiGLE query.
    assertTrue(messages.toString(), messages.contains("WARNING: Snohomish Not found in maptree path, please download 53061.zip\n"));
    assertTrue(messages.contains("DOWNLOAD:Snohomish,53061.zip"));
    assertTrue(fixture.requests.isEmpty());
  }

  @Test
  public void countyPackBringsItsNetworksAndAClickFindsThem() throws Exception {
    assertTrue("mapData/53053.geo is in the way", !pack.exists());
    wrotePack = true;
    LayersTest.writePack("mapData/53053", -122.8512f, 46.7290f, -121.4478f, 47.4031f);
    MapViewport map = map(1000, 1000);
    map.setViewport(-122.61f, 46.99f, -122.59f, 47.01f);
    paint(map);
    // The networks may arrive after paint returns, so aplayers is polled for up to 10 seconds
    // before the first request is read.
    long end = System.currentTimeMillis() + 10000;
    while (map.aplayers.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    String request = (String) fixture.requests.get(0);
    // The query widens the pack bounds outward to whole degrees: -122.8512 becomes -123.0,
    // -121.4478 becomes -121.0, 47.4031 becomes 48.0 and 46.7290 becomes 46.0, with the north edge
    // sent as latrange1.
    assertTrue(request, request.startsWith("/query?longrange1=-123.0&longrange2=-121.0&latrange1=48.0&latrange2=46.0"));

    BufferedImage img = paint(map);
    // Converts the network's coordinates to pixels linearly and flips y, because screen rows grow
    // downward. With a 0.02-degree view across 1000 pixels, -122.6 maps to about x=500 and 47.0 to
    // about y=500.
    int x = (int) ((float) 1000 * ((double) (-122.6f - map.vp_lon_1) / Math.abs(map.vp_lon_2 - map.vp_lon_1)));
    int y = 1000 - (int) ((float) 1000 * ((double) (47.0f - map.vp_lat_1) / Math.abs(map.vp_lat_2 - map.vp_lat_1)));
    assertEquals(0x00ff00, img.getRGB(x, y) & 0xffffff);
    map.searchPoints(x, y);
    assertTrue(messages.toString(), messages.contains("SEARCH:\n   SSID=tacoma-net\n   NETID=00:0c:41:00:00:01\n"
        + "   CHANNEL=6\n   TYPE=infra\n   FREENET=true\n"));
  }

  @Test
  public void keysZoomAndDragsTranslate() {
    MapViewport map = map(100, 100);
    map.setViewport(-122f, 47f, -121f, 48f);
    map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PLUS, '+'));
    // One + shrinks each span from 1.0 to 0.8; the following - grows it by a factor of 1.2, to
    // 0.96.
    assertEquals(0.8, map.vp_lon_2 - map.vp_lon_1, 1e-6);
    assertEquals(0.8, map.vp_lat_2 - map.vp_lat_1, 1e-6);
    map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_MINUS, '-'));
    assertEquals(0.96, map.vp_lon_2 - map.vp_lon_1, 1e-6);

    map.width = 100;
    map.height = 100;
    map.setViewport(-122f, 47f, -121f, 48f);
    map.translate(60, 40, 50, 50);
    // Dragging 10 pixels right and 10 up on a 100-pixel view spanning 1 degree moves the view 0.1
    // degree west and 0.1 degree south.
    assertEquals(-122.1, map.vp_lon_1, 1e-5);
    assertEquals(46.9, map.vp_lat_1, 1e-5);
    assertEquals(47.9, map.vp_lat_2, 1e-5);
  }
}
