/*
 * Drives WiGLE.loadData end to end against the loopback QueryFixture. Each test builds a JiGLE
 * with a WiGLE whose listener stores events, and points it at a stumble file, a cache file or
 * neither. load() then waits for the first event and takes its stations. Stumble files come from
 * text or from Ns1Test.sample(), and cache and network answers from WiGLEQueryTest.NETWORKS, so
 * the expected station counts follow from those rows. The last tests call getLocationData,
 * authenticate and the GPSD settings directly instead of loading.
 */
package org.mitatix.jigle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mitatix.codec.ns1.Ns1Test;
import org.mitatix.geo.GPSPoint;
import org.mitatix.wigle.QueryFixture;
import org.mitatix.wigle.WiGLEQueryTest;

public class WiGLETest
{
	/**
	 * Points the location lookup at the fixture's fixed port.
	 */
	private static final String LOC_URL = "http://127.0.0.1:" + QueryFixture.PORT + "/location";
	
	private QueryFixture fixture;
	/**
	 * Filled by the listener on whatever thread raises the event and read by load, so both sides
	 * lock it; the notifyAll wakes the wait in load.
	 */
	private List events = new ArrayList();
	
	@Before
	public void start() throws Exception
	{
		fixture = new QueryFixture();
		// Network queries answer the three rows of NETWORKS, one of which lies outside the load
		// box.
		fixture.query = WiGLEQueryTest.NETWORKS;
	}
	
	@After
	public void stop()
	{
		// The fixture holds a fixed port, so it must be stopped before the next test's fixture can
		// bind it.
		fixture.stop();
	}
	
	/** A WiGLE joined to JiGLE as the program joins them, with this test as its listener */
	private WiGLE wigle(String stumble, String cacheFile)
	{
		JiGLE jigle = new JiGLE();
		jigle.wigle = new WiGLE(jigle);
		jigle.wigle.addListener(new WiGLEEventListener()
		{
			public void handleWiGLEEvent(WiGLEEvent event)
			{
				synchronized (events)
				{
					events.add(event);
					events.notifyAll();
				}
			}
		});
		// The cache file is the first argument and the stumble file the second. The tests that
		// pass null for both get their stations from the network.
		jigle.wigle.setParams(cacheFile, stumble, null, null, LOC_URL, null, 0, null, null, null, 0);
		return jigle.wigle;
	}
	
	private List load(WiGLE wigle) throws InterruptedException
	{
		// Cleared first so that an event from an earlier load cannot end the wait.
		events.clear();
		wigle.loadData(new JiGLEMapPack(new GPSPoint(47.70f, -122.40f), new GPSPoint(47.60f, -122.30f)), true, true, true);
		synchronized (events)
		{
			// Waits up to ten seconds. If no event came, get(0) below throws and fails the test.
			long end = System.currentTimeMillis() + 10000;
			while (events.isEmpty() && System.currentTimeMillis() < end)
			{
				events.wait(100);
			}
		}
		JiGLEDataSet data = (JiGLEDataSet)((WiGLEEvent)events.get(0)).getData();
		return data.getStations();
	}
	
	private static String write(String name, byte[] content) throws Exception
	{
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file.getPath();
	}
	
	@Test
	public void textStumbleAveragesEachBssid() throws Exception
	{
		// Two fixes of the same BSSID, at 47 N 122 W and 48 N 123 W, average to 47.5, -122.5, with
		// W giving a negative longitude. The nofix line at 0, 0 yields no station, so one is left.
		String text = "# $Creator: Network Stumbler Version 0.4.0\n# Latitude\tLongitude\t( SSID )\tType\t( BSSID )\n"
		+ "N 47.0000000\tW 122.0000000\t( cafe )\tBSS\t( 00:0c:41:10:20:01 )\t12:00:00 (GMT)\n"
		+ "N 48.0000000\tW 123.0000000\t( cafe )\tBSS\t( 00:0c:41:10:20:01 )\t12:01:00 (GMT)\n"
		+ "N 0.0000000\tE 0.0000000\t( nofix )\tBSS\t( 00:40:96:3b:11:09 )\t12:02:00 (GMT)\n";
		List stations = load(wigle(write("stumble.txt", text.getBytes("ISO-8859-1")), null));
		assertEquals(1, stations.size());
		JiGLEBaseStation station = (JiGLEBaseStation)stations.get(0);
		assertEquals(47.5f, station.getLatitude(), 1e-4f);
		assertEquals(-122.5f, station.getLongitude(), 1e-4f);
		assertTrue(station.toString(), station.toString().indexOf("00:0c:41:10:20:01") >= 0);
	}
	
	@Test
	public void ns1StumbleGivesItsAPs() throws Exception
	{
		// sample() holds two APs, the first being greenlake at 47.68.
		List stations = load(wigle(write("stumble.ns1", Ns1Test.sample()), null));
		assertEquals(2, stations.size());
		JiGLEBaseStation station = (JiGLEBaseStation)stations.get(0);
		assertEquals(47.68f, station.getLatitude(), 1e-4f);
		assertTrue(station.toString(), station.toString().startsWith("greenlake 00:0c:41:aa:bb:01"));
	}
	
	@Test
	public void cacheFileGivesAllItsPoints() throws Exception
	{
		// The cache file's rows are all kept, including the one outside the load box, and no
		// request reaches the fixture.
		List stations = load(wigle(null, write("points.cache", WiGLEQueryTest.NETWORKS.getBytes("ISO-8859-1"))));
		assertEquals(3, stations.size());
		assertTrue(fixture.requests.isEmpty());
	}
	
	@Test
	public void networkAfterLoginElseTheAutoCacheOnly() throws Exception
	{
		// With no files, WiGLE logs in first and then queries. The row outside the box is dropped,
		// leaving two.
		List stations = load(wigle(null, null));
		assertEquals(2, stations.size());
		assertEquals("/login?null", fixture.requests.get(0));
		assertTrue((String)fixture.requests.get(1), ((String)fixture.requests.get(1)).startsWith("/query?"));
		
		// With login refused, the second load sends only a login, the third request in all. It
		// still yields two stations, which then come from the auto-cache the first load filled.
		fixture.acceptLogin = false;
		stations = load(wigle(null, null));
		assertEquals(2, stations.size());
		assertEquals(3, fixture.requests.size());
		assertEquals("/login?null", fixture.requests.get(2));
	}
	
	@Test
	public void locationDataSplitsByLining() throws Exception
	{
		// Rows are latitude~longitude~lining. The test expects the lining 1 row alone in the first
		// list and the other two rows in the second.
		fixture.location = "latitude~longitude~lining\n47.1~-122.1~1\n47.2~-122.2~-1\n0.5~0.5~2\n";
		List[] lists = wigle(null, null).getLocationData("00:0c:41:10:20:01");
		assertEquals("/location?netid=00:0c:41:10:20:01&simple=true", fixture.requests.get(0));
		assertEquals(1, lists[0].size());
		assertEquals(new GPSPoint(47.1f, -122.1f), lists[0].get(0));
		assertEquals(2, lists[1].size());
		assertEquals(new GPSPoint(47.2f, -122.2f), lists[1].get(1));
	}
	
	@Test
	public void authenticateAndGpsd() throws Exception
	{
		WiGLE wigle = wigle(null, null);
		fixture.acceptLogin = false;
		// authenticate follows the fixture's answer: false while the fixture withholds the cookie,
		// true once it sends one.
		assertFalse(wigle.authenticate("tester", "wrong"));
		assertFalse(wigle.isAuthed());
		fixture.acceptLogin = true;
		assertTrue(wigle.authenticate("tester", "secret"));
		assertTrue(wigle.isAuthed());
		
		// Port 0 lets the system pick a free loopback port. The socket is needed only so the
		// connection made by getGPSDConnection can succeed.
		ServerSocket gpsd = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		wigle.updateGPSD("127.0.0.1", gpsd.getLocalPort());
		assertTrue(wigle.hasGPSDConfig());
		Socket s = wigle.getGPSDConnection();
		assertNotNull(s);
		assertEquals(gpsd.getLocalPort(), s.getPort());
		s.close();
		gpsd.close();
		// An empty host clears the GPSD configuration even though a port is given.
		wigle.updateGPSD("", 2947);
		assertFalse(wigle.hasGPSDConfig());
	}
}
