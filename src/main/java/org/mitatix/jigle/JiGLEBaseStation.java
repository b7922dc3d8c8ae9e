/*
 * Holds one wireless station's position, display colour and descriptive fields. It is filled from
 * a WiGLE.net point's attribute map, from an NS1 AP record, or from explicit values. Only the
 * position and colour have accessors or a setter; the other fields are visible only through
 * toString.
 */
package org.mitatix.jigle;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.mitatix.codec.ns1.AP;
import org.mitatix.wigle.WiGLEPoint;

/**
 * One wireless station as the program shows it.
 */
public class JiGLEBaseStation
{
	private float latitude;
	private float longitude;
	private Color color;
	private String ssid;
	private String netid;
	private String type;
	private int channel;
	private String wep;
	private Date firstSeen;
	private String discoverer;
	private int qos;
	private boolean freenet;
	private Date lastUpdate;
	
	/**
	 * A station from the attributes of a WiGLE.net point
	 */
	public JiGLEBaseStation(WiGLEPoint point)
	{
		// Each attribute is read as a String, and a key the map lacks leaves that text field null.
		Map attributes = point.getAttributeMap();
		latitude = point.getLocation().getLat();
		longitude = point.getLocation().getLon();
		color = Color.black;
		ssid = (String)attributes.get("ssid");
		netid = (String)attributes.get("netid");
		type = (String)attributes.get("type");
		// Channel and qos go through parseInt, so a missing or non-numeric value becomes 0.
		channel = parseInt((String)attributes.get("channel"));
		wep = (String)attributes.get("wep");
		discoverer = (String)attributes.get("discoverer");
		qos = parseInt((String)attributes.get("qos"));
		// Only the exact lower-case text "true" sets freenet; "Y", "TRUE" or a missing value all
		// give false.
		freenet = "true".equals(attributes.get("freenet"));
		try
		{
			// lastupdt is read as yyyyMMddHHmmss in GMT. A missing value makes parse throw on null
			// and unparsable text throws too; every Exception is caught, so either case leaves
			// lastUpdate null.
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			lastUpdate = df.parse((String)attributes.get("lastupdt"));
		}
		catch (Exception ex)
		{
			lastUpdate = null;
		}
	}
	
	/**
	 * A station from an NS1 stumble record
	 */
	public JiGLEBaseStation(AP ap, Color color, String type, boolean freenet, String wep, String discoverer, int qos)
	{
		// Coordinates are narrowed from double to float. The BSSID fills both id parameters. For a
		// version 1 NS1 file, firstSeen and lastSeen are null and the position is 0,0, because Ns1
		// returns before reading them.
		this((float)ap.getBestLat(), (float)ap.getBestLon(), color, ap.getSSID(), ap.getBSSID(), ap.getBSSID(), type, ap.getChannel(), wep, ap.getFirstSeen(), discoverer, qos, freenet, ap.getLastSeen());
	}
	
	/**
	 * A station from a text stumble line; the second id is the network id again there.
	 */
	public JiGLEBaseStation(float latitude, float longitude, Color color, String ssid, String netid, String stnID, String type, int channel, String wep, Date firstSeen, String discoverer, int qos, boolean freenet, Date lastUpdate)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.color = color;
		this.ssid = ssid;
		this.netid = netid;
		this.type = type;
		this.channel = channel;
		this.wep = wep;
		this.firstSeen = firstSeen;
		this.discoverer = discoverer;
		this.qos = qos;
		this.freenet = freenet;
		this.lastUpdate = lastUpdate;
	}
	
	/**
	 * Any failure, including null input, gives 0, so 0 also stands for an absent value.
	 */
	private static int parseInt(String value)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
	
	public void setColor(Color color)
	{
		this.color = color;
	}
	
	public float getLatitude()
	{
		return latitude;
	}
	
	public float getLongitude()
	{
		return longitude;
	}
	
	public String toString()
	{
		return ssid + " " + netid + " " + latitude + " " + longitude + " channel " + channel + " type " + type + " wep " + wep
		+ " qos " + qos + " freenet " + freenet + " by " + discoverer + " seen " + firstSeen + " updated " + lastUpdate;
	}
}
