/*
 * A mutable WiGLEPoint whose location and string attributes are set one at a time. getAttributeMap
 * returns the live map, so changes made through it show up in get. The nested comparator orders
 * points by netid.
 */
package org.mitatix.wigle;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.mitatix.geo.GPSPoint;

/**
 * A WiGLEPoint filled column by column while parsing.
 */
public class WiGLEPointImpl implements WiGLEPoint {
  private GPSPoint location;
  private Map attributes = new HashMap();

  public WiGLEPointImpl() {
  }

  public GPSPoint getLocation() {
    return location;
  }

  public void setLocation(GPSPoint location) {
    this.location = location;
  }

  public Map getAttributeMap() {
    return attributes;
  }

  public void put(String key, String value) {
    attributes.put(key, value);
  }

  public String get(String key) {
    return (String) attributes.get(key);
  }

  /**
   * Orders points by network id, so a set keeps one network once.
   */
  public static class WiGLEPointComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      String id1 = (String) ((WiGLEPoint) o1).getAttributeMap().get("netid");
      String id2 = (String) ((WiGLEPoint) o2).getAttributeMap().get("netid");
      // A missing netid compares as the empty string, so all points without one count as equal,
      // and a sorted set keeps only the first of them.
      return (id1 == null ? "" : id1).compareTo(id2 == null ? "" : id2);
    }
  }
}
