package org.mitatix.wigle;

import java.util.Map;

import org.mitatix.geo.GPSPoint;

/**
 * One network as WiGLE.net reports it.
 */
public interface WiGLEPoint {

  /**
   * GPSPoint keeps coordinates in range; JiGLEBaseStation reads them without a null check.
   */
  GPSPoint getLocation();

  /**
   * @return column name to String value (ssid, netid, channel, type, freenet, wep, ...)
   */
  Map getAttributeMap();
}
