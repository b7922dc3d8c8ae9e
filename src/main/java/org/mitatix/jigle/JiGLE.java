/*
 * Starts the desktop program. main reads the area from Preferences, or uses GPSQuad.BOUNDS_US when
 * there is no "north" key. It fits a MapViewport to that area, wires mouse drag and click to it,
 * and shows it in an 800x600 frame above the shared status label. It then builds a WiGLE, passing
 * itself as constructor argument and as listener, and asks it to load the area. The same object is
 * the map's console, printing messages to standard output, and it prints each station of a loaded
 * data set.
 */
package org.mitatix.jigle;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.bradavik.MapViewport;
import org.bradavik.layers.BradavikConsole;
import org.mitatix.geo.GPSQuad;

/**
 * The program's start: a window with the county map and the status line, and the data load of
 * the area in the preferences.
 */
public class JiGLE implements JiGLEControl, WiGLEEventListener, BradavikConsole
{
	private static final Logger log = Logger.getLogger(JiGLE.class.getName());
	
	private static final JLabel statusMessage = new JLabel(" ");
	
	WiGLE wigle;
	
	/**
	 * @return the status line at the bottom of the window
	 */
	public static JLabel getStatusMessage()
	{
		return statusMessage;
	}
	
	/**
	 * Reads a properties file from the classpath.
	 * @return the properties, or null when there is no such file
	 */
	public static Properties loadPropertiesFile(String name)
	{
		// The class loader resolves the name from the classpath root, not relative to this
		// package.
		InputStream in = JiGLE.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
		{
			return null;
		}
		Properties properties = new Properties();
		try
		{
			properties.load(in);
			in.close();
		}
		catch (IOException ex)
		{
			// A read failure returns null, just like a missing file, so callers such as
			// Preferences cannot tell the two apart.
			log.log(Level.WARNING, "cannot read " + name, ex);
			return null;
		}
		return properties;
	}
	
	public static void main(String[] args)
	{
		final JiGLE jigle = new JiGLE();
		GPSQuad area = GPSQuad.BOUNDS_US;
		// Only "north" is checked here. Once it is set, "west", "south" and "east" must also be
		// set and parse as floats, or parseFloat throws and main ends.
		if (Preferences.getProperty("north") != null)
		{
			area = new GPSQuad(Float.parseFloat(Preferences.getProperty("north")), Float.parseFloat(Preferences.getProperty("west")),
			Float.parseFloat(Preferences.getProperty("south")), Float.parseFloat(Preferences.getProperty("east")));
		}
		
		final MapViewport map = new MapViewport();
		map.setConsole(jigle);
		map.setViewport(area.lonWest(), area.latSouth(), area.lonEast(), area.latNorth());
		MouseAdapter mouse = new MouseAdapter()
		{
			// A press records the start point. Each drag passes the new and previous positions to
			// translate and then updates last_x/last_y, so every call moves the map only by the
			// step since the previous event.
			public void mousePressed(MouseEvent e)
			{
				map.last_x = e.getX();
				map.last_y = e.getY();
			}
			
			public void mouseDragged(MouseEvent e)
			{
				map.translate(e.getX(), e.getY(), map.last_x, map.last_y);
				map.last_x = e.getX();
				map.last_y = e.getY();
			}
			
			public void mouseClicked(MouseEvent e)
			{
				map.searchPoints(e.getX(), e.getY());
			}
		};
		// One adapter is registered both ways: press and click arrive through the mouse listener,
		// and drag arrives only through the motion listener.
		map.addMouseListener(mouse);
		map.addMouseMotionListener(mouse);
		
		JFrame frame = new JFrame("JiGLE");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(map, BorderLayout.CENTER);
		frame.getContentPane().add(statusMessage, BorderLayout.SOUTH);
		frame.setSize(800, 600);
		frame.setVisible(true);
		map.requestFocus();
		
		jigle.wigle = new WiGLE(jigle);
		jigle.wigle.addListener(jigle);
		jigle.wigle.setParams(Preferences.getProperty("incomingCacheFile"), Preferences.getProperty("incomingStumble"),
		Preferences.getProperty("outgoingCacheFile"), Preferences.getProperty("queryURL"), Preferences.getProperty("queryLocURL"),
		Preferences.getProperty("proxyHost"), intProperty("proxyPort"), Preferences.getProperty("proxyUser"),
		Preferences.getProperty("proxyPassword"), Preferences.getProperty("gpsdHost"), intProperty("gpsdPort"));
		jigle.wigle.loadData(new JiGLEMapPack(area.upperLeft(), area.lowerRight()), true, true, true);
	}
	
	private static int intProperty(String key)
	{
		String value = Preferences.getProperty(key);
		// An unset port gives 0. A set value is trimmed first, so spaces around it in the file are
		// tolerated, but any other non-numeric text throws NumberFormatException.
		return (value == null) ? 0 : Integer.parseInt(value.trim());
	}
	
	public void doLogin()
	{
		String user = Preferences.getProperty("authentication.username");
		String pass = Preferences.getProperty("authentication.password");
		// No login is tried unless both the username and the password are in the preferences.
		if (user != null && pass != null)
		{
			wigle.authenticate(user, pass);
		}
	}
	
	public void shutdown(int code)
	{
		System.exit(code);
	}
	
	public void message(String message)
	{
		System.out.println(message);
	}
	
	public void handleWiGLEEvent(WiGLEEvent event)
	{
		// The payload is expected to be a JiGLEDataSet or null; any other type makes this cast
		// throw ClassCastException.
		JiGLEDataSet data = (JiGLEDataSet)event.getData();
		List stations = (data == null) ? null : data.getStations();
		// A null payload and an empty station list print the same line.
		if (stations == null || stations.isEmpty())
		{
			System.out.println("No stations loaded");
			return;
		}
		Iterator i = stations.iterator();
		while (i.hasNext())
		{
			System.out.println("Station: " + i.next());
		}
	}
}
