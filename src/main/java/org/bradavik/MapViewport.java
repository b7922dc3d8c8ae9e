/*
 * Displays a map on an AWT canvas as a longitude/latitude window that keys, drags and explicit
 * bounds move and scale. Each paint measures the window's diagonal in miles; at 500 or less it
 * asks the county layer which counties are visible, loads a layer composite for each new one from
 * mapData, and starts a low-priority thread per county that fetches WiGLE points into a
 * PointLayer. When free memory drops below 3 MB, composites and point layers for counties no
 * longer in view are dropped. Every composite is then painted, then its handlers are run. The
 * paint thread and the fetch threads share composites, countiesLoaded and aplayers.
 */
package org.bradavik;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.mitatix.geo.GPSPoint;
import org.mitatix.geo.GPSQuad;
import org.mitatix.wigle.QueryFactory;
import org.mitatix.wigle.WiGLEPoint;
import org.mitatix.wigle.WiGLEQuery;
import org.bradavik.layers.CountyQuery;
import org.bradavik.layers.Layer;
import org.bradavik.layers.LayerComposite;
import org.bradavik.layers.MetaDataHandler;
import org.bradavik.layers.PointLayer;
import org.bradavik.layers.BradavikConsole;

public class MapViewport extends Canvas implements KeyListener {
  Runtime rt;

  /**
   * Composites in paint order, with the county-outline composite first; the load step, the
   * eviction step and addLayerComposite change it.
   */
  public Vector composites;
  /**
   * Ids of counties already tried, whether their data loaded or not, so each one is loaded once
   * until it is evicted.
   */
  public Vector countiesLoaded;
  /**
   * Point layers that searchPoints queries in order; the fetch threads append to it and eviction
   * removes from it.
   */
  Vector aplayers;
  public int width;
  public int  height;
  /**
   * Viewport diagonal in miles from worldDistance, passed to every composite and compared with 500
   * to decide whether counties load.
   */
  float screenDiag;

  /**
   * Corner 1 is the left and bottom edge, corner 2 the right and top, because the screen
   * conversions map x=0 to vp_lon_1 and y=height to vp_lat_1.
   */
  public double vp_lon_1, vp_lat_1;
  public double vp_lon_2, vp_lat_2;

  CountyQuery cq;
  WiGLEQuery wigleQuery;
  Layer countyLayer;
  Image offscreen;

  public int last_x, last_y;
  /**
   * World longitude and latitude of the last point searchPoints looked up.
   */
  public float last_search_x=0, last_search_y=0;

  BradavikConsole console = null;

  public void setConsole(BradavikConsole console){
    this.console = console;
  }

  public LayerComposite overland;

  public MapViewport(){
    rt = Runtime.getRuntime();
    aplayers = new Vector();

    cq = new CountyQuery(this);
    countyLayer = cq.counties;

    //  add currently driven network points here; the query address and cache folder are the
    //  query library's settings (WiGLEAPI.properties).
    Properties pr = new Properties();

    wigleQuery = QueryFactory.getWiGLEQuery(pr);

    countiesLoaded = new Vector();

    // The county-outline composite goes in first, so it paints beneath the county data composites
    // added later.
    overland = new LayerComposite(this);
    overland.addLayer(cq.counties);

    composites = new Vector();
    addLayerComposite(overland);

    addKeyListener(this);
  }

  /**
   * Each side moves by 10% of the span per unit of z. Example: longitude -80 to -70 gives xz=1;
   * z=-1 makes it -79 to -71 (zoom in), while z=1 makes it -81 to -69.
   */
  public void zoom(int z){
	// apply absolute zoom
	double xz = .1 * (vp_lon_2 - vp_lon_1);
	double yz = .1 * (vp_lat_2 - vp_lat_1);

    vp_lon_1 += -z * (xz);
    vp_lat_1 += -z * (yz);
    vp_lon_2 -= -z * (xz);
    vp_lat_2 -= -z * (yz);
    repaint();
  }

  public float xScreenToWorld(float x){
    // width is the size recorded by the last paint. Example: x=200 on an 800-pixel canvas over -80
    // to -70 gives 0.25*10, so -77.5.
    float temp_x = x / width;
    float world_width = (float)(vp_lon_2 - vp_lon_1);
    float world_offset = world_width * temp_x;
    return (float)vp_lon_1 + world_offset;
  }

  public float yScreenToWorld(float y){
    // Screen y grows downward while latitude grows upward, as every layer paints it.
    float temp_y = (height - y) / height;
    // Example: height 600 and y=150 give 450/600=0.75, three quarters of the way up from vp_lat_1.
    float world_height = (float)(vp_lat_2 - vp_lat_1);
    float world_offset = world_height * temp_y;
    return (float)vp_lat_1 + world_offset;
  }

  /**
   * Flat approximation with fixed miles per degree, 53 for longitude and 69.1 for latitude; the
   * parameters hide the fields of the same name. Example: 3 degrees of longitude by 4 of latitude
   * gives 159 and 276.4 miles, about 318.9 in all.
   */
  public double worldDistance(double vp_lon_1, double vp_lat_1, double vp_lon_2, double vp_lat_2){
    double t_vp_lon_1 = vp_lon_1 * 53; // miles
    double t_vp_lat_1 = vp_lat_1 * 69.1; // miles
    double t_vp_lon_2 = vp_lon_2 * 53; // miles
    double t_vp_lat_2 = vp_lat_2 * 69.1; // miles
    return Math.sqrt( ( (t_vp_lon_2-t_vp_lon_1) * (t_vp_lon_2-t_vp_lon_1) ) +  ((t_vp_lat_2 - t_vp_lat_1) * (t_vp_lat_2 - t_vp_lat_1)) );
  }

  /**
   * Takes two screen points and shifts both corners by the same world delta, so the span and zoom
   * stay the same; y is inverted by yScreenToWorld, so a screen move down gives a negative
   * latitude delta.
   */
  public void translate(int vp_lon_1,int vp_lat_1, int vp_lon_2, int vp_lat_2){
    float tvp_lon_1 = xScreenToWorld(vp_lon_1);
    float tvp_lat_1 = yScreenToWorld(vp_lat_1);
    float tvp_lon_2 = xScreenToWorld(vp_lon_2);
    float tvp_lat_2 = yScreenToWorld(vp_lat_2);
    this.vp_lon_1 += (tvp_lon_2 - tvp_lon_1);
    this.vp_lon_2 += (tvp_lon_2 - tvp_lon_1);
    this.vp_lat_1 += (tvp_lat_2 - tvp_lat_1);
    this.vp_lat_2 += (tvp_lat_2 - tvp_lat_1);
    repaint();
  }

  /**
   * Both corners are replaced as given, with no ordering check; the float values widen into the
   * double fields.
   */
  public void setViewport(float vp_lon_1, float vp_lat_1, float vp_lon_2, float vp_lat_2){
    this.vp_lon_1 = vp_lon_1;
    this.vp_lon_2 = vp_lon_2;
    this.vp_lat_1 = vp_lat_1;
    this.vp_lat_2 = vp_lat_2;
    repaint();
  }

  /*
    Double-buffered update: paint into an offscreen image, then copy it to the screen.
  */
  public void update(Graphics g) {
    // Overriding update skips AWT's default background clear before paint; the offscreen image is
    // rebuilt only when the canvas size changes.
    if (offscreen == null || (getSize().width != offscreen.getWidth(this)
        || getSize().height != offscreen.getHeight(this))) {
          offscreen = createImage(getSize().width, getSize().height);
    }
    Graphics og = offscreen.getGraphics();
    paint(og);
    og.dispose();
    g.drawImage(offscreen, 0, 0, this);
  }

  /**
   * Uses a zero-size box at the clicked point, so each layer's query decides how near a point must
   * be to match.
   */
  public void searchPoints(int x, int y){
    float lon_1 = xScreenToWorld(x);
    float lon_2 = xScreenToWorld(x);
    float lat_1 = yScreenToWorld(y);
    float lat_2 = yScreenToWorld(y);
    last_search_x = lon_1;
    last_search_y = lat_1;
    String[][] results = null;
    // The first layer that returns any row wins and later layers are not queried; only row 0's
    // first five columns are shown.
    for(int c=0;c < aplayers.size();c++){
      PointLayer p = (PointLayer)aplayers.elementAt(c);
      results = p.query(lon_1,lat_1,lon_2,lat_2);
      if(results.length > 0) break;
    }
    // With no point layers, results stays null; console must already be set when a hit is found.
    if(results != null && results.length > 0){
      console.message(
        "SEARCH:\n   SSID="+results[0][0]+"\n   NETID="+results[0][1]+"\n"
        +"   CHANNEL="+results[0][2]+"\n   TYPE="+results[0][3]+"\n"
        +"   FREENET="+ results[0][4]+"\n"
      );
    }
  }

  public void paint(Graphics g){
    width = this.getWidth();
    height = this.getHeight();

    //  overland base color
    g.setColor(new Color(1f,0.98f,.95f));
    g.fillRect(0,0,width,height);

    // Computed before the county check, so both the 500-mile test and the composites use this
    // paint's bounds.
    screenDiag = (float)worldDistance(vp_lon_1,vp_lat_1,vp_lon_2,vp_lat_2);

    //  do some map data orchestration
    if(screenDiag <= 500){
      String[][] counties = countyLayer.query( (float) vp_lon_1, (float) vp_lat_1, (float) vp_lon_2, (float) vp_lat_2);
      if(counties != null){
        // The threshold is 3 MB, the 3072K in the message; eviction runs only below it, never on a
        // size limit.
        if(rt.freeMemory() < 3145728L) {
          System.out.println("less than 3072K memory available. ("+(rt.freeMemory()/1024L)+")  clear cache");
          for(int n=0;n<countiesLoaded.size();n++){
            String id = (String)countiesLoaded.elementAt(n);
            boolean found = false;
            for(int i = 0;i < counties.length; i++){
              if(counties[i][0].equals(id)){
                found = true;
              }
            }
            if(!found){
              // Removing at n shifts later ids down, so n steps back to check the one moved in.
              countiesLoaded.removeElementAt(n--);

              // Removes the first composite with this id and takes its layers out of aplayers, so
              // searches stop finding points of evicted counties.
              for(int v = 0; v < composites.size(); v++){
                LayerComposite temp = (LayerComposite)composites.elementAt(v);
                if(temp.id.equals(id)){
                  for(int t = 0; t < temp.layers.size(); t++){
                    Layer l = (Layer)temp.layers.elementAt(t);
                    if(aplayers.contains(l)) {
                      System.out.println("****** aplayer removal worked");
                      aplayers.removeElement(l);
                    }
                  }
                  composites.removeElementAt(v);
                  break;
                }
              }
            }
          }
          // Requests collection right after the references are dropped, so the printed free memory
          // reflects the eviction.
          System.gc();
          System.out.println((Runtime.getRuntime().freeMemory()/1024L)+"K free");
        }
        final MapViewport mvf = this;
        Vector queryCounties = new Vector();
        for(int i = 0; i<counties.length; i++){
          queryCounties.add(counties[i][0]);
          // Row column 0 is the county id used as cache key and data path; column 1 is the name
          // used only in messages.
          if(!countiesLoaded.contains(counties[i][0])) {
            try {
              LayerComposite lc = new LayerComposite(this, counties[i][0]);
              lc.load("mapData/" + counties[i][0]);
              final float[][] cb = cq.boundsLookup(counties[i][0]);
              // The loop variable is copied to a final so the anonymous Runnable can index
              // counties in its error message.
              final int slot = i;
              mvf.addLayerComposite(lc);
              Thread wigle = new Thread(new Runnable() {
                  public void run() {
                    try {
                      GPSQuad bounds = new GPSQuad(cb[0][1], cb[0][0], cb[1][1], cb[1][0]);
                      HashMap map = new HashMap();
                      String[] wiglePointHeader =
                          new String[] {"ssid", "netid", "channel", "type", "freenet" ,"wep", "comment", "qos", "lastupdt"};
                      PointLayer points = new PointLayer(cb[0][0], cb[0][1], cb[1][0], cb[1][1], Color.green, 2, wiglePointHeader, new MetaDataHandler());
                      points.max_threshold = 10;
                      // The empty map is passed straight to the query library with no added
                      // options.
                      List results = wigleQuery.getPoints(bounds, map);
                      Iterator it = results.listIterator();
                      while(it.hasNext()) {
                        WiGLEPoint wp = (WiGLEPoint)it.next();
                        GPSPoint p = wp.getLocation();
                        Map attributes = wp.getAttributeMap();
                        String[] attr = new String[wiglePointHeader.length];
                        for(int at = 0;at<wiglePointHeader.length;at++) {
                          // A header key missing from a point's attributes leaves null in that
                          // column.
                          attr[at] = (String) attributes.get(wiglePointHeader[at]);
                        }
                        points.addPoint(new float[] {p.getLon(), p.getLat()}, attr);
                      }
                      points.sort(500, 0x10);
                      // Added to aplayers and the composite only after every point is in and
                      // sorted, so paint and search only see a filled layer.
                      aplayers.add(points);
                      lc.layers.add(points);
                    }
                    catch(IOException e) {
                      e.printStackTrace();
                      console.message("WARNING: Unable to retrieve data from WiGLE.net " + counties[slot][1] + "\n");
                    }
                    // Repaints on success and on failure, so the new layer or the unchanged view
                    // shows without user input.
                    mvf.repaint();
                  }
              });

              // Minimum priority keeps network fetches from competing with the UI thread.
              wigle.setPriority(Thread.MIN_PRIORITY);
              wigle.start();
            }
            catch(IOException e) {
              console.message("WARNING: " + counties[i][1] + " Not found in maptree path, please download " + counties[i][0] + ".zip\n");
              console.message("DOWNLOAD:" + counties[i][1] + "," + counties[i][0]+".zip");
            }
            // Recorded even when loading failed, so a missing county is reported once rather than
            // on every paint.
            countiesLoaded.add(counties[i][0]);
            repaint();
          }
        }
      }
    }
    // Each composite gets this paint's size, bounds and diagonal before drawing, since it converts
    // coordinates itself.
    for(int i = 0; i<composites.size();i++){
      LayerComposite temp = (LayerComposite)composites.elementAt(i);
      temp.width = width;
      temp.height = height;
      temp.vp_lon_1 = vp_lon_1;
      temp.vp_lat_1 = vp_lat_1;
      temp.vp_lon_2 = vp_lon_2;
      temp.vp_lat_2 = vp_lat_2;
      temp.setScreenDiag(screenDiag);
      temp.paint(g);
    }
    // Handlers run in a second pass so their output lands on top of every composite's layers, not
    // just their own.
    for(int i = 0; i<composites.size();i++){
      LayerComposite temp = (LayerComposite)composites.elementAt(i);
      temp.width = width;
      temp.height = height;
      temp.vp_lon_1 = vp_lon_1;
      temp.vp_lat_1 = vp_lat_1;
      temp.vp_lon_2 = vp_lon_2;
      temp.vp_lat_2 = vp_lat_2;
      temp.setScreenDiag(screenDiag);
      temp.handlers(g);
    }
  }

  public void addLayerComposite(LayerComposite lc){
    composites.add(lc);
  }

  public void keyTyped(KeyEvent e){};
  public void keyReleased(KeyEvent ev){};
  /**
   * Needs keyboard focus on the canvas; plus, keypad add and equals zoom in with -1, and minus,
   * keypad subtract and underscore zoom out with 1.
   */
  public void keyPressed(KeyEvent e){
    //  Plus/Minus Zoom
	switch(e.getKeyCode()){
      case(KeyEvent.VK_PLUS):
	  case(KeyEvent.VK_ADD):
	  case(KeyEvent.VK_EQUALS):  
	    zoom(-1); 
    	break;
      case(KeyEvent.VK_MINUS): 
      case(KeyEvent.VK_SUBTRACT):
      case(KeyEvent.VK_UNDERSCORE):
        zoom(1); 
		break;
    }
  }
}
