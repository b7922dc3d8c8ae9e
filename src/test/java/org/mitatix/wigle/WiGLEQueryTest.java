/*
 * Tests the WiGLEQuery from QueryFactory against QueryFixture. Network answers are parsed into
 * WiGLEPoints, filtered to the box and stored in an auto-cache named after the whole-degree cell.
 * They are then read back from that cache, and later requests carry the last update seen. Other
 * tests cover the cache folder setting, a single cache file read without the network, the login
 * cookie, listener events and proxy credentials. Each test gets a fresh fixture answering
 * NETWORKS, with the test auto-cache folder emptied.
 */
package org.mitatix.wigle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mitatix.geo.GPSQuad;

public class WiGLEQueryTest {
  /**
   * Corners 47.70, -122.40 and 47.60, -122.30. The third NETWORKS row, at 47.300, -122.100, lies
   * outside this box.
   */
  private static final GPSQuad BOX = new GPSQuad(47.70f, -122.40f, 47.60f, -122.30f);
  /**
   * Tilde-separated rows after the fixture header. The second row has a blank channel and comment,
   * and the third falls outside BOX.
   */
  public static final String NETWORKS = QueryFixture.HEADER
      + "47.681~-122.339~greenlake~00:0c:41:10:20:01~6~infra~Y~N~cafe~7~20040512101500\n"
      + "47.650~-122.350~linksys~00:06:25:aa:01:02~ ~infra~N~Y~ ~2~20040430183000\n"
      + "47.300~-122.100~outside~00:30:65:19:aa:55~1~infra~N~N~ ~4~20040515080000\n";

  private QueryFixture fixture;

  @Before
  public void start() throws Exception {
    fixture = new QueryFixture();
    fixture.query = NETWORKS;
  }

  @After
  public void stop() {
    fixture.stop();
  }

  private static Map attributes(WiGLEPoint p) {
    return p.getAttributeMap();
  }

  /**
   * Returns the first point whose netid attribute matches, or null when none does.
   */
  private static WiGLEPoint byNetid(List points, String netid) {
    for (int i = 0; i < points.size(); i++) {
      if (netid.equals(attributes((WiGLEPoint) points.get(i)).get("netid"))) {
        return (WiGLEPoint) points.get(i);
      }
    }
    return null;
  }

  @Test
  public void networkPointsAreParsedCachedAndReadBackFromTheCache() throws Exception {
    WiGLEQuery query = QueryFactory.getWiGLEQuery(new Properties());
    // Three rows come back and two of them lie inside BOX.
    List points = query.getPoints(BOX, new HashMap());
    assertEquals(2, points.size());
    Map cafe = attributes(byNetid(points, "00:0c:41:10:20:01"));
    assertEquals("greenlake", cafe.get("ssid"));
    assertEquals("6", cafe.get("channel"));
    // Y and N flags become the strings true and false, and a blank channel becomes -1.
    assertEquals("true", cafe.get("freenet"));
    assertEquals("false", cafe.get("wep"));
    assertEquals("7", cafe.get("qos"));
    assertEquals("-1", attributes(byNetid(points, "00:06:25:aa:01:02")).get("channel"));
    assertNull(byNetid(points, "00:30:65:19:aa:55"));
    String request = (String) fixture.requests.get(0);
    // The request asks for the whole-degree cell around BOX: longitude -122.40 to -122.30 widens
    // to -123 to -122, and latitude 47.60 to 47.70 widens to 48 to 47.
    assertTrue(request, request.indexOf("longrange1=-123.0&longrange2=-122.0&latrange1=48.0&latrange2=47.0") >= 0);
    // Cache files are named after that cell's corners.
    assertTrue(new File("target/test-autocache/_48.0_-123.0_47.0_-122.0.autocache").isFile());
    assertTrue(new File("target/test-autocache/_48.0_-123.0_47.0_-122.0.attributes").isFile());

    // With the server stopped, -useLocalCacheOnly must answer from the files alone and keep the
    // parsed flags.
    fixture.stop();
    Map cacheOnly = new HashMap();
    cacheOnly.put("-useLocalCacheOnly", "");
    List cached = query.getPoints(BOX, cacheOnly);
    assertEquals(2, cached.size());
    assertEquals("true", attributes(byNetid(cached, "00:0c:41:10:20:01")).get("freenet"));

    // A restarted fixture that keeps the cache. The next request carries the lastupdt of the cafe
    // row, the later of the two cached rows, not that of the row outside the box.
    fixture = new QueryFixture(false);
    query.getPoints(BOX, new HashMap());
    request = (String) fixture.requests.get(0);
    assertTrue(request, request.indexOf("lastupdt=20040512101500") >= 0);
  }

  @Test
  public void theCallersCacheFolderWinsAndASpaceInItKeepsTheCacheAttributes() throws Exception {
    // A folder name with a space. autoCacheDir overrides the default folder, and the attributes
    // file must still be written there.
    File dir = new File("target/test autocache");
    QueryFixture.deleteTree(dir);
    Properties conf = new Properties();
    conf.setProperty("autoCacheDir", dir.getPath());
    QueryFactory.getWiGLEQuery(conf).getPoints(BOX, new HashMap());
    assertTrue(new File(dir, "_48.0_-123.0_47.0_-122.0.attributes").isFile());
  }

  @Test
  public void singleCacheFileIsReadAlone() throws Exception {
    File file = new File("target/single.cache");
    FileWriter w = new FileWriter(file);
    w.write(NETWORKS);
    w.close();
    Map attrs = new HashMap();
    // A file URL pointing at a copy of NETWORKS. All three rows come back unfiltered by BOX, and
    // the fixture sees no request.
    attrs.put("-singleCacheFileURL", file.toURI().toURL().toString());
    List points = QueryFactory.getWiGLEQuery(new Properties()).getPoints(BOX, attrs);
    assertEquals(3, points.size());
    assertTrue(fixture.requests.isEmpty());
  }

  @Test
  public void authenticateSendsTheCookieOnlyWhenOneCameBack() throws Exception {
    WiGLEQuery query = QueryFactory.getWiGLEQuery(new Properties());
    // A null password returns false before any request is sent.
    assertFalse(query.authenticate("tester", null));
    assertTrue(fixture.requests.isEmpty());

    fixture.acceptLogin = false;
    assertFalse(query.authenticate("tester", "secret"));
    fixture.acceptLogin = true;
    assertTrue(query.authenticate("tester", "secret"));
    // Index 1 is the second login; the first, refused login is index 0.
    assertEquals("/login?null", fixture.requests.get(1));
    query.getPoints(BOX, new HashMap());
    // Only the cookie's name and value are sent back, without its path attribute.
    assertEquals("auth=t0k3n", fixture.lastHeaders.getFirst("Cookie"));
  }

  @Test
  public void listenersHearTheNetworkCall() throws Exception {
    final List events = new ArrayList();
    WiGLEQuery query = QueryFactory.getWiGLEQuery(new Properties());
    query.addListener(new WiGLEQueryListener() {
      public void queryUpdate(WiGLEQueryEvent event) {
        synchronized (events) {
          // Event types are recorded in arrival order; the wait below allows five seconds for two
          // of them.
          events.add(new Integer(event.type));
          events.notifyAll();
        }
      }
    });
    query.getPoints(BOX, new HashMap());
    synchronized (events) {
      long end = System.currentTimeMillis() + 5000;
      while (events.size() < 2 && System.currentTimeMillis() < end) {
        events.wait(100);
      }
    }
    // The network call gives type 1 and then type 2.
    assertEquals("[1, 2]", events.toString());
  }

  @Test
  public void proxyCredentialsGoAsBasicAuthorization() throws Exception {
    WiGLEQuery query = QueryFactory.getWiGLEQuery(new Properties());
    Properties proxy = new Properties();
    proxy.setProperty("proxyHost", "127.0.0.1");
    proxy.setProperty("proxyPort", Integer.toString(QueryFixture.PORT));
    proxy.setProperty("proxyUser", "user");
    proxy.setProperty("proxyPassword", "pass");
    // updateConfigs takes the proxy host, port, user and password from these properties.
    query.updateConfigs(proxy);
    // the JVM connects to loopback hosts directly, so the fixture stands in as the proxy too
    ProxySelector plain = ProxySelector.getDefault();
    ProxySelector.setDefault(new ProxySelector() {
      public List select(URI uri) {
        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", QueryFixture.PORT)));
      }

      public void connectFailed(URI uri, SocketAddress address, IOException e) {
      }
    });
    try {
      query.getPoints(BOX, new HashMap());
    } finally {
      // The default selector is restored even if the query throws, so later tests connect
      // directly.
      ProxySelector.setDefault(plain);
    }
    // The fixture, acting as the proxy, records the Proxy-Authorization header built from the
    // proxy user and password.
    assertEquals("Basic dXNlcjpwYXNz", fixture.lastHeaders.getFirst("Proxy-Authorization"));
  }
}
