/*
 * Loads wireless station data for a map view and hands it to registered listeners, and fetches
 * location points for a single network. A load runs on its own thread and takes one of three
 * sources. A local stumble file is parsed as NS1 or as tab-separated text. Otherwise the
 * WiGLEQuery returns points for the map's bounding box, either from one cache file or, when not
 * authenticated, from its local cache only. setParams must run before loading, since it supplies
 * the paths, URL prefixes and proxy settings. The constructor builds the User-Agent and registers
 * this object for query progress, which it shows as status text.
 */
package org.mitatix.jigle;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;

import org.mitatix.codec.base64.Base64Encoder;
import org.mitatix.codec.ns1.AP;
import org.mitatix.codec.ns1.Ns1;
import org.mitatix.codec.ns1.Ns1ErrorState;
import org.mitatix.geo.GPSPoint;
import org.mitatix.geo.GPSQuad;
import org.mitatix.wigle.QueryFactory;
import org.mitatix.wigle.WiGLEPoint;
import org.mitatix.wigle.WiGLEQuery;
import org.mitatix.wigle.WiGLEQueryEvent;
import org.mitatix.wigle.WiGLEQueryListener;

/**
 * @version $Revision: 1.70 $
 */

public class WiGLE implements WiGLEQueryListener
{
	
	/** Identification string for version info */
	public static final String VERSION_ID = "$Id: WiGLE.java,v 1.70 2004/05/24 03:39:35 devuser Exp $";
	
	private static final Logger log = Logger.getLogger(WiGLE.class.getName());
	
	/**
	 * Header field names in the tilde-separated location response; getLocDataFromURL records the
	 * column where each one appears and reads later lines by those columns.
	 */
	private static final String LOCLAT = "latitude";
	private static final String LOCLONG = "longitude";
	private static final String LOCLINING = "lining";
	/**
	 * Charset used to decode both text stumble files and location responses.
	 */
	public static final String FILE_CHARSET = "ISO-8859-1";
	
	private static final float EPSILON_DEGREES = 5;
	
	/**
	 * A box bounded by plus and minus EPSILON_DEGREES around 0,0; getLocDataFromURL drops points
	 * inside it, which also removes lines whose coordinates stayed at their 0 defaults.
	 */
	private static final GPSQuad ORIGIN = new GPSQuad(EPSILON_DEGREES, -EPSILON_DEGREES, -EPSILON_DEGREES, EPSILON_DEGREES);
	
	/**
	 * Paths supplied by setParams; a null incomingCacheFile or incomingStumble turns off the
	 * matching branch in handleLoadData.
	 */
	private String incomingCacheFile;
	private String incomingStumble;
	private String outgoingCacheFile;
	
	private String queryURLStringStart;
	
	/**
	 * Prefix for per-network location queries; getWiGLELocURL appends the netid and simple
	 * parameters to it.
	 */
	private String queryLocURLStringStart;
	
	private String proxyUser = null;
	private String proxyPassword = null;
	private String proxyHost = null;
	/**
	 * A port of 0 makes setProxyConfig skip proxy setup for connections.
	 */
	private int proxyPort = 0;
	
	/**
	 * With a null host, getGPSDConnection returns null without trying a connection.
	 */
	private String gpsdHost = null;
	private int gpsdPort = 0;
	
	/**
	 * WiGLEEventListener instances, notified in the order they were added.
	 */
	private List listeners = new ArrayList();
	private JiGLEControl jigle;
	private WiGLEQuery wigleQuery;
	/** Ensures that the plain User-Agent string always starts with this string */
	private static final String UA_BASE = "JiGLE/0.7.2.20040516213000";
	/** Verbose UA string used by this library, built during initialization */
	private String ua_id = UA_BASE;
	/**
	 * Only a successful authenticate call sets isAuthed, and nothing here clears it; triedAuth
	 * limits handleLoadData to a single login prompt per instance.
	 */
	private boolean isAuthed = false;
	private boolean triedAuth = false;
	
	
	
	/**
	 * Prevents direct construction
	 */
	private WiGLE(){}
	
	/**
	 * Builds the User-Agent string
	 * @param jigleControl
	 */
	public WiGLE(JiGLEControl jigleControl)
	{
		jigle = jigleControl;
		
		// build useful ua string describing host system
		String javaVersion = "unknown";
		// A failure while reading system properties (for example a SecurityException) is
		// swallowed, leaving javaVersion as "unknown".
		try
		{
			javaVersion = System.getProperty("java.vendor") + " " + System.getProperty("java.version")
			+ ", jvm: "
			+ System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")
			+ " on "
			+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " [" + System.getProperty("os.arch") + "]";
		}
		catch (Exception e){}
		// ua_id becomes UA_BASE followed by a parenthesized description of the Java vendor, VM and
		// operating system; it is sent on location requests.
		ua_id += " (" + javaVersion + ")";
		Properties wigleAPIProperties = JiGLE.loadPropertiesFile("WiGLEAPI.properties");
		// A missing properties file falls back to empty properties, so the query is still created.
		if (null == wigleAPIProperties)
		{
			wigleAPIProperties = new Properties();
		}
		// Always overwritten so the agent string used by the query library starts with UA_BASE.
		wigleAPIProperties.setProperty("userAgentPrefix", UA_BASE);
		// get the wigleQuery for later use
		wigleQuery = QueryFactory.getWiGLEQuery(wigleAPIProperties);
		// Registration routes the query's progress events to queryUpdate.
		wigleQuery.addListener(this);
		log.finest("pro: " + wigleAPIProperties + " q: " + wigleQuery);
	}
	
	/**
	 * Set up configuration parameters
	 * @param incomingCacheFile
	 * @param incomingStumble
	 * @param outgoingCacheFile
	 * @param queryURLStringStart
	 * @param queryLocURLStringStart
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyUser
	 * @param proxyPassword
	 */
	public void setParams(String incomingCacheFile, String incomingStumble, String outgoingCacheFile, String queryURLStringStart, String queryLocURLStringStart, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String gpsdHost, int gpsdPort)
	{
		this.incomingCacheFile = incomingCacheFile;
		this.incomingStumble = incomingStumble;
		this.outgoingCacheFile = outgoingCacheFile;
		this.queryURLStringStart = queryURLStringStart;
		this.queryLocURLStringStart = queryLocURLStringStart;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		
		this.gpsdHost = gpsdHost;
		this.gpsdPort = gpsdPort;
		
		// Proxy settings reach the query only when a host and a positive port are both present;
		// user and password are added only if each is non-null.
		if (proxyHost != null && proxyPort > 0)
		{
			Properties proxyconfigs = new Properties();
			proxyconfigs.setProperty("proxyHost", proxyHost);
			proxyconfigs.setProperty("proxyPort", Integer.toString(proxyPort));
			if (proxyUser != null)
			{
				proxyconfigs.setProperty("proxyUser", proxyUser);
			}
			if (proxyPassword != null)
			{
				proxyconfigs.setProperty("proxyPassword", proxyPassword);
			}
			wigleQuery.updateConfigs(proxyconfigs);
		}
	}
	
	/**
	 * Only the gpsd settings change, and they take effect on the next getGPSDConnection call.
	 */
	public void updateGPSD(String gpsdHost, int gpsdPort)
	{
		this.gpsdHost = gpsdHost;
		this.gpsdPort = gpsdPort;
	}
	
	/**
	 * Add a WiGLEEventListener
	 * @param listener
	 */
	public void addListener(WiGLEEventListener listener)
	{
		listeners.add(listener);
	}
	
	public boolean isAuthed()
	{
		return isAuthed;
	}
	
	/**
	 *
	 * @param bssid String
	 * @return List[] [points with lining >= 0, all points]
	 */
	public List[] getLocationData(String bssid)
	{
		List[] retval = null;
		
		// A null bssid throws a NullPointerException out of this call. A malformed URL gives null,
		// which getLocDataFromURL catches, so two empty lists come back.
		URL queryURL = getWiGLELocURL(bssid);
		retval = getLocDataFromURL(queryURL);
		
		return retval;
	}
	
	
	/**
	 * Loads the station data in a separate thread
	 */
	public void loadData(JiGLEMapPack mapPack, boolean loadStumble, boolean loadCache, boolean doCache)
	{
		// Each call starts a new thread, so listeners receive the result on that thread rather
		// than the caller's.
		Thread dataThread = new Thread(new dataRunner(mapPack, loadStumble, loadCache, doCache));
		dataThread.start();
	}
	
	
	private void handleLoadData(JiGLEMapPack mapPack, boolean loadStumble, boolean loadCache, boolean doCache)
	{
		JiGLEDataSet dlWiGLEData = null;
		
		
		// The bounding box from the map pack's corners is used for the query and stored in the
		// resulting data set.
		GPSQuad bounding = new GPSQuad(mapPack.getNW(), mapPack.getSE());
		
		// A stumble file takes precedence over the cache and the network. If loadStumble is true
		// but no stumble path is set, the code goes on to the query branch.
		if (loadStumble && incomingStumble != null)
		{
			// attempt to read in a predefined stumble
			dlWiGLEData = loadStumbleFile(incomingStumble);
		}
		else
		{
			URL queryURL = null;
			Map queryAttributes = new HashMap();
			if (loadCache && incomingCacheFile != null)
			{
				queryURL = getCacheFileURL(incomingCacheFile);
				// The cache file URL is passed as a query attribute so the query reads from that
				// one file.
				queryAttributes.put("-singleCacheFileURL", queryURL.toString());
			}
			else
			{
				// try to authenticate as needed, and set useLocalCache only flag if nothing is working
				if (!isAuthed() && !triedAuth)
				{
					jigle.doLogin();
					triedAuth = true;
				}
				if (!isAuthed())
				{
					queryAttributes.put("-useLocalCacheOnly", "");
				}
			}
			List points = null;
			try
			{
				// While unauthenticated, a saved username is passed with a null password. The
				// result is ignored, so isAuthed does not change here.
				if (!isAuthed())
				{
					String user = Preferences.getProperty("authentication.username");
					if (user != null)
					{
						wigleQuery.authenticate(user, null);
					}
				}
				// If getPoints throws, the exception is logged and points stays null, so
				// getDataFromAPI returns an empty set that keeps only the bounding box.
				points = wigleQuery.getPoints(bounding, queryAttributes);
				String receivedString = "Loaded " + points.size() + " stations";
				JiGLE.getStatusMessage().setText(receivedString);
				log.info(JiGLE.getStatusMessage().getText());
			}
			catch (Exception ex)
			{
				log.log(Level.WARNING, "wigleQuery Exception", ex);
			}
			dlWiGLEData = getDataFromAPI(points, bounding);
		}
		
		// Event type 0 carries the data set; it is null when a text stumble yielded no lines.
		throwEvent(0, dlWiGLEData);
	}
	
	
	/**
	 * Success sets isAuthed; a false result or an IOException leaves it as it was, and false is
	 * returned.
	 */
	public boolean authenticate(String user, String pass)
	{
		boolean retval = false;
		try
		{
			System.out.println("Authenticating to WiGLE.net...");
			JiGLE.getStatusMessage().setText("Authenticating to WiGLE.net...");
			retval = wigleQuery.authenticate(user, pass);
			if (retval)
			{
				System.out.println("Authentication successful");
				JiGLE.getStatusMessage().setText("Authentication successful");
				isAuthed = true;
			}
			else
			{
				System.out.println("Authentication failed, skipping network load");
				JiGLE.getStatusMessage().setText("Authentication failed, skipping network load");
			}
		}
		catch (IOException ex)
		{
			System.out.println("authenticate Exception: " + ex);
		}
		return retval;
	}
	
	/**
	 * Listeners are called synchronously in list order; an exception from one stops the rest from
	 * being notified.
	 */
	private void throwEvent(int type, Object data)
	{
		WiGLEEvent event = new WiGLEEvent(type, data);
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			WiGLEEventListener listener = (WiGLEEventListener)i.next();
			listener.handleWiGLEEvent(event);
		}
	}
	
	/**
	 * Example: with prefix P and bssid " ab:cd ", this builds P?netid=ab:cd&simple=true. The bssid
	 * is trimmed but not URL-encoded.
	 */
	private URL getWiGLELocURL(String bssid)
	{
		URL queryURL = null;
		
		try
		{
			String queryURLString = queryLocURLStringStart;
			
			// add macid to query URL
			queryURLString += "?netid=" + bssid.trim();
			
			queryURLString += "&simple=true";
			queryURL = new URL(queryURLString);
		}
		catch (MalformedURLException ex)
		{
			log.log(Level.INFO, "url creation failed", ex);
		}
		
		return queryURL;
	}
	
	/**
	 * Returns the file as a URL, or null if no File could be made. A failed URL conversion shuts
	 * the application down with status 1.
	 */
	private URL getCacheFileURL(String incomingCacheFile)
	{
		URL queryURL = null;
		File incomingFile = null;
		
		
		JiGLE.getStatusMessage().setText("Attempting to load WiGLE data locally...");
		log.info(JiGLE.getStatusMessage().getText());
		
		try
		{
			incomingFile = new File(incomingCacheFile);
		}
		catch (java.lang.NullPointerException nex)
		{
			log.info("couldn't create FD for null cache file");
		}
		
		// convert the file to a URL, shutting down if that fails
		try
		{
			if (incomingFile != null)
			{
				try
				{
					queryURL = incomingFile.toURL();
				}
				catch (MalformedURLException ex)
				{
					log.warning("url conversion failed on incoming file '" + incomingCacheFile + "'");
					jigle.shutdown(1);
				}
			}
		}
		catch (Exception ex)
		{
			log.log(Level.INFO, "load failed", ex);
			jigle.shutdown(1);
		}
		
		return queryURL;
	}
	
	/**
	 * Opens the path held in the incomingStumble field and returns stations tagged "--stumble--".
	 * It returns null when the text form produced no non-blank lines.
	 */
	private JiGLEDataSet loadStumbleFile(String incomingStumbling)
	{
		URL queryURL = null;
		File incomingFile = null;
		JiGLEDataSet dlWiGLEData = new JiGLEDataSet();
		List resultList = new ArrayList();
		float lat = -1, lon = -1;
		
		JiGLE.getStatusMessage().setText("Attempting to load a local stumble...");
		log.info(JiGLE.getStatusMessage().getText());
		
		try
		{
			incomingFile = new File(incomingStumble);
		}
		catch (java.lang.NullPointerException nex)
		{
			log.info("couldn't create FD for cache file");
		}
		
		// convert the file to a URL, shutting down if that fails
		try
		{
			// The URL is set only when the file exists; otherwise queryURL stays null for the text
			// branch.
			if (incomingFile != null && incomingFile.exists())
			{
				try
				{
					queryURL = incomingFile.toURL();
				}
				catch (MalformedURLException ex)
				{
					log.info("url conversion failed on incoming stumble " + incomingCacheFile);
					jigle.shutdown(1);
				}
			}
		}
		catch (Exception ex)
		{
			log.log(Level.WARNING, "load failed: ", ex);
			jigle.shutdown(1);
		}
		// try to parse it as an NS1
		boolean gotns1 = false;
		Ns1 ns1 = null;
		Ns1ErrorState nes = new Ns1ErrorState();
		try
		{
			// NS1 is tried first. A DataFormatException, or any IOException (a missing file
			// included), switches to text parsing.
			ns1 = Ns1.readNs1FromStream(new FileInputStream(incomingFile), nes);
			gotns1 = true;
		}
		catch (DataFormatException e)
		{
			JiGLE.getStatusMessage().setText("not an ns1 file: " + queryURL + ": " + e);
			log.info(JiGLE.getStatusMessage().getText());
			gotns1 = false;
		}
		catch (IOException e)
		{
			gotns1 = false;
		}
		
		if (gotns1)
		{
			// Errors from a partial NS1 parse are logged, but the APs that were parsed are still
			// added.
			if (nes.getError()) log.warning("there were errors parsing the NS1 file:" + nes.getReason() + " at byte " + nes.getOffset());
			Iterator i = ns1.getAPs().iterator();
			while (i.hasNext())
			{
				AP ap = (AP)i.next();
				dlWiGLEData.addStation(new JiGLEBaseStation(ap, Color.red, "unknown", false, "n/d", "--stumble--", 0));
			}
		}
		else
		{
			// otherwise read it as a text stumble
			BufferedReader messagesReader = null;
			
			try
			{
				// open the stream for the URL
				InputStream input = queryURL.openStream();
				
				// create the reader to hold the input
				messagesReader = new BufferedReader(new InputStreamReader(input, FILE_CHARSET));
				
				// read all of the data
				String inputLine;
				// Blank lines are dropped before parsing, so an empty resultList means nothing
				// usable was read.
				while ((inputLine = messagesReader.readLine()) != null)
				{
					if ("".equals(inputLine))
					{
						// it's an empty line, ignore it.
					}
					else
					{
						resultList.add(inputLine);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				JiGLE.getStatusMessage().setText("Cannot read " + queryURL);
				log.info(JiGLE.getStatusMessage().getText());
			}
			catch (Exception ex)
			{
				log.log(Level.WARNING, "Error reading from source", ex);
			}
			finally
			{
				try
				{
					messagesReader.close();
				}
				catch (Exception ex)
				{
					log.log(Level.WARNING, "couldn't close source ", ex);
				}
			}
			
			if (resultList.isEmpty())
			{
				log.warning("either the stumble didn't parse, or there's nothing in it.");
				return null;
			}
			
			// Tab-separated column order: latitude, longitude, name, a type column that is not
			// read, and bssid.
			int latLoc = 0;
			int lonLoc = 1;
			int bssnameLoc = 2;
			int stnTLoc = 3;
			int bssidLoc = 4;
			
			// Keyed by netid, so repeated sightings of one network feed a single AvgStn through
			// addPoint.
			Hashtable stnTable = new Hashtable();
			AvgStn currentStation;
			
			JiGLE.getStatusMessage().setText("Processing Stumble...");
			log.info(JiGLE.getStatusMessage().getText());
			
			Iterator i = resultList.listIterator();
			while (i.hasNext())
			{
				try
				{
					String line = (String)i.next();
					// header and comment lines are skipped
					if (line.startsWith("#"))
					{
						if (line.startsWith("# $Creator:"))
						{
							continue;
						}
						else if (line.startsWith("# $Format:"))
						{
							continue;
						}
						else if (line.startsWith("# Latitude\tLongitude"))
						{
						}
						continue;
					}
					// Tokens are handled left to right, so the name and coordinates from earlier
					// columns are set before the bssid column uses them. lat and lon live outside
					// the loop, so a coordinate with no direction letter keeps the previous line's
					// value.
					StringTokenizer responseTokr = new StringTokenizer(line, "\t");
					int recNum = 0;
					String name = null;
					String tempVal;
					while (responseTokr.hasMoreElements())
					{
						tempVal = responseTokr.nextToken();
						
						if (recNum == bssidLoc)
						{
							// Removes the first character and the last two; for example a
							// five-character token "( x )" gives substring(1,3), which is " x".
							String netid = tempVal.substring(1, tempVal.length()-2);
							if (!stnTable.containsKey(netid))
							{
								// A new station starts with the name from this line and 0,0 before
								// its first point is added.
								stnTable.put(netid, new AvgStn(netid, name, 0.0f, 0.0f));
							}
							if (stnTable.containsKey(netid))
							{
								currentStation = (AvgStn)stnTable.get(netid);
								currentStation.addPoint(lat, lon);
							}
						}
						else if (recNum == bssnameLoc)
						{
							name = tempVal.substring(1, tempVal.length()-2);
						}
						else if (recNum == latLoc) // OK Latitude
						{
							// "N12.5" gives 12.5 and "S12.5" gives -12.5; an unparsable number
							// gives 0, and any other first letter leaves lat unchanged.
							if (tempVal.startsWith("N") || tempVal.startsWith("n"))
							{
								
								tempVal = tempVal.substring(1);
								try
								{
									lat = Float.parseFloat(tempVal.trim());
								}
								catch (Exception ex)
								{
									lat = 0.0f;
								}
							}
							else if (tempVal.startsWith("S") || tempVal.startsWith("s"))
							{
								tempVal = tempVal.substring(1);
								try
								{
									lat = Float.parseFloat(tempVal.trim());
									lat = 0 - lat;
								}
								catch (Exception ex)
								{
									lat = 0.0f;
								}
							}
						}
						else if (recNum == lonLoc)  // OK Longitude
						{
							// The same rule for longitude: E is positive, W is negated, and an
							// unparsable number becomes 0.
							if (tempVal.startsWith("E") || tempVal.startsWith("e"))
							{
								
								tempVal = tempVal.substring(1);
								try
								{
									lon = Float.parseFloat(tempVal.trim());
								}
								catch (Exception ex)
								{
									lon = 0.0f;
								}
							}
							else if (tempVal.startsWith("W") || tempVal.startsWith("w"))
							{
								
								tempVal = tempVal.substring(1);
								try
								{
									lon = Float.parseFloat(tempVal.trim());
									lon = 0 - lon;
								}
								catch (Exception ex)
								{
									lon = 0.0f;
								}
							}
						}
						recNum++;
						
					}
				}
				catch (Exception e){}
				
			}
			Enumeration n = stnTable.elements();
			if (n != null)
			{
				while (n.hasMoreElements())
				{
					currentStation = (AvgStn)n.nextElement();
					
					// Stations whose latitude or longitude is exactly 0 are left out.
					if (currentStation.getCurrentLat() != 0 && currentStation.getCurrentLon() != 0)
					{
						// The netid fills both id arguments, and the current time fills both date
						// arguments.
						dlWiGLEData.addStation(new JiGLEBaseStation(currentStation.getCurrentLat(), currentStation.getCurrentLon(), Color.red, currentStation.getStnName(), currentStation.getStnID(), currentStation.getStnID(), "unknown", 0, "n/d", new Date(), "--stumble--", 0, false, new Date()));
					}
				}
			}
		}
		return dlWiGLEData;
	}
	
	/**
	 * Returns two lists: points with lining of 0 or more, and all points. A line containing the
	 * field names sets the column positions, and later lines are read by those positions.
	 */
	private List[] getLocDataFromURL(URL queryURL)
	{
		List resultList = new ArrayList();
		List fullList = new ArrayList();
		
		URLConnection urlConn;
		
		BufferedReader messagesReader = null;
		
		try
		{
			// Create a URLConnection object for a URL
			urlConn = queryURL.openConnection();
			// Proxy settings must be applied before connect for the request to use them.
			setProxyConfig(urlConn);
			
			// Gzip is requested, but the stream is decompressed only if the server reports gzip
			// content encoding.
			urlConn.setRequestProperty("Accept-Encoding", "gzip");
			urlConn.setRequestProperty("User-Agent", ua_id);
			
			urlConn.connect();
			
			InputStream input = urlConn.getInputStream();
			String encode = urlConn.getContentEncoding();
			if ("gzip".equalsIgnoreCase(encode))
			{
				input = new GZIPInputStream(input);
			}
			
			// Positions stay at -1 until the header line is seen, so data lines before it parse to
			// 0,0 and are filtered out.
			int loclatPos = -1;
			int loclongPos = -1;
			int locliningPos = -1;
			
			// create the reader to hold the input
			messagesReader = new BufferedReader(new InputStreamReader(input, FILE_CHARSET));
			
			// read all of the data
			String inputLine;
			while ((inputLine = messagesReader.readLine()) != null)
			{
				// if this is the first line, it is the list of
				// field names, so save the locations
				if ("".equals(inputLine))
				{
					// empty line, ignore it
				}
				else
				{
					// Parse the line
					StringTokenizer responseTokr = new StringTokenizer(inputLine, "~");
					// Example: after the header "latitude~longitude~lining", the line
					// "40.1~-75.2~3" gives a point that goes in both lists; with a lining of -1 it
					// goes only in the full list.
					int tokenIndex = 0;
					String tempVal = null;
					float tmpLat = 0;
					float tmpLon = 0;
					int tmpLoc = 0;
					while (responseTokr.hasMoreElements())
					{
						tempVal = responseTokr.nextToken();
						// Field-name checks come before position checks. The header line itself
						// therefore yields a 0,0 point, which the ORIGIN filter drops.
						if (tempVal.equals(LOCLAT))
						{
							loclatPos = tokenIndex;
						}
						else if (tempVal.equals(LOCLONG))
						{
							loclongPos = tokenIndex;
						}
						else if (tempVal.equals(LOCLINING))
						{
							locliningPos = tokenIndex;
						}
						else if (tokenIndex == loclatPos)
						{
							tmpLat = Float.parseFloat(tempVal);
						}
						else if (tokenIndex == loclongPos)
						{
							tmpLon = Float.parseFloat(tempVal);
						}
						else if (tokenIndex == locliningPos)
						{
							tmpLoc = Integer.parseInt(tempVal);
						}
						
						tokenIndex++;
					}
					GPSPoint point = new GPSPoint(tmpLat, tmpLon);
					// Points within the ORIGIN box are left out of both lists.
					if (!ORIGIN.contains(point))
					{
						if (tmpLoc >= 0)
						{
							resultList.add(point);
						}
						fullList.add(point);
					}
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			JiGLE.getStatusMessage().setText("Cannot read " + queryURL);
			log.info(JiGLE.getStatusMessage().getText());
		}
		catch (Exception ex)
		{
			// A parse or network error stops reading, and the points gathered so far are still
			// returned.
			log.log(Level.WARNING, "Error reading from source", ex);
		}
		finally
		{
			try
			{
				if (messagesReader != null)
				messagesReader.close();
			}
			catch (Exception ex)
			{
				log.log(Level.WARNING, "couldn't close source", ex);
			}
		}
		
		return new List[] {resultList, fullList};
	}
	
	/**
	 * Proxy host and port are written to JVM-wide system properties, which affects later
	 * connections across the process, not only this one.
	 */
	private void setProxyConfig(URLConnection connection)
	{
		
		if (proxyHost != null && proxyPort != 0)
		{
			JiGLE.getStatusMessage().setText("Setting proxy to '" + proxyHost + ":" + proxyPort + "'");
			log.info(JiGLE.getStatusMessage().getText());
			
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("https.proxySet", "true");
			System.getProperties().put("proxyHost", proxyHost);
			System.getProperties().put("https.proxyHost", proxyHost);
			System.getProperties().put("proxyPort", Integer.toString(proxyPort));
			System.getProperties().put("https.proxyPort", Integer.toString(proxyPort));
			
			if (proxyUser != null && proxyPassword != null)
			{
				JiGLE.getStatusMessage().setText("Setting proxy username to '" + proxyUser + "'");
				log.info(JiGLE.getStatusMessage().getText());
				// Example: user "u" with password "p" is Base64-encoded from "u:p" into a Basic
				// Proxy-Authorization header set on this connection only; both values must be
				// non-null.
				String password = proxyUser + ":" + proxyPassword;
				
				String encodedPassword = new Base64Encoder(password).processString();
				connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
			}
		}
	}
	
	/**
	 * Turns query points into black stations. Points without an attribute map, and stations with a
	 * latitude or longitude of exactly 0, are skipped; a null list gives an empty set that keeps
	 * only the bounding box.
	 */
	private JiGLEDataSet getDataFromAPI(List points, GPSQuad bounding)
	{
		JiGLEDataSet dlWiGLEData = new JiGLEDataSet(bounding);
		if (points == null)
		{
			return dlWiGLEData;
		}
		Iterator it = points.iterator();
		while (it.hasNext())
		{
			// Every element must be a WiGLEPoint; anything else throws a ClassCastException.
			WiGLEPoint point = (WiGLEPoint)it.next();
			Map attributeMap = point.getAttributeMap();
			if (attributeMap == null)
			{
				// skip entries without attributes
				continue;
			}
			JiGLEBaseStation station = new JiGLEBaseStation(point);
			station.setColor(Color.black);
			if (station.getLatitude() != 0 && station.getLongitude() != 0)
			{
				dlWiGLEData.addStation(station);
			}
		}
		
		return dlWiGLEData;
	}
	
	
	/**
	 * Tries each address the host resolves to and returns the first socket that connects, or null
	 * if none does. A resolution failure propagates as an IOException.
	 */
	public Socket getGPSDConnection() throws IOException
	{
		if (gpsdHost == null)
		{
			return null;
		}
		Socket s = null;
		InetAddress addrs[] = InetAddress.getAllByName(gpsdHost);
		for (int i = 0; i < addrs.length; i++)
		{
			try
			{
				s = new Socket(addrs[i], gpsdPort);
			}
			catch (Exception e)
			{
				s = null;
				continue;
			}
			break;
		}
		return s;
	}
	
	/**
	 * An empty host counts as unconfigured here as well as a null one.
	 */
	public boolean hasGPSDConfig()
	{
		return (gpsdHost != null && ! "".equals(gpsdHost));
	}
	
	
	/**
	 * Maps query event types 1 to 5 to status text. Type 4 shows a percentage without logging it.
	 * Other types log a warning and leave the status unchanged.
	 */
	public void queryUpdate(WiGLEQueryEvent event)
	{
		String newMessage = null;
		switch (event.type)
		{
			case 1:
				newMessage = "Querying WiGLE.net for new points...";
				break;
			case 2:
				newMessage = "Done querying WiGLE.net for new points...";
				break;
			case 3:
				newMessage = "Parsing WiGLE.net data...";
				break;
			case 4:
				newMessage = "Parsing WiGLE.net data (" + event.value + "%)...";
				JiGLE.getStatusMessage().setText(newMessage);
				newMessage = null;
				break;
			case 5:
				newMessage = "Done parsing WiGLE.net data...";
				break;
			default:
				log.warning("Unhandled WiGLEQueryEvent type: " + event.type);
		}
		if (newMessage != null)
		{
			JiGLE.getStatusMessage().setText(newMessage);
			log.info(newMessage);
		}
	}
	
	
	//============ This is to handle threaded calls to load data =============
	private class dataRunner implements Runnable
	{
		/**
		 * Load options captured for handleLoadData, which runs later on the worker thread.
		 */
		private JiGLEMapPack mapPack;
		private boolean loadStumble;
		private boolean loadCache;
		private boolean doCache;
		
		private dataRunner()
		{
		}
		
		public dataRunner(JiGLEMapPack mapPack, boolean loadStumble, boolean loadCache, boolean doCache)
		{
			this.mapPack = mapPack;
			this.loadStumble = loadStumble;
			this.loadCache = loadCache;
			this.doCache = doCache;
		}
		
		/**
		 * Runs the whole load on this worker thread and ends after the listeners have been
		 * notified.
		 */
		public void run()
		{
			handleLoadData(mapPack, loadStumble, loadCache, doCache);
		}
	}
}
