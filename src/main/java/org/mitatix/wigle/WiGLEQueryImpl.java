package org.mitatix.wigle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.mitatix.codec.base64.Base64Encoder;
import org.mitatix.geo.GPSPoint;
import org.mitatix.geo.GPSQuad;
import org.mitatix.util.DefaultMap;
import org.mitatix.util.Pair;

/**
 * The WiGLEQueryImpl implements the WiGLEQuery interface.
 */
final class WiGLEQueryImpl implements WiGLEQuery {

  /**
   * The location of org/mitatix/wigle/WiGLEAPI.properties
   */
  public static final String DEFAULT_PROPERTY_FILE = "org/mitatix/wigle/WiGLEAPI.properties";

  private static final Logger log = Logger.getLogger(WiGLEQueryImpl.class.getName());

  /**
   * The number of degrees a WiGLE station can be off by in location.
   */
  private static final float EPSILON_DEGREES = 5.0f;

  private static final GPSQuad ORIGIN = new GPSQuad(EPSILON_DEGREES, -1.0f * EPSILON_DEGREES, -1.0f * EPSILON_DEGREES, EPSILON_DEGREES);

  /**
   * This is the associated parameters for the retrieving WiGLE data.
   */
  private static final String LATHEADER = "trilat";
  private static final String LONHEADER = "trilong";
  private static final String STNNAMEHEADER = "ssid";
  private static final String BSSIDHEADER = "netid";
  private static final String FINDERHEADER = "discoverer";
  private static final String CHANNELHEADER = "channel";
  private static final String STNTYPEHEADER = "type";
  private static final String FREENETHEADER = "freenet";
  private static final String PAYNETHEADER = "paynet";
  private static final String DISCOVEREDHEADER = "firsttime";
  private static final String WEPHEADER = "wep";
  private static final String COMMENTHEADER = "comment";
  private static final String QOSHEADER = "qos";
  private static final String LASTUPDATEHEADER = "lastupdt";
  private static final String USERFOUND = "userfound";

  private static List column_order = Arrays.asList(new String[]{
            LATHEADER,
            LONHEADER,
            STNNAMEHEADER,
            BSSIDHEADER,
            FINDERHEADER,
            CHANNELHEADER,
            STNTYPEHEADER,
            FREENETHEADER,
            DISCOVEREDHEADER,
            WEPHEADER,
            COMMENTHEADER,
            QOSHEADER,
            LASTUPDATEHEADER,
            PAYNETHEADER,
            USERFOUND,
          });

  public static final String FILE_CHARSET = "ISO-8859-1";

  /**
   * The delimiter used to parse data from the web client
   */
  private static final String DELIMITER = "~";

  private static final long WAIT_TIMEOUT_MS = 60000;

  private static Map supportedAttributes = new HashMap();

  private Properties config;

  static {
    supportedAttributes.put("LastUpdate", new Attribute(LASTUPDATEHEADER, new Attribute.WiGLEDateConverter()));
    supportedAttributes.put("SSID", new Attribute(STNNAMEHEADER));
    supportedAttributes.put("MAC", new Attribute(BSSIDHEADER));
    supportedAttributes.put("Freenet", new Attribute(FREENETHEADER, new Attribute.WiGLEBooleanConverter()));
    supportedAttributes.put("Paynet", new Attribute(PAYNETHEADER, new Attribute.WiGLEBooleanConverter()));
    supportedAttributes.put("UserFound", new Attribute(USERFOUND, new Attribute.WiGLEBooleanConverter()));
  }

  private static final DateFormat df;

  // field for mapping the url off to the qaud the url was generated for
  private Map urls_to_quads = new HashMap();
  private Map cache_url_to_list = new HashMap();
  private Map cacheurls_to_atturls = new HashMap();

  // username storage for authenticated sessions
  private String authed_username = null;

  /**
   * Cache version.
   */
  private static final String META_VERSION = "0.2";

  private static final String META_VERSION_HEADER = "__wigle_meta_version";
  private static final String USERNAME_HEADER = "__wigle_meta_username";

  static {
    df = new SimpleDateFormat("yyyyMMddHHmmss");
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  private static final String CVS_VERSION = "$Revision: 1.47 $";
  public static final String VERSION;

  static {
    VERSION = CVS_VERSION.substring(CVS_VERSION.indexOf(':') + 2, CVS_VERSION.lastIndexOf('$'));
  }

  private String ua_id = "WiGLE/" + VERSION;

  public static final String USER_AGENT_PREFIX_KEY = "userAgentPrefix";

  private Thread event_thread;

  private static final int PARSE_EVENT_THRESHOLD = 1000;

  private static final int PARSE_EVENT_COUNT = 10;

  private static Map inbound_column_operations = new HashMap();
  static {
    inbound_column_operations = new DefaultMap(inbound_column_operations, new InsertColumnOperator() {			public void doit(String s, WiGLEPointImpl wp) {	}}); // default is just ignore.

    inbound_column_operations.put(BSSIDHEADER, new PassthroughInsert(BSSIDHEADER));
    inbound_column_operations.put(STNNAMEHEADER, new PassthroughInsert(STNNAMEHEADER));
    inbound_column_operations.put(FINDERHEADER, new PassthroughInsert(FINDERHEADER));

    inbound_column_operations.put(LATHEADER, new InsertColumnOperator() {
        public void doit(String s, WiGLEPointImpl wp) {
          float lat = 0.0f;
          try {
            lat = Float.parseFloat(s);
          } catch (Exception ex) {
            log.log(Level.FINEST, "bad lat from:" + s, ex);
          }
          wp.setLocation(new GPSPoint(lat, wp.getLocation().getLon()));
        }
      });

    inbound_column_operations.put(LONHEADER, new InsertColumnOperator() {
        public void doit(String s, WiGLEPointImpl wp) {
          float lon = 0.0f;
          try {
            lon = Float.parseFloat(s);
          } catch (Exception ex) {
            log.log(Level.FINEST, "bad lon from:" + s, ex);
          }
          wp.setLocation(new GPSPoint(wp.getLocation().getLat(), lon));
        }
      });

    inbound_column_operations.put(CHANNELHEADER, new InsertColumnOperator() {
        public void doit(String s, WiGLEPointImpl wp) {
          int chan = -1;
          if(!" ".equals(s)){
            try {
              chan = Integer.parseInt(s);
            } catch (Exception ex) {
              log.log(Level.FINEST, "bad chan from:'" + s + "'", ex);
            }
          }
          wp.put(CHANNELHEADER, Integer.toString(chan));
        }
      });

    inbound_column_operations.put(STNTYPEHEADER, new PassthroughInsert(STNTYPEHEADER));
    inbound_column_operations.put(FREENETHEADER, new BooleanInsert(FREENETHEADER));
    inbound_column_operations.put(PAYNETHEADER, new BooleanInsert(PAYNETHEADER));
    inbound_column_operations.put(WEPHEADER, new BooleanInsert(WEPHEADER));
    inbound_column_operations.put(DISCOVEREDHEADER, new PassthroughInsert(DISCOVEREDHEADER));
    inbound_column_operations.put(COMMENTHEADER, new PassthroughInsert(COMMENTHEADER));

    inbound_column_operations.put(QOSHEADER, new InsertColumnOperator() {
        public void doit(String s, WiGLEPointImpl wp) {
          int qos = 0;
          try {
            qos = Integer.parseInt(s);
          } catch (Exception ex) {
            log.log(Level.FINEST, "bad qos from:" + s, ex);
          }
          wp.put(QOSHEADER, Integer.toString(qos));
        }
      });

    inbound_column_operations.put(LASTUPDATEHEADER, new InsertColumnOperator() {
        public void doit(String s, WiGLEPointImpl wp) {
          long lu = 0L;
          try {
            lu = Long.parseLong(s);
          } catch (Exception ex) {
            log.log(Level.FINEST, "bad last update from:" + s, ex);
          }

          wp.put(LASTUPDATEHEADER, Long.toString(lu));
        }
      });

    inbound_column_operations.put(USERFOUND, new BooleanInsert(USERFOUND));
  }

  private static Map column_operations = new HashMap();
  static {
    column_operations = new DefaultMap(column_operations, new ColumnOperator() {			public void doit(StringBuffer b, WiGLEPointImpl wp) {	b.append(" ");	}});

    column_operations.put(LATHEADER, new ColumnOperator() {	public void doit(StringBuffer b, WiGLEPointImpl wp) {
	b.append(wp.getLocation().getLat());
      }});

    column_operations.put(LONHEADER, new ColumnOperator() {	public void doit(StringBuffer b, WiGLEPointImpl wp) {
	b.append(wp.getLocation().getLon());
      }});

    column_operations.put(STNNAMEHEADER, new Passthrough(STNNAMEHEADER));
    column_operations.put(BSSIDHEADER, new Passthrough(BSSIDHEADER));
    column_operations.put(FINDERHEADER, new Passthrough(FINDERHEADER));
    column_operations.put(CHANNELHEADER, new Passthrough(CHANNELHEADER));
    column_operations.put(STNTYPEHEADER, new Passthrough(STNTYPEHEADER));
    column_operations.put(FREENETHEADER, new BoolCol(FREENETHEADER));
    column_operations.put(DISCOVEREDHEADER, new Passthrough(DISCOVEREDHEADER));
    column_operations.put(WEPHEADER, new BoolCol(WEPHEADER));
    column_operations.put(COMMENTHEADER, new Passthrough(COMMENTHEADER));
    column_operations.put(QOSHEADER, new Passthrough(QOSHEADER));
    column_operations.put(LASTUPDATEHEADER, new Passthrough(LASTUPDATEHEADER));
    column_operations.put(PAYNETHEADER, new BoolCol(PAYNETHEADER));
    column_operations.put(USERFOUND, new BoolCol(USERFOUND));
  }

  public WiGLEQueryImpl(Properties conf) {
    config = new Properties();

    // load defaults; the caller's settings then override them
    try {
      ClassLoader cl = WiGLEQueryImpl.class.getClassLoader();
      if (cl == null) {
        cl = ClassLoader.getSystemClassLoader();
      }
      URL u = cl.getResource(DEFAULT_PROPERTY_FILE);
      InputStream in = u.openStream();
      config.load(in);
      in.close();
    } catch (IOException e) {
      log.log(Level.WARNING, "Cannot read " + DEFAULT_PROPERTY_FILE, e);
    }
    updateConfigs(conf);

    // setup user agent (prefix, base, java info...)
    String prefix = config.getProperty(USER_AGENT_PREFIX_KEY, "");
    if (! "".equals(prefix) && ! prefix.endsWith(" ")) {
      prefix += " ";
    }

    String javaVersion = "unknown";
    try { // if this fails we don't really care to stop anything.
      javaVersion = System.getProperty("java.vendor") + " " + System.getProperty("java.version") + ", jvm: "
        + System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")
        + " on " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " [" + System.getProperty("os.arch") + "]";
    } catch (Exception ex) {
      // this doesn't matter.
    }    

    ua_id = prefix + ua_id + " (" + javaVersion + ")";

    event_thread = new Thread(new EventPoster(), "WiGLEQueryImpl event dispatcher");
    event_thread.setDaemon(true);
    event_thread.start();
  }

  public void updateConfigs(Properties conf) {
    Enumeration keys = conf.propertyNames();
    while (keys.hasMoreElements()) {
      String k = (String) keys.nextElement();
      config.setProperty(k, conf.getProperty(k));
    }
  }

  public List getPoints(GPSQuad bounding, Map attributes) throws IOException {
    return getPoints(bounding, attributes, new HashMap());
  }

  public List getPoints(GPSQuad bounding, Map attributes, Map stats) throws IOException {
    // SANITY-CHECK

    if (null == bounding) {
      throw new IllegalArgumentException("getPoints: bounding is null");
    }

    if (null == attributes) {
      throw new IllegalArgumentException("getPoints: attributes is null");
    }

    if (null == stats) {
      throw new IllegalArgumentException("getPoints: stats is null");
    }

    // URL single override?
    if (attributes.containsKey("-singleCacheFileURL")) {
      URL url = new URL((String) attributes.get("-singleCacheFileURL"));
      return getDataFromURL(url);
    }

    boolean cache_only = attributes.containsKey("-useLocalCacheOnly");
    boolean no_cache = attributes.containsKey("-doNotUseLocalCache");
    if (cache_only && no_cache) {
      throw new IllegalArgumentException("getPoints: cannot be both -useLocalCacheOnly and -doNotUseLocalCache in the same request.");
    }

    if (cache_only) {
      attributes.remove("-useLocalCacheOnly");
    }

    // BUILD REQUEST

    // warning: you cannot have a cache and a non-cache!
    List cacheURLs = null;
    if (no_cache) {
      cacheURLs = new ArrayList();
    } else {
      // have to get primarily to calculate max_cache_lastupdate.
      cacheURLs = getAutoCacheURLs(bounding, attributes);
    }

    // LOAD CACHE
    List cache = new ArrayList();
    cache_url_to_list.clear(); // things hang from there for a while - clear it out!
    List lol = getDataFromURLs(cacheURLs);

    boolean can_use_lastupdate = true;
    long lastupdt = Long.MAX_VALUE;

    for (Iterator li = lol.iterator(); li.hasNext();) {
      Pair p = (Pair) li.next();

      // if we can't use this cache, don't.
      if (!((Boolean) p.getSecond()).booleanValue()) {
        can_use_lastupdate = false;
        continue;
      }

      // copy from one list to the other, while calculating lastupdate stuff.
      List points = (List) p.getFirst();
      long iLastUpdate = -1;

      for (Iterator pi = points.iterator(); pi.hasNext();) {
        WiGLEPoint pt = (WiGLEPoint) pi.next();

        // prune!
        if (!bounding.contains(pt.getLocation())) {
          pi.remove();
          continue;
        }

        // tracking iLastUpdate...
        String tempVal = (String) (pt.getAttributeMap()).get(LASTUPDATEHEADER);

        try {
          long lastUpdate = Long.parseLong(tempVal);
          if (lastUpdate > iLastUpdate)
            iLastUpdate = lastUpdate;
        } catch (Exception ex) {
        }
      }

      cache.addAll(points);

      if (iLastUpdate < lastupdt) {
        lastupdt = iLastUpdate;
      }
    }

    // BUILD HTTP REQUEST
    Map overrideAttributes = new HashMap();

    if (can_use_lastupdate && (lastupdt > 0L) && (lastupdt < Long.MAX_VALUE)) {
      try {
        overrideAttributes.put("LastUpdate", df.parse(Long.toString(lastupdt)));
      } catch (Exception ex) {
      }
    }

    GPSQuad enclosing = bounding.quantizeEnclosing();

    String queryURLString = config.getProperty("queryURL");

    queryURLString += "?longrange1=" + enclosing.lonWest();
    queryURLString += "&longrange2=" + enclosing.lonEast();
    queryURLString += "&latrange1=" + enclosing.latNorth();
    queryURLString += "&latrange2=" + enclosing.latSouth();

    for (Iterator i = supportedAttributes.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();

      // Find the attribute if explicitly set within request parameters
      Map source = null;
      boolean hit = false;
      if (overrideAttributes.containsKey(key)) {
        hit = true;
        source = overrideAttributes;
      } else if (attributes.containsKey(key)) {
        hit = true;
        source = attributes;
      }

      if (hit) {
        Object val = source.get(key);
        Attribute attr = (Attribute) supportedAttributes.get(key);
        queryURLString += "&" + attr.toWiGLEQueryString(val);
      }
    }

    // KILL or LOAD REMOTE

    int pre_wigle_count = cache.size();

    if (!cache_only) {
      queryURLString += "&simple=true";

      // QUERY WIGLE
      URL url = new URL(queryURLString);
      List latest = getDataFromURL(url);
      log.finest("wigle hit (" + url + ") gave us:" + latest.size());

      // CACHE THE RESULTS
      Set sorted = new TreeSet(new WiGLEPointImpl.WiGLEPointComparator());
      sorted.addAll(latest);
      sorted.addAll(cache);

      cache = new ArrayList(sorted);

      // SAVE BACK, IF NON-EMPTY
      if (!cache.isEmpty()) {
        log.finest("cache:" + cache.size());
        writeAutoCache(cacheURLs, cache, attributes);
      }

      // bounds check linearly.

      for (Iterator i = cache.iterator(); i.hasNext();) {
        WiGLEPoint p = (WiGLEPoint) i.next();
        if (!bounding.contains(p.getLocation())) {
          i.remove();
        }
      }

      log.finest("bounds check left us:" + cache.size());
    }

    int post_wigle_count = cache.size();

    int new_wigle_count = post_wigle_count - pre_wigle_count;

    stats.put("new_wigle_net_count", new Integer(new_wigle_count));

    return cache;
  }

  private List getDataFromURLs(List urls) {
    List results = new ArrayList();

    for (Iterator i = urls.iterator(); i.hasNext();) {
      Pair p = (Pair) i.next();
      URL url = (URL) p.getFirst();
      List data;

      if (((Boolean) p.getSecond()).booleanValue()) {
        data = getDataFromURL(url);
        cache_url_to_list.put(url, new ArrayList(data));
      } else {
        data = new ArrayList();
      }

      Pair p2 = new Pair(data, p.getSecond()); // sticking with the "can we use" boolean.
      results.add(p2);
    }

    return results;
  }

  private List getDataFromURL(URL queryURL) {
    List resultList = new ArrayList();
    BufferedReader messagesReader = null;

    boolean net_hit = false;

    try {
      URLConnection urlConn = queryURL.openConnection();
      if (urlConn instanceof HttpsURLConnection) {
        SSLConfigurator con = SSLConfigurator.getInstance();
        con.configure((HttpsURLConnection) urlConn);
      }

      if (urlConn instanceof HttpURLConnection) {
        net_hit = true;
      }

      setProxyConfig(urlConn);
      setWiGLEAuth(urlConn);
      urlConn.setRequestProperty("Accept-Encoding", "gzip");
      urlConn.setRequestProperty("User-Agent", ua_id);

      if (net_hit) {
        postEvent(WiGLEQueryEvent.NET_START);
      }

      urlConn.connect();

      InputStream input = urlConn.getInputStream();

      String encode = urlConn.getContentEncoding();

      log.finest("Encoding: " + encode);

      boolean gzip =
        "gzip".equalsIgnoreCase(encode);

      if (gzip) {
        input = new GZIPInputStream(input);
      }

      messagesReader = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));

      String inputLine;

      while ((inputLine = messagesReader.readLine()) != null) {
        if (! "".equals(inputLine)) {
          resultList.add(inputLine);
        }
      }

    } catch (FileNotFoundException ex) { 
      log.finest("Cannot read " + queryURL);
    } catch (SSLHandshakeException ex) {
      log.log(Level.SEVERE, "your request for: '" + queryURL + "' dosen't match up with my WiGLE.net certificate. upgrade!\n" + "or contact support@maintainer.example with this error:", ex);
    } catch (Exception ex) {
      log.warning("Error reading from source: " + ex);
    } finally {
      try {
        if (messagesReader != null) {
          messagesReader.close();
        }
      } catch (Exception ex) {
        log.log(Level.FINE, "couldn't close source: ", ex);
      }
    }

    if (net_hit) {
      postEvent(WiGLEQueryEvent.NET_END);
    }

    Date start = new Date();
    List res = parseWiGLEResults(resultList);
    Date end = new Date();
    log.finest("pwr took " + (end.getTime() - start.getTime()) + "ms");
    return res;
  }

  private List parseWiGLEResults(List resultList) {
    List dlWiGLEData = new ArrayList();

    if (resultList.isEmpty()) {
      return dlWiGLEData;
    }

    boolean will_event = resultList.size() > PARSE_EVENT_THRESHOLD;

    int event_count = 0;
    int station_counter = 0;

    int event_trigger = resultList.size() / PARSE_EVENT_COUNT;

    if (will_event) {
      postEvent(new WiGLEQueryEvent(3, new Integer(resultList.size())));
    }

    log.finest("Received " + (resultList.size() - 1) + " stations");

    Iterator iList = resultList.iterator();

    String col_line = (String) iList.next();

    List columns = Arrays.asList(col_line.split(DELIMITER));

    while (iList.hasNext()) {
      String line = (String) iList.next();

      List toks = Arrays.asList(line.split(DELIMITER));

      if (toks.size() != columns.size()) {
        log.finest("bad line, not enough columns (got " + toks.size() + " expected " + columns.size() + "):" + line);
        continue;
      }

      WiGLEPointImpl station = new WiGLEPointImpl();
      station.setLocation(GPSPoint.ZERO_POINT);

      for (Iterator ci = columns.iterator(), ti = toks.iterator(); ci.hasNext() && ti.hasNext();) {
        InsertColumnOperator ico = (InsertColumnOperator) inbound_column_operations.get(ci.next());
        String v = (String) ti.next();
        ico.doit(v, station);
      }

      // filter out the bad ones, the ones with a lat/long near the origin.
      if (!ORIGIN.contains(station.getLocation())) {
        dlWiGLEData.add(station);

        // post event
        if (will_event) {
          station_counter++;
          if ((station_counter % event_trigger) == 0) {
            event_count++;
            postEvent(new WiGLEQueryEvent(4, new Float(((float) event_count) * PARSE_EVENT_COUNT)));
          }
        }
      }
    }

    if (will_event) {
      postEvent(new WiGLEQueryEvent(5, new Integer(dlWiGLEData.size())));
    }

    return dlWiGLEData;
  }

  // Opens a cache file for writing, replacing any existing file
  private Writer openCacheFile(String fileLocation) throws IOException {
    Writer output = null;
    File outgoingFile = null;

    try {
      outgoingFile = new File(fileLocation);
    } catch (Exception ex) {
      log.log(Level.WARNING, "Couldn't create save file", ex);
      throw new IOException("save failed");
    }

    try {
      if (outgoingFile.exists()) {
        outgoingFile.delete();
      } else { // force the parent directories to be created.
        outgoingFile.getParentFile().mkdirs();
      }

      outgoingFile.createNewFile();

      if (!outgoingFile.canWrite()) {
        log.warning("Save failed due to unwritable file");
        throw new IOException("save failed");
      }

      output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outgoingFile), FILE_CHARSET)); // notice: encoding.
    } catch (Exception ex) {
      log.log(Level.WARNING, "Save file '" + fileLocation + "' failed: ", ex);
      throw new IOException("save failed");
    }

    return output;
  }

  // builds the URLs for cache files covering the given boundary.
  private List getAutoCacheURLs(GPSQuad bounding, Map attributes) {
    List cacheUrls = new LinkedList();

    Map augmented_attributes = new HashMap(attributes);
    augmented_attributes.put(META_VERSION_HEADER, META_VERSION);
    if (null != authed_username) {
      augmented_attributes.put(USERNAME_HEADER, authed_username);
    }

    log.finest("augmente_attributes:" + augmented_attributes);

    log.info("Attempting to load WiGLE data locally...");

    for (Iterator i = bounding.enclosingQuads().iterator(); i.hasNext();) {
      GPSQuad q = (GPSQuad) i.next();
      String id = getId(q);
      URL u = getCacheFileURL(config.getProperty("autoCacheDir") + "/" + id + ".autocache");

      if (null != u) {
        urls_to_quads.put(u, q);
        URL meta_u = getCacheFileURL(config.getProperty("autoCacheDir") + "/" + id + ".attributes");

        Boolean use = Boolean.FALSE;

        if (null != meta_u) {
          cacheurls_to_atturls.put(u, meta_u);

          try {
            Properties meta_props = new Properties();
            InputStream in = meta_u.openConnection().getInputStream();
            meta_props.load(in);
            in.close();
            use = canUse(meta_props, augmented_attributes);
            log.finest("canUse(" + meta_props + "): " + use);
          } catch (Exception ex) {
            log.log(Level.FINEST, "excepted loading from " + meta_u, ex);
          }
        }

        Pair p = new Pair(u, use);
        cacheUrls.add(p);
      } else {
        log.warning("got null cache url for " + id);
      }
    }

    return cacheUrls;
  }

  private boolean canUse(Properties cache, Map target) {
    Map cmap = new TreeMap();

    for (Enumeration e = cache.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      cmap.put(key, cache.getProperty(key));
    }

    if (cmap.size() != target.size()) {
      log.finest(" size mismatch " + cmap.size() + " != " + target.size());
      return false;
    }

    for (Iterator i = target.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      String val = target.get(key).toString();

      if (!val.equals(cmap.get(key))) { // CASE SENSITIVE!!!
        log.finest("cache missed on '" + key + "': '" + val + "' != '" + cmap.get(key) + "'");
        return false;
      }
    }

    return true;
  }

  // builds the cache file id for a quad
  private static String getId(GPSQuad q) {
    return "_" + q.latNorth() + "_" + q.lonWest() + "_" + q.latSouth() + "_" + q.lonEast();
  }

  // retrieves auto-cache file
  private URL getCacheFileURL(String incomingCacheFile) {
    URL queryURL = null;

    File incomingFile = null;

    try {
      incomingFile = new File(incomingCacheFile);
    } catch (NullPointerException ex) {
      // NOOP
      log.info("couldn't create FD for null cache file");
    }

    if (incomingFile != null) {
      try {
        try {
          queryURL = incomingFile.toURL();
        } catch (MalformedURLException e) {
          log.warning("url conversion failed on incoming file '" + incomingCacheFile + "'");
        }
      } catch (Exception ex) {
        log.log(Level.WARNING, "load failed", ex);
      }
    }

    return queryURL;
  }

  private void writeAutoCache(List urls, List dataSet, Map attributes) {
    log.info("Writing auto cache file locally...");

    // figure out how many data points will be in each auto-cache file
    for (Iterator i = urls.iterator(); i.hasNext();) {
      Pair p = (Pair) i.next();

      URL u = (URL) p.getFirst();
      GPSQuad q = (GPSQuad) urls_to_quads.get(u);
      if (null == q) {
        log.severe("wtf did " + u + " come from? no mapping quad.");
        continue;
      }

      List stations = new ArrayList();

      for (Iterator j = dataSet.iterator(); j.hasNext();) {
        WiGLEPoint station = (WiGLEPoint) j.next();
        if (q.contains(station.getLocation())) {
          stations.add(station);
        }
      }

      // merge old and new: the old cache file may hold points from outside this request.

      List cache = null;

      if (((Boolean) p.getSecond()).booleanValue()) {
        if (cache_url_to_list.containsKey(u)) {
          cache = (List) cache_url_to_list.get(u);
        } else {
          log.finer("cacheurl miss!? for " + u);
          cache = getDataFromURL(u);
        }
      } else {
        cache = new ArrayList();
      }

      Set sorted = new TreeSet(new WiGLEPointImpl.WiGLEPointComparator());
      sorted.addAll(stations);
      log.finest("site set of:" + sorted.size() + " from list of " + stations.size());

      sorted.addAll(cache);
      log.finest("total set of:" + sorted.size() + " from list of " + cache.size());
      List merged = new ArrayList(sorted);

      writeAutoCache(u, merged, attributes);
    }

    log.info("Auto cache complete");
  }

  // This function finds an associated cache file and rewrites that cache file
  private void writeAutoCache(URL autoCacheURL, List dataSet, Map attributes) {
    Writer output = null;
    boolean failed = false;

    try {
      output = openCacheFile(autoCacheURL.getFile());
    } catch (IOException ex) {
      return;
    }

    StringBuffer line = new StringBuffer();

    for (Iterator i = column_order.iterator(); i.hasNext();) {
      line.append(i.next());
      if (i.hasNext()) {
        line.append(DELIMITER);
      }
    }

    line.append("\n");

    try {
      output.write(line.toString());
    } catch (IOException ex) {
      log.log(Level.WARNING, "failed to write file: ", ex);
      failed = true;
    }

    for (Iterator iList = dataSet.iterator(); iList.hasNext();) {
      WiGLEPointImpl station = (WiGLEPointImpl) iList.next();

      try {
        output.write(columnOrdered(station));
      } catch (IOException ex) {
        log.log(Level.WARNING, "failed to write file", ex);
        failed = true;
      }
    }

    try {
      output.flush();
      output.close();
    } catch (IOException ex) {
      log.log(Level.WARNING, "failed to close file", ex);
      failed = true;
    }

    URL atturl = (URL) cacheurls_to_atturls.get(autoCacheURL);
    if (null == atturl) {
      log.warning("no attribute mapping for " + autoCacheURL);
      return;
    }

    // a cache file cut short must not be taken as usable later
    if (failed) {
      new File(atturl.getFile()).delete();
      return;
    }

    Properties props = new Properties();

    for (Iterator iaKeys = attributes.keySet().iterator(); iaKeys.hasNext();) {
      String key = (String) iaKeys.next();
      props.setProperty(key, attributes.get(key).toString());
    }

    props.setProperty(META_VERSION_HEADER, META_VERSION);
    if (null != authed_username) {
      props.setProperty(USERNAME_HEADER, authed_username);
    }

    log.finest("setting meta-data to:" + props);

    try {
      FileOutputStream out = new FileOutputStream(new File(atturl.getFile()));
      props.store(out, "wigle.net cache meta data. do not edit.");
      out.close();
    } catch (Exception ex) {
      log.log(Level.WARNING, "excepted writing meta file for " + autoCacheURL, ex);
    }
  }

  /**
   * Rearrange columns to match how WiGLE would like them for file save. Missing columns are written as a blank.
   */
  public String columnOrdered(WiGLEPointImpl wp) {
    StringBuffer buf = new StringBuffer();

    for (Iterator i = column_order.iterator(); i.hasNext();) {
      String col = (String) i.next();
      ColumnOperator co = (ColumnOperator) column_operations.get(col);
      co.doit(buf, wp);

      if (i.hasNext()) {
        buf.append(DELIMITER);
      }
    }

    buf.append("\n");
    return buf.toString();
  }

  private void setProxyConfig(URLConnection connection) {
    if (config.getProperty("proxyHost") != null && Integer.parseInt(config.getProperty("proxyPort")) != 0) {
      log.info("Setting proxy to '" + config.getProperty("proxyHost") + ":" + config.getProperty("proxyPort") + "'");

      System.getProperties().put("proxySet", "true");
      System.getProperties().put("https.proxySet", "true");
      System.getProperties().put("proxyHost", config.getProperty("proxyHost"));
      System.getProperties().put("https.proxyHost", config.getProperty("proxyHost"));
      System.getProperties().put("proxyPort", config.getProperty("proxyPort"));
      System.getProperties().put("https.proxyPort", config.getProperty("proxyPort"));

      if (config.getProperty("proxyUser") != null && config.getProperty("proxyPassword") != null) {
        log.info("Setting proxy username to '" + config.getProperty("proxyUser") + "'");

        String password = config.getProperty("proxyUser") + ":" + config.getProperty("proxyPassword");
        String encodedPassword = new Base64Encoder(password).processString();

        connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
      }
    }
  }

  // api auth...
  private static final String COOKIE_HEADER = "Cookie";

  private String auth_cookie_str = "";

  private static final String SET_COOKIE_HEADER = "Set-Cookie";
  private static final String W3C_CHARSET = "utf-8";

  private static final String METHOD_POST = "POST";

  private void setWiGLEAuth(URLConnection connection) {
    if (null != auth_cookie_str && auth_cookie_str.length() > 0) {
      connection.setRequestProperty(COOKIE_HEADER, auth_cookie_str);
    }
  }

  // authenticates to wigle servers, returns success.
  public boolean authenticate(String user, String pass) throws IOException {
    authed_username = user;

    if (null == pass) {
      return false;
    }

    // open up HTTP connection and POST credstring to authURL -> Set-Cookie should come back.
    String auth_url_str = config.getProperty("authURL");
    URL auth_url = new URL(auth_url_str);
    HttpURLConnection urlConn = (HttpURLConnection) auth_url.openConnection();
    urlConn.setInstanceFollowRedirects(false);

    if (urlConn instanceof HttpsURLConnection) {
      SSLConfigurator con = SSLConfigurator.getInstance();
      con.configure((HttpsURLConnection) urlConn);
    }

    setProxyConfig(urlConn);
    urlConn.setRequestProperty("User-Agent", ua_id);
    urlConn.setDoOutput(true);
    urlConn.setRequestMethod(METHOD_POST);
    urlConn.connect();

    // credential_0=${userid/email}&credential_1=${password}
    // get back the cookie!

    String credstr = "credential_0=" + URLEncoder.encode(user, W3C_CHARSET) + "&credential_1=" + URLEncoder.encode(pass, W3C_CHARSET) + "&noexpire=1";

    OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream(), W3C_CHARSET); // URLEncoder suggests using the W3C recommended UTF-8
    out.write(credstr);
    out.flush();
    out.close();

    if (log.isLoggable(Level.FINEST)) {
      Map headers = urlConn.getHeaderFields();

      for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
        String k = (String) i.next();
        List values = (List) headers.get(k);

        if (values.size() > 0) {
          // never log the session cookie itself
          Object shown = SET_COOKIE_HEADER.equalsIgnoreCase(k) ? "<hidden>" : values.get(0);
          log.finest("HTTP HEADER: '" + k + "' = '" + shown + "'");
        } else {
          log.finest("HTTP HEADER: no value for '" + k + "'");
        }
      }
    }

    String cookie_header = urlConn.getHeaderField(SET_COOKIE_HEADER);
    log.finest("cookie_header present = " + (null != cookie_header));

    if (null == cookie_header) {
      return false;
    }

    StringTokenizer st = new StringTokenizer(cookie_header, ";");
    auth_cookie_str = st.nextToken(); // first one is the cookie!
    log.finest("auth_cookie set");

    return true;
  }

  private Set listeners = new HashSet(1);
  private List events = new ArrayList(1);

  private void postEvent(WiGLEQueryEvent event) {
    boolean fire = false;

    synchronized (listeners) {
      fire = !listeners.isEmpty();
    }

    if (fire) {
      synchronized (events) {
        events.add(event);
        events.notifyAll();
      }
    }
  }

  public void addListener(WiGLEQueryListener listen) {
    synchronized (listeners) {
      listeners.add(listen);
      listeners.notifyAll();
    }
  }

  public void removeListener(WiGLEQueryListener listen) {
    synchronized (listeners) {
      listeners.remove(listen);
      listeners.notifyAll();
    }
  }

  class EventPoster implements Runnable {

    public void run() {
      for (; ; ) {
        try {

          List local_listeners = null;
          synchronized (listeners) {
            while (listeners.isEmpty()) {
              listeners.wait(WAIT_TIMEOUT_MS);
            }
            local_listeners = new ArrayList(listeners);
          }

          List local_events = null;
          synchronized (events) {
            while (events.isEmpty()) {
              events.wait(WAIT_TIMEOUT_MS);
            }
            local_events = new ArrayList(events);
            events.clear();
          }

          for (Iterator ev = local_events.iterator(); ev.hasNext();) {
            WiGLEQueryEvent wqe = (WiGLEQueryEvent) ev.next();

            for (Iterator li = local_listeners.iterator(); li.hasNext();) {
              WiGLEQueryListener wql = (WiGLEQueryListener) li.next();
              wql.queryUpdate(wqe);
            }
          }

        } catch (InterruptedException ex) {
          // NO-OP
        }
      }
    }
  }

  static abstract class InsertColumnOperator {
    public abstract void doit(String s, WiGLEPointImpl wp);
  }

  static abstract class ColumnOperator {
    public abstract void doit(StringBuffer b, WiGLEPointImpl wp);
  }

  static class PassthroughInsert extends InsertColumnOperator {
    private String colname;

    PassthroughInsert(String col) {
      colname = col;
    }

    public void doit(String s, WiGLEPointImpl wp) {
      wp.put(colname, s);
    }
  }

  static class BooleanInsert extends InsertColumnOperator {
    private String colname;

    BooleanInsert(String col) {
      colname = col;
    }

    public void doit(String s, WiGLEPointImpl wp) {
      wp.put(colname, "" + "Y".equalsIgnoreCase(s));
    }
  }

  static class Passthrough extends ColumnOperator {
    private String colname;

    Passthrough(String col) {
      colname = col;
    }

    public void doit(StringBuffer b, WiGLEPointImpl wp) {
      String str = (String) wp.get(colname);
      if (null == str) {
        str = " ";
      }
      b.append(str);
    }
  }

  static class BoolCol extends ColumnOperator {
    private String colname;

    BoolCol(String col) {
      colname = col;
    }

    public void doit(StringBuffer b, WiGLEPointImpl wp) {
      String str = (String) wp.get(colname);
      str = "true".equals(str) ? "Y" : "N";
      b.append(str);
    }
  }

}
